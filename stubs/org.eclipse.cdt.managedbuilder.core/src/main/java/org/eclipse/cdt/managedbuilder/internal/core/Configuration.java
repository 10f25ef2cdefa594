/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.core.settings.model.extension.CFolderData;
import org.eclipse.cdt.core.settings.model.extension.impl.CDataFactory;
import org.eclipse.cdt.core.settings.model.extension.impl.CDefaultConfigurationData;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * A configuration: an extension configuration, or one of a project made from it.
 */
public class Configuration implements IConfiguration {

    /**
     * The settings of the configuration's root folder: it is built with the configuration's
     * tool-chain.
     */
    static class RootFolderInfo implements IFolderInfo {
        final Configuration configuration;

        RootFolderInfo(Configuration configuration) {
            this.configuration = configuration;
        }
    }

    private static final int COMPILER_ENTRIES = ICSettingEntry.INCLUDE_PATH | ICSettingEntry.INCLUDE_FILE
            | ICSettingEntry.MACRO | ICSettingEntry.MACRO_FILE;

    private final String id;
    private String name;
    private final Configuration parent;
    private final ManagedProject managedProject;
    final IProjectType projectType;
    private String artifactName = "";
    private String artifactExtension;
    private String buildArtefactType;
    private String prebuildStep;
    private String postbuildStep;
    ToolChain toolChain;
    private final IFolderInfo rootFolderInfo = new RootFolderInfo(this);
    private ICConfigurationDescription description;
    private CConfigurationData data;

    /**
     * An extension configuration.
     */
    Configuration(String id, String name, IProjectType projectType, ToolChain toolChain, String artifactExtension) {
        this.id = id;
        this.name = name;
        this.parent = null;
        this.managedProject = null;
        this.projectType = projectType;
        this.toolChain = toolChain;
        this.artifactExtension = artifactExtension;
    }

    /**
     * A configuration of managedProject made from parent: its name, artifact settings and a copy of
     * its tool-chain. The stand-in makes the same copy whatever cloneChildren and temporary say.
     */
    public Configuration(ManagedProject managedProject, Configuration parent, String id, boolean cloneChildren,
            boolean temporary) {
        this.id = id;
        this.name = parent.name;
        this.parent = parent;
        this.managedProject = managedProject;
        this.projectType = parent.projectType;
        this.artifactName = parent.artifactName;
        this.artifactExtension = parent.artifactExtension;
        this.buildArtefactType = parent.buildArtefactType;
        this.prebuildStep = parent.prebuildStep;
        this.postbuildStep = parent.postbuildStep;
        this.toolChain = new ToolChain(parent.toolChain, this);
        managedProject.configurations.add(this);
    }

    /**
     * Ties this configuration to its CDT description: a new name is given to both.
     */
    public void setConfigurationDescription(ICConfigurationDescription description) {
        this.description = description;
    }

    /**
     * A configuration exports its artifact to referencing projects only when it builds a library;
     * the stand-in's project types build executables, so there is nothing to export.
     */
    public void exportArtifactInfo() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        if (description != null) description.setName(name);
    }

    public IConfiguration getParent() {
        return parent;
    }

    public IResource getOwner() {
        return managedProject == null ? null : managedProject.project;
    }

    public String getArtifactName() {
        return artifactName;
    }

    public void setArtifactName(String name) {
        artifactName = name;
    }

    public String getArtifactExtension() {
        return artifactExtension;
    }

    public void setArtifactExtension(String extension) {
        artifactExtension = extension;
    }

    public String getBuildArtefactType() {
        return buildArtefactType;
    }

    public void setBuildArtefactType(String type) {
        buildArtefactType = type;
    }

    public String getPrebuildStep() {
        return prebuildStep;
    }

    public void setPrebuildStep(String step) {
        prebuildStep = step;
    }

    public String getPostbuildStep() {
        return postbuildStep;
    }

    public void setPostbuildStep(String step) {
        postbuildStep = step;
    }

    public IToolChain getToolChain() {
        return toolChain;
    }

    public ITool[] getTools() {
        return toolChain.getTools();
    }

    public ITool getTargetTool() {
        ITool[] tools = getTools();
        return tools[tools.length - 1];
    }

    public IBuilder getBuilder() {
        return toolChain.getBuilder();
    }

    /**
     * A project's configuration has a builder of its own, so it is the one to edit.
     */
    public IBuilder getEditableBuilder() {
        return getBuilder();
    }

    /**
     * Only the root folder has settings of its own; with exactPath false it stands for every
     * resource below it.
     */
    public IResourceInfo getResourceInfo(IPath path, boolean exactPath) {
        return exactPath && path.segmentCount() > 0 ? null : rootFolderInfo;
    }

    /**
     * Made on first call: an empty configuration whose root folder has the language settings of C,
     * C++ and assembler sources (include paths, macros) and of object files (libraries).
     */
    public CConfigurationData getConfigurationData() {
        if (data == null) {
            CDataFactory factory = CDataFactory.getDefault();
            CDefaultConfigurationData d = new CDefaultConfigurationData(id, name, factory);
            try {
                d.initEmptyData();
            } catch (CoreException e) {
                throw new IllegalStateException(e);
            }
            CFolderData root = d.getRootFolderData();
            String[][] languages = { { "org.eclipse.cdt.core.gcc", "org.eclipse.cdt.core.cSource" },
                    { "org.eclipse.cdt.core.g++", "org.eclipse.cdt.core.cxxSource" },
                    { "org.eclipse.cdt.core.assembly", "org.eclipse.cdt.core.asmSource" },
                    { null, "org.eclipse.cdt.managedbuilder.core.compiledObjectFile" } };
            for (String[] l : languages) {
                int kinds = l[0] != null ? COMPILER_ENTRIES : ICSettingEntry.LIBRARY_PATH | ICSettingEntry.LIBRARY_FILE;
                factory.link(root, factory.createLanguageData(d, root, id + "." + l[1], null, l[0], kinds,
                        new String[] { l[1] }, true));
            }
            data = d;
        }
        return data;
    }
}
