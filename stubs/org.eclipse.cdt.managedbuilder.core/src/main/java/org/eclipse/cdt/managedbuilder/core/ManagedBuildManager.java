/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.core;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.language.settings.providers.ScannerDiscoveryLegacySupport;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.internal.core.Extensions;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChainModificationManager;
import org.eclipse.cdt.managedbuilder.tcmodification.IToolChainModificationManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Entry point of managed build: the extension definitions (see {@link Extensions}) and the build
 * information of each project, kept in memory while the runtime runs.
 */
public class ManagedBuildManager {

    /**
     * Id under which CDT core finds the configuration data provider of managed build (plugin.xml).
     */
    public static final String CFG_DATA_PROVIDER_ID = "org.eclipse.cdt.managedbuilder.core.configurationDataProvider";

    private static final Map<IProject, IManagedBuildInfo> buildInfos = new ConcurrentHashMap<>();
    private static final Random random = new Random();
    private static final IToolChainModificationManager toolChainModificationManager = new ToolChainModificationManager();

    public static IProjectType getExtensionProjectType(String id) {
        return Extensions.projectTypes.get(id);
    }

    public static IToolChain getExtensionToolChain(String id) {
        return Extensions.toolChains.get(id);
    }

    public static IBuilder getExtensionBuilder(String id) {
        return Extensions.builders.get(id);
    }

    /**
     * @return the extension configurations defined for that project type and tool-chain
     */
    public static IConfiguration[] getExtensionConfigurations(IToolChain toolChain, IProjectType projectType) {
        return Extensions.configurations(toolChain, projectType);
    }

    /**
     * @return every extension option, and every option made as an extension element, by id
     */
    protected static Map<String, IOption> getExtensionOptionMap() {
        return Extensions.options;
    }

    /**
     * The include paths and macros of a managed-build project are kept in its configurations'
     * language settings: CDT core reads them from there with its language settings providers off.
     */
    public static IManagedBuildInfo createBuildInfo(IProject project) {
        ScannerDiscoveryLegacySupport.setLanguageSettingsProvidersFunctionalityEnabled(project, false);
        IManagedBuildInfo info = new ManagedBuildInfo(project);
        buildInfos.put(project, info);
        return info;
    }

    public static IManagedBuildInfo getBuildInfo(IProject project) {
        return buildInfos.get(project);
    }

    /**
     * Sets the build information of the project; null drops it.
     */
    public static void setLoaddedBuildInfo(IProject project, IManagedBuildInfo info) throws CoreException {
        if (info == null) {
            buildInfos.remove(project);
        } else {
            buildInfos.put(project, info);
        }
    }

    /**
     * Build information lives in memory and configuration settings reach CDT core through the
     * configuration data provider when the project description is set, so nothing more is written.
     *
     * @return whether the project has build information
     */
    public static boolean saveBuildInfo(IProject project, boolean force) {
        return buildInfos.containsKey(project);
    }

    /**
     * Same as {@link #saveBuildInfo(IProject, boolean)}.
     */
    public static boolean saveBuildInfoLegacy(IProject project, boolean force) {
        return saveBuildInfo(project, force);
    }

    /**
     * @return the configuration of that id in the build information of the description's project
     */
    public static IConfiguration getConfigurationForDescription(ICConfigurationDescription des) {
        if (des == null) return null;
        IManagedBuildInfo info = getBuildInfo(des.getProjectDescription().getProject());
        if (info == null || info.getManagedProject() == null) return null;
        return ((ManagedProject) info.getManagedProject()).getConfiguration(des.getId());
    }

    public static IToolChainModificationManager getToolChainModificationManager() {
        return toolChainModificationManager;
    }

    /**
     * @return the id of a child of the element superId: superId, a dot and the suffix, or a random
     *         number when the suffix is null
     */
    public static String calculateChildId(String superId, String suffix) {
        return superId + "." + (suffix != null ? suffix : String.valueOf(getRandomNumber()));
    }

    /**
     * @return a random number, never negative
     */
    public static int getRandomNumber() {
        return random.nextInt(Integer.MAX_VALUE);
    }
}
