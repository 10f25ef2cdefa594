package com.lorbezo.cdt.project;

import com.lorbezo.cdt.util.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.CCProjectNature;
import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.CProjectNature;
import org.eclipse.cdt.core.envvar.IContributedEnvironment;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.CLibraryPathEntry;
import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescription;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Builder;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.cdt.managedbuilder.tcmodification.IFolderInfoModification;
import org.eclipse.cdt.managedbuilder.tcmodification.IToolChainModificationManager;
import org.eclipse.cdt.managedbuilder.tcmodification.IToolListModification;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

/*
 * Configuration management for a CDT Project.
 *
 */
public class CDTProjectManager {

    /**
     * Selects the "cygwin" or "mingw" segment of the compiler option ids used by
     * setOptimizationLevel and setDebuggingLevel.
     */
    public enum ToolChainId {
        Cygwin, Mingw,
    }

    /**
     * Single shared instance. The private constructor keeps it the only one, so prjToOptMap and
     * oldCProjDesc are shared by all callers.
     */
    public static final CDTProjectManager eINSTANCE = new CDTProjectManager();

    private CDTProjectManager() {
    }

    /**
     * add CDT Nature to specified project.
     */
    public void addCDTNature(IProject project, IProgressMonitor monitor) {
        try {
            CProjectNature.addCNature(project, monitor);
            CCProjectNature.addCCNature(project, monitor);
        } catch (CoreException e) {
            Utils.log(IStatus.ERROR, e);
        }
    }


    /**
     * create new Configuration from debug  and add it to project description.
     */
    public IConfiguration createConfigurationFromDebug(IProject project,
            ICProjectDescription projectDescription, String projectTypeId, String toolChainId, String configName) {
        IConfiguration config;
        try {
            IProjectType projType = ManagedBuildManager.getExtensionProjectType(projectTypeId);
            IToolChain toolChain = ManagedBuildManager.getExtensionToolChain(toolChainId);
            IManagedBuildInfo iManagedBuildInfo = ManagedBuildManager.getBuildInfo(project);
            IManagedProject iManagedProject = iManagedBuildInfo.getManagedProject();

            // Only the first extension configuration named "Debug" is used. The method returns
            // null when none matches or when a CoreException is logged. The project must already
            // have managed build info with a managed project, as set up by
            // createProjectDescriptionAndManagedBuildInfo.
            for (IConfiguration iConfiguration : ManagedBuildManager.getExtensionConfigurations(toolChain, projType)) {
                if (iConfiguration instanceof Configuration && "Debug".equals(iConfiguration.getName())) {
                    Configuration parentCfg = (Configuration) iConfiguration;
                    // The new configuration gets a child id derived from the extension
                    // configuration it copies.
                    String id = ManagedBuildManager.calculateChildId(parentCfg.getId(), null);

                    config = new Configuration((ManagedProject) iManagedProject, parentCfg, id, false, true);
                    // The description is created from the new configuration's data and then
                    // attached back to it, so the configuration and its description refer to each
                    // other before artifact info is exported.
                    ICConfigurationDescription cfgDes = projectDescription.createConfiguration(ManagedBuildManager.CFG_DATA_PROVIDER_ID,
                            config.getConfigurationData());
                    ((Configuration) config).setConfigurationDescription(cfgDes);
                    ((Configuration) config).exportArtifactInfo();

                    IBuilder bld = config.getEditableBuilder();
                    if (bld != null) {
                        bld.setManagedBuildOn(true);
                    }

                    // The inherited "Debug" name is replaced by configName, and the artifact is
                    // named after the project.
                    config.setName(configName);
                    config.setArtifactName(project.getName());
                    return config;
                }
            }

        } catch (CoreException e) {
            Utils.log(IStatus.ERROR, e);
        }
        return null;
    }

    /**
     * create new Configuration from release  and add it to project description.
     */
    public IConfiguration createConfigurationFromRelease(IProject project,
            ICProjectDescription projectDescription, String projectTypeId, String toolChainId, String configName) {
        IConfiguration config = null;
        try {
            IProjectType projType = ManagedBuildManager.getExtensionProjectType(projectTypeId);
            IToolChain toolChain = ManagedBuildManager.getExtensionToolChain(toolChainId);
            IManagedBuildInfo iManagedBuildInfo = ManagedBuildManager.getBuildInfo(project);
            IManagedProject iManagedProject = iManagedBuildInfo.getManagedProject();

            // The loop does not stop at a match, so the last "Release" configuration is the one
            // returned. The result is null when none matches or a CoreException is logged.
            for (IConfiguration iConfiguration : ManagedBuildManager.getExtensionConfigurations(toolChain, projType)) {
                if (iConfiguration instanceof Configuration && "Release".equals(iConfiguration.getName())) {
                    Configuration configuration = (Configuration) iConfiguration;
                    String id = ManagedBuildManager.calculateChildId(configuration.getId(), null);

                    // Same construction steps as createConfigurationFromDebug, starting from the
                    // "Release" extension configuration.
                    config = new Configuration((ManagedProject) iManagedProject, configuration, id, false, true);
                    ICConfigurationDescription cfgDes = projectDescription.createConfiguration(ManagedBuildManager.CFG_DATA_PROVIDER_ID,
                            config.getConfigurationData());
                    ((Configuration) config).setConfigurationDescription(cfgDes);
                    ((Configuration) config).exportArtifactInfo();

                    IBuilder bld = config.getEditableBuilder();
                    if (bld != null) {
                        bld.setManagedBuildOn(true);
                    }

                    config.setName(configName);
                    config.setArtifactName(project.getName());
                }
            }
        } catch (CoreException e) {
            Utils.log(IStatus.ERROR, e);
        }
        return config;
    }


    /**
     * Set the tool chain of the active configuration.
     */
    public void setToolChain(IProject project, String toolchainId) {
        try {
            IToolChain toolchain = ManagedBuildManager.getExtensionToolChain(toolchainId);

            IToolChainModificationManager tcModificationManager = ManagedBuildManager.getToolChainModificationManager();
            ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project);
            ICConfigurationDescription activeConfiguration = projectDescription.getActiveConfiguration();
            // The project's own full path selects the resource description of the project root in
            // the active configuration.
            ICResourceDescription rdesc = activeConfiguration.getResourceDescription(project.getFullPath(), false);
            IConfiguration config = ManagedBuildManager.getConfigurationForDescription(rdesc.getConfiguration());
            IResourceInfo resourceInfo = config.getResourceInfo(rdesc.getPath(), false);
            IToolListModification toolListMod = null;
            if (resourceInfo instanceof IFolderInfo) {
                // create the tool modification associated with the resource
                toolListMod = tcModificationManager.createModification((IFolderInfo) resourceInfo);
            } else {
                // create the tool modification associated with the resource
                toolListMod = tcModificationManager.createModification((IFileInfo) resourceInfo);
            }
            // The modification object is used through both interfaces: setToolChain on the folder
            // modification, then apply on the tool list modification.
            IFolderInfoModification folderInfoMod = (IFolderInfoModification) toolListMod;

            // apply() writes the tool chain into the configuration. Only the following
            // setProjectDescription call saves the description, so that call must come after
            // apply.
            folderInfoMod.setToolChain(toolchain);
            // apply the changes to the configuration
            toolListMod.apply();

            // apply changes to C Project Description
            CoreModel.getDefault().setProjectDescription(project, projectDescription, true, new NullProgressMonitor());
        } catch (CoreException e) {
            Utils.log(IStatus.ERROR, e);
        }
    }

    /**
     * Specify the default configuration of the project will be built through managed build.
     *
     * @param project the project whose builder is to be set
     * @param managedBuildOn the flag to set for
     */
    public void setManagedBuildOn(IProject project, boolean managedBuildOn) {
        try {
            // Changes the default configuration's builder and saves the build info at once.
            IConfiguration activeConfig = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
            IBuilder editableBuilder = activeConfig.getEditableBuilder();
            editableBuilder.setManagedBuildOn(managedBuildOn);
            ManagedBuildManager.saveBuildInfo(project, true);
        } catch (CoreException e) {
            Utils.log(IStatus.ERROR, e);
        }
    }

    /**
     * Set parallel build for given configuration.
     *
     * @param config
     * @param nbParallelJobs
     * @throws CoreException
     */
    public void setParallelBuild(IProject project, IConfiguration config, int nbParallelJobs) throws CoreException {
        IBuilder editableBuilder = config.getEditableBuilder();
        // Exactly one job turns parallel build off. More than one turns it on with that count.
        // Zero or a negative number leaves the builder unchanged.
        if (nbParallelJobs == 1) {
            editableBuilder.setParallelBuildOn(false);
            editableBuilder.setParallelizationNum(1);
        } else if (nbParallelJobs > 1) {
            editableBuilder.setParallelBuildOn(true);
            editableBuilder.setParallelizationNum(nbParallelJobs);
        }
    }

    /**
     *
     * @param config
     * @param enable
     */
    public void setIncrementalBuildEnable(IConfiguration config, boolean enable) {
        try {
            IBuilder editableBuilder = config.getEditableBuilder();
            editableBuilder.setIncrementalBuildEnable(enable);
        } catch (CoreException e) {
            Utils.log(IStatus.ERROR, e);
        }
    }

    /**
     *
     * @param project
     * @param config
     * @param enable
     */
    public void setCleanBuildEnable(IProject project, IConfiguration config, boolean enable) {
        try {
            // A null config means the project's default configuration, and the build info is saved
            // afterwards.
            if (config == null) {
                config = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
            }
            IBuilder editableBuilder = config.getEditableBuilder();
            editableBuilder.setCleanBuildEnable(enable);
            ManagedBuildManager.saveBuildInfo(project, true);
        } catch (CoreException e) {
            Utils.log(IStatus.ERROR, e);
        }
    }

    /**
     * Set target artifact extension.
     *
     * @param config
     * @param extension
     */
    public void setArtifcatExtension(String extension, IConfiguration config) {
        config.setArtifactExtension(extension);
    }

    /**
     * Add a user defined build environment variable to the named configuration.
     */
    public void addEnvVariable(IProject project, String name, String value, ICProjectDescription projectDescription, String configName) {
        // Request configuration by name.
        ICConfigurationDescription configurationDescription = projectDescription.getConfigurationByName(configName);
        // Request User Defined Build Environment Variables (contributed environment).
        IContributedEnvironment contributedEnv = CCorePlugin.getDefault().getBuildEnvironmentManager().getContributedEnvironment();
        // Check if an variable with the same name exist in contributed environment, and if this case take this delimiter.
        IEnvironmentVariable existingVariable = contributedEnv.getVariable(name, configurationDescription);
        // A new variable uses ";" as delimiter, but an existing variable of the same name keeps
        // its own.
        String delimiter = ";";
        if (existingVariable != null) {
            delimiter = existingVariable.getDelimiter();
        }
        // Add the variable to contributed environment.
        contributedEnv.addVariable(name, value, IEnvironmentVariable.ENVVAR_APPEND, delimiter, configurationDescription);
    }

    /**
     * @return the contributed environment variables of the active configuration as "name=value"
     */
    public String[] getEnvVariable(IProject project) {
        // Request current configuration
        ICProjectDescription projectDescription = eINSTANCE.getProjectDescription(project);
        ICConfigurationDescription configurationDescription = projectDescription.getActiveConfiguration();

        // Request User Defined Build Environment Variables (contributed environment).
        IContributedEnvironment contributedEnv = CCorePlugin.getDefault().getBuildEnvironmentManager().getContributedEnvironment();
        // Retrieve all environment variables for contributed environment
        IEnvironmentVariable[] variables = contributedEnv.getVariables(configurationDescription);
        // Convert them in a familiar array type and return this
        String[] envp = new String[variables.length];
        for (int i = 0; i < variables.length; i ++) {
            // Each variable becomes "name=value", the form used for process environment arrays.
            // The array is empty when the configuration has no contributed variables.
            envp[i] = variables[i].getName() + "=" + variables[i].getValue();
        }
        return envp;
    }

    /**
     * Set target artifact name.
     *
     * @param config
     * @param name
     */
    public void setArtifcatName(String name, IConfiguration config) {
        config.setArtifactName(name);
    }

    /**
     * Test if the target of project has been generated.
     *
     * @param [ IProject ] Project to test
     *
     * @return [boolean]<code>true</code> if project target has been generated.
     */
    public boolean isTargetGenerated(IProject project) {
        // Same check as isBuildSuccess on the active configuration.
        return isBuildSuccess(project);
    }

    /**
     * Get the target of project has been generated.
     *
     * @param [ IProject ] Project to test
     *
     * @return [IFile] {@linkplain IFile File} of project target.
     */
    public IFile getTargetFile(IProject project) {
        ICProjectDescription projectDescription = eINSTANCE.getProjectDescription(project);
        // Request active configuration
        ICConfigurationDescription configurationDescription = projectDescription.getActiveConfiguration();
        // Get Configuration Object for this Configuration Description
        IConfiguration configuration = ManagedBuildManager.getConfigurationForDescription(configurationDescription);

        String configName = configuration.getName();
        String artifactName = configuration.getArtifactName();
        String artifactExtension = configuration.getArtifactExtension();

        // Clean the artifactPath to match to the future complete path of the file
        artifactName = (artifactName.startsWith(".")) ? artifactName.substring(1) : artifactName;
        artifactName = !artifactName.startsWith("/") ? "/" + artifactName : artifactName;

        // Then contruct the string path
        String filePath = configName + artifactName + "." + artifactExtension;
        // Get IFile instance
        IFile target = project.getFile(filePath);
        // Update flags to see the file
        if (!target.exists()) {
            try {
                // A target written by an external build may be on disk but unknown to the
                // workspace. A refresh of this one file makes exists() reflect the disk.
                target.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());
            } catch (CoreException e) {
                e.printStackTrace();
            }
        }
        // Return target file
        return target;
    }

    /**
     * Test if the target of the active configuration exists.
     */
    public boolean isBuildSuccess(IProject project) {
        ICProjectDescription projectDescription = eINSTANCE.getProjectDescription(project);
        // Request active configuration
        ICConfigurationDescription configurationDescription = projectDescription.getActiveConfiguration();
        // Get Configuration Object for this Configuration Description
        IConfiguration configuration = ManagedBuildManager.getConfigurationForDescription(configurationDescription);

        String configName = configuration.getName();
        String artifactName = configuration.getArtifactName();
        String artifactExtension = configuration.getArtifactExtension();

        // Clean the artifactPath to match to the future complete path of the file
        artifactName = (artifactName.startsWith(".")) ? artifactName.substring(1) : artifactName;
        artifactName = !artifactName.startsWith("/") ? "/" + artifactName : artifactName;

        // Then contruct the string path
        String filePath = configName + artifactName + "." + artifactExtension;
        // Get IFile instance
        IFile target = project.getFile(filePath);
        // Update flags to see the file
        if (!target.exists()) {
            try {
                target.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());
            } catch (CoreException e) {
                e.printStackTrace();
            }
        }
        // Return test of target
        return target.exists();
    }

    /**
     * Test if the target of the named configuration exists.
     */
    public boolean isBuildSuccess(IProject project, String configName) {
        ICProjectDescription projectDescription = eINSTANCE.getProjectDescription(project);
        // Request configuration by name
        ICConfigurationDescription configurationDescription = projectDescription.getConfigurationByName(configName);
        // Get Configuration Object for this Configuration Description
        IConfiguration configuration = ManagedBuildManager.getConfigurationForDescription(configurationDescription);

        String artifactName = configuration.getArtifactName();
        String artifactExtension = configuration.getArtifactExtension();

        // Clean the artifactPath to match to the future complete path of the file
        artifactName = (artifactName.startsWith(".")) ? artifactName.substring(1) : artifactName;
        artifactName = !artifactName.startsWith("/") ? "/" + artifactName : artifactName;

        // Then contruct the string path
        String filePath = configName + artifactName + "." + artifactExtension;
        // Get IFile instance
        IFile target = project.getFile(filePath);
        // Update flags to see the file
        if (!target.exists()) {
            try {
                target.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());
            } catch (CoreException e) {
                e.printStackTrace();
            }
        }
        // Return test of target
        return target.exists();
    }

    /**
     * @param project
     * @param monitor
     */
    public boolean deleteTarget(IProject project, IProgressMonitor monitor) {
        ICProjectDescription projectDescription = eINSTANCE.getProjectDescription(project);
        // Request active configuration
        ICConfigurationDescription configurationDescription = projectDescription.getActiveConfiguration();
        // Get Configuration Object for this Configuration Description
        IConfiguration configuration = ManagedBuildManager.getConfigurationForDescription(configurationDescription);

        String configName = configuration.getName();
        String artifactName = configuration.getArtifactName();
        String artifactExtension = configuration.getArtifactExtension();

        // Clean the artifactPath to match to the future complete path of the file
        artifactName = (artifactName.startsWith(".")) ? artifactName.substring(1) : artifactName;
        artifactName = !artifactName.startsWith("/") ? "/" + artifactName : artifactName;

        // Then contruct the string path
        String filePath = configName + artifactName + "." + artifactExtension;
        // Get IFile instance
        IFile file = project.getFile(filePath);
        // No refresh happens before this check, so a file the workspace does not yet know of is
        // reported as not deleted. The result is true only when the deletion succeeded.
        if (file.exists()) {
            try {
                file.delete(true, monitor);
                return true;
            } catch (CoreException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Set output prefix. Add prefix before the output file.
     *
     * @param config
     * @param prefix
     */
    public void setOutputPrefix(IProject project, String prefix, IConfiguration config) {
        // A null config means the default configuration. Nothing is saved here.
        if (config == null) {
            config = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
        }
        config.getTargetTool().setOutputPrefixForPrimaryOutput(prefix);
    }

    /**
     * set the artifact Id (lib or exe).
     *
     * @param project
     * @param id
     */
    public void setArtifcatId(IProject project, String id) {
        try {
            IConfiguration config = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
            config.setBuildArtefactType(id);
        } catch (BuildException e) {
            Utils.log(IStatus.ERROR, e);
        }
    }

    /**
     * set the artifact Id (lib or exe).
     *
     * @param config
     * @param id
     */
    public void setArtifcatId(String id, IConfiguration config) {
        try {
            config.setBuildArtefactType(id);
        } catch (BuildException e) {
            Utils.log(IStatus.ERROR, e);
        }
    }

    /**
     * set auto build.
     - project
     - config
     - enable
     */
    public void setAutoBuildEnable(IProject project, IConfiguration config, boolean enable) {
        try {
            // A null config means the default configuration. This method saves through
            // saveBuildInfoLegacy, not saveBuildInfo.
            if (config == null) {
                config = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
            }
            IBuilder editableBuilder = config.getEditableBuilder();
            editableBuilder.setAutoBuildEnable(enable);
            ManagedBuildManager.saveBuildInfoLegacy(project, true);
        } catch (CoreException e) {
            Utils.log(IStatus.ERROR, e);
        }
    }

    public void setPreBuildCommand(IProject project, String command) {
        // Request default configuration
        IConfiguration activeConfig = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
        activeConfig.setPrebuildStep(command);
    }

    /**
     * @param command
     * @param config
     */
    public void setPreBuildCommand(String command, IConfiguration config) {
        config.setPrebuildStep(command);
    }

    /**
     * Set the post build command line.
     *
     * @param command the post build command line.
     * @param config the build configuration.
     */
    public void setPostBuildCommand(String command, IConfiguration config) {
        config.setPostbuildStep(command);
    }

    /**
     * Add to Incude paths : "path"
     * @param path : path to add
     */
    public void addCCompilerIncludePath(String path, ICProjectDescription projectDescription, String configName) {
        // Request configuration by name
        ICConfigurationDescription configurationDescription = projectDescription.getConfigurationByName(configName);
        // Get all resource description
        ICFolderDescription folderDescription = configurationDescription.getRootFolderDescription();
        // Ask all language settings
        ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
        // for each one
        for (ICLanguageSetting languageSetting : languageSettings) {
            // Only the first content type id of each language setting decides whether it is the C
            // setting.
            String sourceContentId = languageSetting.getSourceContentTypeIds()[0];
            // if cSource ID
            if ("org.eclipse.cdt.core.cSource".equals(sourceContentId)) {
                //  Get entry from Include panel
                List<ICLanguageSettingEntry> includePathSettings = languageSetting.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
                // Create new entry with new path
                ICLanguageSettingEntry includePathEntry = new CIncludePathEntry(path, 0);
                // Add it on list
                includePathSettings.add(includePathEntry);
                // And set back entries into compiler
                languageSetting.setSettingEntries(ICSettingEntry.INCLUDE_PATH, includePathSettings);
            }
        }
    }

    /**
     * Add to Incude paths : "path"
     * @param path : path to add
     */
    public void addCppCompilerIncludePath(String path, ICProjectDescription projectDescription, String configName) {
        // Request configuration by name
        ICConfigurationDescription configurationDescription = projectDescription.getConfigurationByName(configName);
        // Get all resource description
        ICFolderDescription folderDescription = configurationDescription.getRootFolderDescription();
        // Ask all language settings
        ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
        // for each one
        for (ICLanguageSetting languageSetting : languageSettings) {
            // Only the first content type id decides whether this is the C++ setting.
            String sourceContentId = languageSetting.getSourceContentTypeIds()[0];
            // if cxxSource ID
            if ("org.eclipse.cdt.core.cxxSource".equals(sourceContentId)) {
                //  Get entry from Include panel
                List<ICLanguageSettingEntry> includePathSettings = languageSetting.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
                // Create new entry with new path
                ICLanguageSettingEntry includePathEntry = new CIncludePathEntry(path, 0);
                // Add it on list
                includePathSettings.add(includePathEntry);
                // And set back entries into compiler
                languageSetting.setSettingEntries(ICSettingEntry.INCLUDE_PATH, includePathSettings);
            }
        }
    }

    /**
     * @param paths
     * @param projectDescription
     * @param isWorkspacePath
     * @param configName
     */
    public void setCCompilerIncludePaths(List<String> paths, ICProjectDescription projectDescription, boolean isWorkspacePath, String configName) {
        // Request configuration by name
        ICConfigurationDescription configurationDescription = projectDescription.getConfigurationByName(configName);
        // Get all resource description
        ICFolderDescription folderDescription = configurationDescription.getRootFolderDescription();
        // Ask all language settings
        ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
        // for each one
        for (ICLanguageSetting languageSetting : languageSettings) {
            String sourceContentId = languageSetting.getSourceContentTypeIds()[0];
            // if cSource ID
            if ("org.eclipse.cdt.core.cSource".equals(sourceContentId)) {
                //  Create new Entry from Include panel
                List<ICLanguageSettingEntry> includePathSettings = new ArrayList<ICLanguageSettingEntry>();
                // For each paths to add
                for (String path : paths) {

                    // Every path gets the same flag. Workspace paths are marked with
                    // VALUE_WORKSPACE_PATH, and other paths get no flags.
                    int flags = isWorkspacePath ? ICSettingEntry.VALUE_WORKSPACE_PATH : 0;
                    CIncludePathEntry includePathEntry = new CIncludePathEntry(path, flags);
                    includePathSettings.add(includePathEntry);
                }
                // And set back entries into compiler
                languageSetting.setSettingEntries(ICSettingEntry.INCLUDE_PATH, includePathSettings);
            }
        }
    }

    /**
     * @param paths
     * @param projectDescription
     * @param isWorkspacePath
     * @param configName
     */
    public void setCppCompilerIncludePaths(List<String> paths, ICProjectDescription projectDescription, boolean isWorkspacePath, String configName) {
        // Request configuration by name
        ICConfigurationDescription configurationDescription = projectDescription.getConfigurationByName(configName);
        // Get all resource description
        ICFolderDescription folderDescription = configurationDescription.getRootFolderDescription();
        // Ask all language settings
        ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
        // for each one
        for (ICLanguageSetting languageSetting : languageSettings) {
            String sourceContentId = languageSetting.getSourceContentTypeIds()[0];
            // if cxxSource ID
            if ("org.eclipse.cdt.core.cxxSource".equals(sourceContentId)) {
                //  Create new Entry from Include panel
                List<ICLanguageSettingEntry> includePathSettings = new ArrayList<ICLanguageSettingEntry>();
                // For each paths to add
                for (String path : paths) {

                    int flags = isWorkspacePath ? ICSettingEntry.VALUE_WORKSPACE_PATH : 0;
                    CIncludePathEntry includePathEntry = new CIncludePathEntry(path, flags);
                    includePathSettings.add(includePathEntry);
                }
                // And set back entries into compiler
                languageSetting.setSettingEntries(ICSettingEntry.INCLUDE_PATH, includePathSettings);
            }
        }
    }

    /**
     * @param paths
     */
    public void setCCompilerIncludePathEntries(List<ICLanguageSettingEntry> paths, ICProjectDescription projectDescription, String configName) {
        // Request configuration by name
        ICConfigurationDescription configurationDescription = projectDescription.getConfigurationByName(configName);
        // Get all resource description
        ICFolderDescription folderDescription = configurationDescription.getRootFolderDescription();
        // Ask all language settings
        ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
        // for each one
        for (ICLanguageSetting languageSetting : languageSettings) {
            String sourceContentId = languageSetting.getSourceContentTypeIds()[0];
            // if cSource ID
            if ("org.eclipse.cdt.core.cSource".equals(sourceContentId)) {
                // Set the new list entry
                languageSetting.setSettingEntries(ICSettingEntry.INCLUDE_PATH, paths);
            }
        }
    }

    /**
     * @param paths
     */
    public void setCppCompilerIncludePathEntries(List<ICLanguageSettingEntry> paths, ICProjectDescription projectDescription, String configName) {
        // Request configuration by name
        ICConfigurationDescription configurationDescription = projectDescription.getConfigurationByName(configName);
        // Get all resource description
        ICFolderDescription folderDescription = configurationDescription.getRootFolderDescription();
        // Ask all language settings
        ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
        // for each one
        for (ICLanguageSetting languageSetting : languageSettings) {
            String sourceContentId = languageSetting.getSourceContentTypeIds()[0];
            // if cxxSource ID
            if ("org.eclipse.cdt.core.cxxSource".equals(sourceContentId)) {
                // Set the new list entry
                languageSetting.setSettingEntries(ICSettingEntry.INCLUDE_PATH, paths);
            }
        }
    }

    /**
     * @param projectDescription
     * @param configName
     * @return
     */
    public List<String> getCCompilerIncludePaths(ICProjectDescription projectDescription, String configName) {
        List<String> stringList = new ArrayList<String>();
        // Request configuration by name
        ICConfigurationDescription configurationDescription = projectDescription.getConfigurationByName(configName);
        // Get all resource description
        ICFolderDescription folderDescription = configurationDescription.getRootFolderDescription();
        // Ask all language settings
        ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
        // for each one
        for (ICLanguageSetting languageSetting : languageSettings) {
            String sourceContentId = languageSetting.getSourceContentTypeIds()[0];
            // if cSource ID
            if ("org.eclipse.cdt.core.cSource".equals(sourceContentId)) {
                //  Get entry from Include panel
                List<ICLanguageSettingEntry> includePathSettings = languageSetting.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
                // Only the path strings are returned, so entry flags are lost. The list is empty
                // when the configuration has no C language setting.
                for (ICLanguageSettingEntry includePathSetting : includePathSettings) {
                    stringList.add(includePathSetting.getValue());
                }
            }
        }
        return stringList;
    }

    /**
     * @param projectDescription
     * @param configName
     * @return
     */
    public List<String> getCppCompilerIncludePaths(ICProjectDescription projectDescription, String configName) {
        List<String> stringList = new ArrayList<String>();
        // Request configuration by name
        ICConfigurationDescription configurationDescription = projectDescription.getConfigurationByName(configName);
        // Get all resource description
        ICFolderDescription folderDescription = configurationDescription.getRootFolderDescription();
        // Ask all language settings
        ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
        // for each one
        for (ICLanguageSetting languageSetting : languageSettings) {
            String sourceContentId = languageSetting.getSourceContentTypeIds()[0];
            // if cxxSource ID
            if ("org.eclipse.cdt.core.cxxSource".equals(sourceContentId)) {
                //  Get entry from Include panel
                List<ICLanguageSettingEntry> includePathSettings = languageSetting.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
                // Only the path strings are returned, so entry flags are lost. The list is empty
                // when the configuration has no C++ language setting.
                for (ICLanguageSettingEntry includePathSetting : includePathSettings) {
                    stringList.add(includePathSetting.getValue());
                }
            }
        }
        return stringList;
    }

    /**
     * @param projectDescription
     * @param configName
     * @return
     */
    public List<ICLanguageSettingEntry> getCCompilerIncludePathEntries(ICProjectDescription projectDescription, String configName) {
        List<ICLanguageSettingEntry> settingEntryList = new ArrayList<ICLanguageSettingEntry>();
        // Request configuration by name
        ICConfigurationDescription configurationDescription = projectDescription.getConfigurationByName(configName);
        // Get all resource description
        ICFolderDescription folderDescription = configurationDescription.getRootFolderDescription();
        // Ask all language settings
        ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
        // for each one
        for (ICLanguageSetting languageSetting : languageSettings) {
            String sourceContentId = languageSetting.getSourceContentTypeIds()[0];
            // if cSource ID
            if ("org.eclipse.cdt.core.cSource".equals(sourceContentId)) {
                //  Get entry from Include panel
                List<ICLanguageSettingEntry> includePathSettings = languageSetting.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
                // Returns the entries themselves, flags included, in setting order.
                settingEntryList.addAll(includePathSettings);
            }
        }
        return settingEntryList;
    }

    /**
     * @param projectDescription
     * @param configName
     * @return
     */
    public List<ICLanguageSettingEntry> getCppCompilerIncludePathEntries(ICProjectDescription projectDescription, String configName) {
        List<ICLanguageSettingEntry> settingEntryList = new ArrayList<ICLanguageSettingEntry>();
        // Request configuration by name
        ICConfigurationDescription configurationDescription = projectDescription.getConfigurationByName(configName);
        // Get all resource description
        ICFolderDescription folderDescription = configurationDescription.getRootFolderDescription();
        // Ask all language settings
        ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
        // for each one
        for (ICLanguageSetting languageSetting : languageSettings) {
            String sourceContentId = languageSetting.getSourceContentTypeIds()[0];
            // if cxxSource ID
            if ("org.eclipse.cdt.core.cxxSource".equals(sourceContentId)) {
                //  Get entry from Include panel
                List<ICLanguageSettingEntry> includePathSettings = languageSetting.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
                settingEntryList.addAll(includePathSettings);
            }
        }
        return settingEntryList;
    }

    /**
     * @param path
     * @param projectDescription
     * @param configName
     */
    public void addAssemblerIncludePath(String path, ICProjectDescription projectDescription, String configName) {
        // Request configuration by name
        ICConfigurationDescription configurationDescription = projectDescription.getConfigurationByName(configName);
        // Get all resource description
        ICFolderDescription folderDescription = configurationDescription.getRootFolderDescription();
        // Ask all language settings
        ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
        // for each one
        for (ICLanguageSetting languageSetting : languageSettings) {
            String sourceContentId = languageSetting.getSourceContentTypeIds()[0];
            // if asm ID
            if ("org.eclipse.cdt.core.asmSource".equals(sourceContentId)) {
                //  Get entry from Include panel
                List<ICLanguageSettingEntry> includePathSettings = languageSetting.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
                // Create new entry with new path
                ICLanguageSettingEntry includePathEntry = new CIncludePathEntry(path, 0);
                // Add it on list
                includePathSettings.add(includePathEntry);
                // And set back entries into compiler
                languageSetting.setSettingEntries(ICSettingEntry.INCLUDE_PATH, includePathSettings);
            }
        }
    }

    /**
     * @param project
     * @param paths
     * @param sourcePath
     * @param exclusionPatterns
     * @param createLinkFolder
     * @param monitor
     * @return
     */
    public boolean addSourceEntry(IProject project, List<ICSourceEntry> paths, IPath sourcePath, List<IPath> exclusionPatterns, Boolean createLinkFolder, IProgressMonitor monitor) {
        boolean modify = false;
        try {
            CSourceEntry entry;
            // createLinkFolder is unboxed, so it must not be null.
            if (createLinkFolder) {
                // The linked folder takes the last segment of sourcePath as its name and is
                // created only when missing. The source entry then points to that folder inside
                // the project.
                IFolder linkFolder = project.getFolder(sourcePath.lastSegment());
                if (!linkFolder.exists()) {
                    linkFolder.createLink(sourcePath, IResource.BACKGROUND_REFRESH, monitor);
                }

                if (exclusionPatterns != null) {
                    entry = new CSourceEntry(linkFolder.getProjectRelativePath(), exclusionPatterns.toArray(new IPath[exclusionPatterns.size()]), 0);
                } else {
                    entry = new CSourceEntry(linkFolder.getProjectRelativePath(), null, 0);
                }
            } else {
                if (exclusionPatterns != null) {
                    entry = new CSourceEntry(sourcePath, exclusionPatterns.toArray(new IPath[exclusionPatterns.size()]), 0);
                } else {
                    entry = new CSourceEntry(sourcePath, null, 0);
                }
            }

            boolean alreadyExist = false;
            // create the full path like : /project/folder
            String fullPath = "/" + project.getName() + "/" + entry.getFullPath();
            // Entries read from the project hold full paths; entries added to the list since hold
            // the path they were added with.
            for (ICSourceEntry path : paths) {
                if (path.getFullPath().toPortableString().equals(fullPath) || path.getFullPath().equals(entry.getFullPath())) {
                    alreadyExist = true;
                    break;
                }
            }

            // The list is changed only when no entry with the same path is present. The result is
            // true only when an entry was added, and the list still has to be saved with
            // saveSourceEntries.
            if (!alreadyExist) {
                paths.add(entry);
                modify = true;
            }
        } catch (CModelException e) {
            Utils.log(IStatus.ERROR, e);
        } catch (CoreException e) {
            Utils.log(IStatus.ERROR, e);
        }
        return modify;
    }

    /**
     * @param paths
     * @param sourcePath
     * @return
     */
    public boolean removeSourceEntry(List<ICSourceEntry> paths, IPath sourcePath) {
        CSourceEntry entry = new CSourceEntry(sourcePath, null, 0);
        // Returning right after remove() keeps the loop from touching the changed list. Only the
        // first matching entry is removed.
        for (ICSourceEntry path : paths) {
            if (path.getFullPath().equals(entry.getFullPath())) {
                paths.remove(path);
                return true;
            }
        }
        return false;
    }

    public ICProject getCProject(IProject project) {
        return CoreModel.getDefault().create(project);
    }

    /**
     * @param configDescription
     * @return
     */
    public List<ICSourceEntry> getSourceEntries(ICConfigurationDescription configDescription) {
        ICSourceEntry[] previousEntries = configDescription.getSourceEntries();
        // The result is copied into an ArrayList because Arrays.asList is fixed-size, and
        // addSourceEntry and removeSourceEntry need to resize it.
        return new ArrayList<ICSourceEntry>(Arrays.asList(previousEntries));
    }

    /**
     * @param configDescription
     * @param paths
     */
    public void saveSourceEntries(ICConfigurationDescription configDescription, List<ICSourceEntry> paths) {
        try {
            // Replaces every source entry of the configuration with the list in its current order.
            configDescription.setSourceEntries(paths.toArray(new ICSourceEntry[paths.size()]));
        } catch (CoreException e) {
            Utils.log(IStatus.ERROR, e);
        }
    }

    /**
     * Add a library to the linker libraries option.
     */
    public void addLibraryFile(String library, boolean keepPreviousLibraries, IConfiguration config) {
        // Only the first option in the linker libraries category with a LIBRARIES value type is
        // changed, because the method returns after it.
        for (ITool tool : config.getToolChain().getTools()) {
            for (IOption option : tool.getOptions()) {
                try {
                    if ("gnu.cpp.link.category.libs".equals(option.getCategory().getId())
                            && option.getValueType() == IOption.LIBRARIES) {
                        List<String> libraryNew = null;
                        // With keepPreviousLibraries false, the new list holds only this library
                        // and replaces the existing ones.
                        if (keepPreviousLibraries) {
                            String[] libraryOld = option.getLibraries();
                            libraryNew = new ArrayList<String>(Arrays.asList(libraryOld));
                        } else {
                            libraryNew = new ArrayList<String>();
                        }
                        // A library already in the list is not added a second time.
                        if (!libraryNew.contains(library)) {
                            libraryNew.add(library);
                        }

                        // As in setOption, the extension option gets a child option that is
                        // recorded for cleanup. Here the id is the parent id followed directly by
                        // the random number.
                        if (option.getSuperClass() == null) {
                            IOption newOption = tool.createOption(option, option.getId() + ManagedBuildManager.getRandomNumber(), null, true);
                            newOption.setValue(libraryNew);
                            addOptionToMap(config.getOwner().getProject(), newOption);
                        } else {
                            option.setValue(libraryNew);
                        }
                        return;
                    }
                } catch (BuildException e) {
                    Utils.log(IStatus.ERROR, e);
                }
            }
        }
    }

    public void addLibraryPath(String libraryPath, ICProjectDescription projectDescription, String configName) {
        // Request configuration by name
        ICConfigurationDescription configurationDescription = projectDescription.getConfigurationByName(configName);
        // Get all resource description
        ICFolderDescription folderDescription = configurationDescription.getRootFolderDescription();
        // Ask all language settings
        ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
        // for each one
        for (ICLanguageSetting languageSetting : languageSettings) {
            String sourceContentId = languageSetting.getSourceContentTypeIds()[0];
            // if compiled object file ID
            if ("org.eclipse.cdt.managedbuilder.core.compiledObjectFile".equals(sourceContentId)) {
                //  Get entry from Library paths panel
                List<ICLanguageSettingEntry> libraryPathSettings = languageSetting.getSettingEntriesList(ICSettingEntry.LIBRARY_PATH);
                // Create new entry with new path
                ICLanguageSettingEntry libraryPathEntry = new CLibraryPathEntry(libraryPath, 0);
                // Add it on list
                libraryPathSettings.add(libraryPathEntry);
                // And set back entries into linker
                languageSetting.setSettingEntries(ICSettingEntry.LIBRARY_PATH, libraryPathSettings);
            }
        }
    }

    /**
     *
     * @param flags
     * @param config
     */
    public void setLinkerFlags(String flags, IConfiguration config) {
        setOption(flags, "gnu.cpp.link.option.flags", "gnu.cpp.link.category.other", config);
    }

    /**
     *
     * @param flags
     * @param config
     */
    public void addLinkerFlags(String flags, IConfiguration config) {
        String option = getOptionStr("gnu.cpp.link.option.flags", "gnu.cpp.link.category.other", config);
        if (option != null) {
            // The check is a substring test, so a flag already contained in another flag counts as
            // present and is not appended. A missing option (null) leaves the configuration
            // untouched.
            if (!option.contains(flags)) {
                option = option + " " + flags;
                setOption(option, "gnu.cpp.link.option.flags", "gnu.cpp.link.category.other", config);
            }
        }
    }

    /**
     *
     * @param flags
     * @param config
     */
    public void removeLinkerFlags(String flags, IConfiguration config) {
        String option = getOptionStr("gnu.cpp.link.option.flags", "gnu.cpp.link.category.other", config);
        if (option != null) {
            if (option.contains(flags)) {
                // The first part stops one character before the flag, which drops the separating
                // space. Example: option "-a -b -c" with flags "-b" gives indexOf 3, first part
                // "-a" and last part " -c", so the result is "-a -c". A flag at index 0 gives an
                // empty first part through Math.max.
                String firstPart = option.substring(0, Math.max(0, option.indexOf(flags) - 1));
                // Only the first occurrence of the flag is removed.
                String lastPart = option.substring(option.indexOf(flags) + flags.length());
                option = firstPart + lastPart;

                setOption(option, "gnu.cpp.link.option.flags", "gnu.cpp.link.category.other", config);
            }
        }
    }

    /**
     *
     * @param flags
     * @param config
     */
    public void setCCompilerFlags(String flags, IConfiguration config) {
        setOption(flags, "gnu.c.compiler.option.misc.other", "gnu.c.compiler.category.other", config);
    }

    /**
    *
    * @param flags
    * @param config
    */
    public void setCppCompilerFlags(String flags, IConfiguration config) {
        setOption(flags, "gnu.cpp.compiler.option.other.other", "gnu.cpp.compiler.category.other", config);
    }

    /**
     *
     * @param optimizationLevel
     * @param config
     * @param toolchainId
     */
    public void setOptimizationLevel(String optimizationLevel, IConfiguration config, ToolChainId toolchainId) {
        // The toolchain name and the lowercased parent configuration name build the option
        // superclass id. Example: Cygwin with parent "Debug" gives
        // "gnu.cpp.compiler.cygwin.exe.debug.option.optimization.level". A null toolchainId yields
        // the segment "ERROR".
        String tool = toolchainId == ToolChainId.Cygwin ? "cygwin" : (toolchainId == ToolChainId.Mingw ? "mingw" : "ERROR");
        String parentName = config.getParent().getName().toLowerCase();

        // Each level sets both the C++ and the C option, whose value ids differ by prefix. A level
        // outside NONE, OPTIMIZE, MORE and MOST changes nothing.
        if ("NONE".equals(optimizationLevel)) {
            setOption("gnu.cpp.compiler.optimization.level.none",
                    "gnu.cpp.compiler." + tool + ".exe." + parentName + ".option.optimization.level", "gnu.cpp.compiler.category.optimization", config);
            setOption("gnu.c.optimization.level.none",
                    "gnu.c.compiler." + tool + ".exe." + parentName + ".option.optimization.level", "gnu.c.compiler.category.optimization", config);

        } else if ("OPTIMIZE".equals(optimizationLevel)) {
            setOption("gnu.cpp.compiler.optimization.level.optimize",
                    "gnu.cpp.compiler." + tool + ".exe." + parentName + ".option.optimization.level", "gnu.cpp.compiler.category.optimization", config);
            setOption("gnu.c.optimization.level.optimize",
                    "gnu.c.compiler." + tool + ".exe." + parentName + ".option.optimization.level", "gnu.c.compiler.category.optimization", config);
        } else if ("MORE".equals(optimizationLevel)) {
            setOption("gnu.cpp.compiler.optimization.level.more",
                    "gnu.cpp.compiler." + tool + ".exe." + parentName + ".option.optimization.level", "gnu.cpp.compiler.category.optimization", config);
            setOption("gnu.c.optimization.level.more",
                    "gnu.c.compiler." + tool + ".exe." + parentName + ".option.optimization.level", "gnu.c.compiler.category.optimization", config);
        } else if ("MOST".equals(optimizationLevel)) {
            setOption("gnu.cpp.compiler.optimization.level.most",
                    "gnu.cpp.compiler." + tool + ".exe." + parentName + ".option.optimization.level", "gnu.cpp.compiler.category.optimization", config);
            setOption("gnu.c.optimization.level.most",
                    "gnu.c.compiler." + tool + ".exe." + parentName + ".option.optimization.level", "gnu.c.compiler.category.optimization", config);
        }
    }

    /**
    *
    * @param debugLevel
    * @param config
    * @param toolchainId
    */
    public void setDebuggingLevel(String debugLevel, IConfiguration config, ToolChainId toolchainId) {
        // Builds the option ids the same way as setOptimizationLevel, with "debugging.level" in
        // place of "optimization.level".
        String tool = toolchainId == ToolChainId.Cygwin ? "cygwin" : (toolchainId == ToolChainId.Mingw ? "mingw" : "ERROR");
        String parentName = config.getParent().getName().toLowerCase();

        // A level outside NONE, MINIMAL, DEFAULT and MAX changes nothing.
        if ("NONE".equals(debugLevel)) {
            setOption("gnu.cpp.compiler.debugging.level.none",
                    "gnu.cpp.compiler." + tool + ".exe." + parentName + ".option.debugging.level", "gnu.cpp.compiler.category.debug", config);
            setOption("gnu.c.debugging.level.none",
                    "gnu.c.compiler." + tool + ".exe." + parentName + ".option.debugging.level", "gnu.c.compiler.category.debug", config);

        } else if ("MINIMAL".equals(debugLevel)) {
            setOption("gnu.cpp.compiler.debugging.level.minimal",
                    "gnu.cpp.compiler." + tool + ".exe." + parentName + ".option.debugging.level", "gnu.cpp.compiler.category.debug", config);
            setOption("gnu.c.debugging.level.minimal",
                    "gnu.c.compiler." + tool + ".exe." + parentName + ".option.debugging.level", "gnu.c.compiler.category.debug", config);
        } else if ("DEFAULT".equals(debugLevel)) {
            setOption("gnu.cpp.compiler.debugging.level.default",
                    "gnu.cpp.compiler." + tool + ".exe." + parentName + ".option.debugging.level", "gnu.cpp.compiler.category.debug", config);
            setOption("gnu.c.debugging.level.default",
                    "gnu.c.compiler." + tool + ".exe." + parentName + ".option.debugging.level", "gnu.c.compiler.category.debug", config);
        } else if ("MAX".equals(debugLevel)) {
            setOption("gnu.cpp.compiler.debugging.level.max",
                    "gnu.cpp.compiler." + tool + ".exe." + parentName + ".option.debugging.level", "gnu.cpp.compiler.category.debug", config);
            setOption("gnu.c.debugging.level.max",
                    "gnu.c.compiler." + tool + ".exe." + parentName + ".option.debugging.level", "gnu.c.compiler.category.debug", config);
        }
    }

    /**
     *
     * @param flags
     * @param config
     */
    public void addCCompilerFlags(String flags, IConfiguration config) {
        String option = getOptionStr("gnu.c.compiler.option.misc.other", "gnu.c.compiler.category.other", config);
        if (option != null) {
            // A substring test, as in addLinkerFlags. New flags are appended after a single space.
            if (!option.contains(flags)) {
                option = option + " " + flags;
                setOption(option, "gnu.c.compiler.option.misc.other", "gnu.c.compiler.category.other", config);
            }
        }
    }

    /**
     *
     * @param flags
     * @param config
     */
    public void addCppCompilerFlags(String flags, IConfiguration config) {
        String option = getOptionStr("gnu.cpp.compiler.option.other.other", "gnu.cpp.compiler.category.other", config);
        if (option != null) {
            // A substring test, as in addLinkerFlags. New flags are appended after a single space.
            if (!option.contains(flags)) {
                option = option + " " + flags;
                setOption(option, "gnu.cpp.compiler.option.other.other", "gnu.cpp.compiler.category.other", config);
            }
        }
    }

    /**
     *
     * @param flags
     * @param config
     */
    public void removeCCompilerFlags(String flags, IConfiguration config) {
        String option = getOptionStr("gnu.c.compiler.option.misc.other", "gnu.c.compiler.category.other", config);
        if (option != null) {
            if (option.contains(flags)) {
                // Same removal as removeLinkerFlags. Example: "-x -y" without "-y" becomes "-x",
                // because indexOf is 3 and the first part is substring(0, 2).
                String firstPart = option.substring(0, Math.max(0, option.indexOf(flags) - 1));
                String lastPart = option.substring(option.indexOf(flags) + flags.length());
                option = firstPart + lastPart;

                setOption(option, "gnu.c.compiler.option.misc.other", "gnu.c.compiler.category.other", config);
            }
        }
    }

    /**
     *
     * @param flags
     * @param config
     */
    public void removeCppCompilerFlags(String flags, IConfiguration config) {
        String option = getOptionStr("gnu.cpp.compiler.option.other.other", "gnu.cpp.compiler.category.other", config);
        if (option != null) {
            if (option.contains(flags)) {
                // Same removal as removeLinkerFlags, applied to the C++ "other" flags.
                String firstPart = option.substring(0, Math.max(0, option.indexOf(flags) - 1));
                String lastPart = option.substring(option.indexOf(flags) + flags.length());
                option = firstPart + lastPart;

                setOption(option, "gnu.cpp.compiler.option.other.other", "gnu.cpp.compiler.category.other", config);
            }
        }
    }

    /**
     * Enable C-gprof
     *
     * @param enable
     * @param config
     */
    public void setCGProf(boolean enable, IConfiguration config) {
        Boolean option = getOptionBool("gnu.c.compiler.option.debugging.gprof", "gnu.c.compiler.category.debug", config);
        if (option != null) {
            // The Boolean is unboxed here, so values are compared, not references. The option is
            // written only when it differs from the requested state.
            if (option != enable) {
                setOption(enable, "gnu.c.compiler.option.debugging.gprof", "gnu.c.compiler.category.debug", config);
            }
        }
    }

    /**
     * Enable C++ -gprof
     *
     * @param enable
     * @param config
     */
    public void setCppGProf(boolean enable, IConfiguration config) {
        Boolean option = getOptionBool("gnu.cpp.compiler.option.debugging.gprof", "gnu.cpp.compiler.category.debug", config);
        if (option != null) {
            // The Boolean is unboxed here, so values are compared, not references. The option is
            // written only when it differs from the requested state.
            if (option != enable) {
                setOption(enable, "gnu.cpp.compiler.option.debugging.gprof", "gnu.cpp.compiler.category.debug", config);
            }
        }
    }

    /**
     * Set import library name
     * @param libraryName
     * @param config
     */
    public void setImportLibraryName(String libraryName, IConfiguration config) {
        setOption(libraryName, "gnu.cpp.link.option.implname", "gnu.cpp.link.category.shared", config);
    }

    /**
     * Set command to build for tools
     * @param command
     * @param toolId
     * @param config
     */
    public void setCommand(String command, String toolId, IConfiguration config) {
        // A null or empty command changes nothing.
        if (command != null && !command.isEmpty()) {
            for (ITool tool : config.getToolChain().getTools()) {
                // Every tool whose superclass has toolId is updated, not only the first. Tools
                // with a null command are skipped.
                if (toolId.equals(tool.getSuperClass().getId())) {
                    String toolCommand = tool.getToolCommand();
                    if (toolCommand != null && !command.equals(tool.getToolCommand())) {
                        tool.setToolCommand(command);
                    }
                }
            }
        }
    }

    /**
     *
     * @param builderId
     * @param config
     */
    public void setBuilder(String builderId, IConfiguration config) {
        IBuilder extensionBuilder = ManagedBuildManager.getExtensionBuilder(builderId);
        // The builder copies the extension builder under a fresh child id and is installed on the
        // configuration's tool chain.
        String subId = ManagedBuildManager.calculateChildId(extensionBuilder.getId(), null);
        IBuilder createBuilder = config.getToolChain().createBuilder(extensionBuilder, subId, "CDT Internal Builder", false);
        ((ToolChain) config.getToolChain()).setBuilder((Builder) createBuilder);
    }

    /**
     *
     * @param buildPath
     * @param config
     */
    public void setBuildPath(String buildPath, IConfiguration config) {
        config.getEditableBuilder().setBuildPath(buildPath);
    }

    /**
     * Maps each project to the child options created for it. Entries are added by addOptionToMap
     * and removed only by handleProjectDeleted.
     */
    Map<IProject, List<IOption>> prjToOptMap = new HashMap<IProject, List<IOption>>();

    /**
     * Set an option value into all tools of config. Use superClassId and categoryId to find the right option.
     *
     * @param optionValue : value to set
     * @param superClassId : super class Id of the option
     * @param categoryId : category Id of the option
     * @param config : config to get the tools
     */
    private void setOption(String optionValue, String superClassId, String categoryId, IConfiguration config) {
        // Only the first tool that has a matching option in the given category receives the value,
        // because the method returns after it. If no tool matches, nothing changes.
        for (ITool tool : config.getToolChain().getTools()) {
            IOption option = tool.getOptionBySuperClassId(superClassId);
            if (option != null) {
                try {
                    if (categoryId.equals(option.getCategory().getId())) {
                        // An option without a superclass is the extension definition itself. A
                        // child option is created under the id "<option id>.<random number>" and
                        // takes the value, and it is recorded so handleProjectDeleted can release
                        // it. An option that already has a superclass is set directly.
                        if (option.getSuperClass() == null) {
                            IOption newOption = tool.createOption(option, option.getId() + "." + ManagedBuildManager.getRandomNumber(), option.getName(), true);
                            newOption.setValue(optionValue);
                            addOptionToMap(config.getOwner().getProject(), newOption);
                        } else {
                            option.setValue(optionValue);
                        }
                        return;
                    }
                } catch (BuildException e) {
                    Utils.log(IStatus.ERROR, e);
                }
            }
        }
    }

    /**
     * Set an option value into all tools of config. Use superClassId and categoryId to find the right option.
     *
     * @param optionValue : value to set
     * @param superClassId : super class Id of the option
     * @param categoryId : category Id of the option
     * @param config : config to get the tools
     */
    private void setOption(boolean optionValue, String superClassId, String categoryId, IConfiguration config) {
        // Boolean twin of the String setOption above. It uses the same matching, the same creation
        // of a child option and the same recording.
        for (ITool tool : config.getToolChain().getTools()) {
            IOption option = tool.getOptionBySuperClassId(superClassId);
            if (option != null) {
                try {
                    if (categoryId.equals(option.getCategory().getId())) {
                        if (option.getSuperClass() == null) {
                            IOption newOption = tool.createOption(option, option.getId() + "." + ManagedBuildManager.getRandomNumber(), option.getName(), true);
                            newOption.setValue(optionValue);
                            addOptionToMap(config.getOwner().getProject(), newOption);
                        } else {
                            option.setValue(optionValue);
                        }
                        return;
                    }
                } catch (BuildException e) {
                    Utils.log(IStatus.ERROR, e);
                }
            }
        }
    }

    /**
     *
     * @param project
     * @param option
     */
    private void addOptionToMap(IProject project, IOption option) {
        // Keeps a per-project list, creating it on the first option for that project.
        if (prjToOptMap.containsKey(project)) {
            List<IOption> options = prjToOptMap.get(project);
            options.add(option);
            prjToOptMap.put(project, options);
        } else {
            ArrayList<IOption> options = new ArrayList<IOption>();
            options.add(option);
            prjToOptMap.put(project, options);
        }
    }

    /**
     * Return the option value relative to superClassId and categoryId in config tools.
     *
     * @param superClassId : superClass Id to find the right option
     * @param categoryId : categoryId to find the right option
     * @param config : config to get the option
     * @return Display value of the option
     */
    private String getOptionStr(String superClassId, String categoryId, IConfiguration config) {
        // Returns the value of the first matching option that holds a String. It returns null when
        // no tool has one, and the add and remove flag methods then change nothing.
        ITool[] tools = config.getToolChain().getTools();
        config.getTools();
        for (ITool tool : tools) {
            IOption option = tool.getOptionBySuperClassId(superClassId);
            if (option != null && (categoryId.equals(option.getCategory().getId()))) {
                Object value = option.getValue();
                if (value instanceof String) {
                    return (String) value;
                }
            }
        }
        return null;
    }

    /**
     * Return the boolean option value relative to superClassId and categoryId in config tools.
     *
     * @param superClassId : superClass Id to find the right option
     * @param categoryId : categoryId to find the right option
     * @param config : config to get the option
     * @return the option value, or <code>null</code> if no boolean option was found.
     */
    private Boolean getOptionBool(String superClassId, String categoryId, IConfiguration config) {
        // Returns null when no matching option holds a Boolean, so callers can tell "not found"
        // from false.
        ITool[] tools = config.getToolChain().getTools();
        config.getTools();
        for (ITool tool : tools) {
            IOption option = tool.getOptionBySuperClassId(superClassId);
            if (option != null && (categoryId.equals(option.getCategory().getId()))) {
                Object value = option.getValue();
                if (value instanceof Boolean) {
                    return (Boolean) value;
                }
            }
        }
        return null;
    }

    /**
    *
    * @param project
    * @param projectTypeId
    * @return
    */
    public ICProjectDescription createProjectDescriptionAndManagedBuildInfo(IProject project, String projectTypeId) {
       try {
           ICProjectDescriptionManager mgr = CoreModel.getDefault().getProjectDescriptionManager();
           //create project description
           final ICProjectDescription projectDescription = mgr.createProjectDescription(project, false, true);
           //set up a new build information
           final IManagedBuildInfo info = ManagedBuildManager.createBuildInfo(project);
           IProjectType projType = ManagedBuildManager.getExtensionProjectType(projectTypeId);
           final IManagedProject mProj = new ManagedProject(project, projType);
           // The managed project is built from the extension project type and attached to the new
           // build info. The create-configuration methods rely on this step.
           info.setManagedProject(mProj);
           return projectDescription;
       } catch (CoreException e) {
           Utils.log(IStatus.ERROR, e);
           return null;
       }
   }

    /**
     * Save a project description into project
     * @param project
     * @param projectDescription
     * @param monitor
     */
    public void saveProjectDescription(IProject project, ICProjectDescription projectDescription, IProgressMonitor monitor) {
        try {
            // The creating state is ended before the save, so the saved description no longer
            // counts as in creation.
            if (projectDescription.isCdtProjectCreating()) {
                projectDescription.setCdtProjectCreated();
            }
            CoreModel.getDefault().setProjectDescription(project, projectDescription, true, monitor);
        } catch (CoreException e) {
            Utils.log(IStatus.ERROR, e);
        }
    }

    /**
     * Load the project description for project.
     *
     * @param [ IProject ] Project
     * @return ICProjectDescription associated to the project
     */
    public ICProjectDescription getProjectDescription(IProject project) {
        // The second argument requests a writable description. Only CProjectDescription instances
        // are tracked for release on project deletion.
        ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project, true);
        if (projectDescription instanceof CProjectDescription) {
            oldCProjDesc.add(new WeakReference<ICProjectDescription>(projectDescription));
        }
        return projectDescription;
    }

    /**
     * Handle the deletion of the project: release the options and descriptions kept for it.
     *
     * @param project
     */
    @SuppressWarnings("restriction")
    public void handleProjectDeleted(IProject project) {
        // Options are recorded only when setOption or addLibraryFile had to create a child option.
        // A project with no recorded options returns here, so its build info and cached
        // descriptions are left as they are.
        List<IOption> opts = prjToOptMap.get(project);
        if (opts == null) {
            return;
        }
        prjToOptMap.remove(project);

        // gives access to the protected extension option map
        class Hack extends ManagedBuildManager {
            public Map<String, IOption> getExtensionOptionMap_() {
                return ManagedBuildManager.getExtensionOptionMap();
            }
        }
        Hack HACK = new Hack();

        for (IOption option : opts) {
            // The child options created for this project were registered under their generated
            // ids. Each is taken out of the extension option map, and its fields are then set to
            // null so that it no longer holds values or references.
            HACK.getExtensionOptionMap_().remove(option.getId());
            option.setValue((Object) null);
            option.setBrowseFilterExtensions(null);
            option.setBrowseFilterPath(null);
            option.setCategory(null);
            option.setCommand(null);
            option.setCommandFalse(null);
            option.setContextId(null);
            option.setDefaultValue(null);
            option.setValueHandlerExtraArgument(null);
            option.setVersion(null);
        }

        // Drops the loaded build info and the closed-project entry for the project. A
        // CoreException here is ignored, so cleanup of the cached descriptions below still runs.
        try {
            ManagedBuildManager.setLoaddedBuildInfo(project, null);
            CProjectDescriptionManager.getInstance().projectClosedRemove(project);
        } catch (CoreException e1) {
        }

        // Walks every description handed out by getProjectDescription. Entries whose referent has
        // already been collected are pruned as they are found.
        Iterator<WeakReference<ICProjectDescription>> i = oldCProjDesc.iterator();
        while (i.hasNext()) {
            WeakReference<ICProjectDescription> next = i.next();
            ICProjectDescription desc = next.get();
            if (desc == null) {
                i.remove();
                continue;
            }
            // A description is released when it belongs to this project, has no project, or
            // belongs to a project that is no longer accessible. It is removed from the list
            // first, so a reflection failure still leaves it untracked.
            if (desc.getProject() == project || desc.getProject() == null || !desc.getProject().isAccessible()) {
                try {
                    i.remove();
                    // The private field is looked up on the runtime class of the description. Only
                    // CProjectDescription instances are ever added to the list, and the field is
                    // cleared to drop that description's storage tree.
                    Field field = desc.getClass().getDeclaredField("fRootStorageElement");
                    boolean wasAccessible = field.isAccessible();
                    try {
                        // bypass protection
                        field.setAccessible(true);
                        field.set(desc, null);
                    } finally {
                        // The accessibility flag is put back in a finally block, so the field is
                        // left as it was found even if the set throws.
                        field.setAccessible(wasAccessible);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Asks the JVM to collect the objects released above. The JVM may ignore the request.
        System.gc();
    }

    /**
     * Holds weak references, so the list never keeps a description alive by itself. Entries are
     * only pruned in handleProjectDeleted.
     */
    List<WeakReference<ICProjectDescription>> oldCProjDesc = new ArrayList<WeakReference<ICProjectDescription>>();

    /**
     * @param project
     * @return
     */
   public IBuilder getCurrentBuilder(IProject project) {
      ICProjectDescription projectDescription = getProjectDescription(project);
      // Request active configuration
      ICConfigurationDescription configurationDescription = projectDescription.getActiveConfiguration();
      // Get Configuration Object for this Configuration Description
      IConfiguration configuration = ManagedBuildManager.getConfigurationForDescription(configurationDescription);
      // return current builder for activeConfiguration of this project
      return configuration.getBuilder();
   }

    /**
     * @param project
     * @return
     */
    public IConfiguration getActiveConfiguration(IProject project) {
        ICProjectDescription projectDescription = getProjectDescription(project);
        // Request active configuration
        ICConfigurationDescription configurationDescription = projectDescription.getActiveConfiguration();
        // return active configuration
        return ManagedBuildManager.getConfigurationForDescription(configurationDescription);
    }

    /**
     * @param project
     * @return
     */
    public IPath getActiveBuildLocation(IProject project) {
        IConfiguration cfg = getActiveConfiguration(project);
        // Resolved through the active configuration, so it follows any change of the active
        // configuration.
        return cfg.getBuilder().getBuildLocation();
    }

}
