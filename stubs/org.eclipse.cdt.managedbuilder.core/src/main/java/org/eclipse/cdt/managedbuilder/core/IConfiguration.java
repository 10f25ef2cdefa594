/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * A build configuration: an extension configuration, or one of a project made from it.
 */
public interface IConfiguration {
    String getId();

    String getName();

    void setName(String name);

    /**
     * @return the configuration this one was made from, or null for an extension configuration
     */
    IConfiguration getParent();

    /**
     * @return the project, or null for an extension configuration
     */
    IResource getOwner();

    String getArtifactName();

    void setArtifactName(String name);

    String getArtifactExtension();

    void setArtifactExtension(String extension);

    String getBuildArtefactType();

    void setBuildArtefactType(String type) throws BuildException;

    String getPrebuildStep();

    void setPrebuildStep(String step);

    String getPostbuildStep();

    void setPostbuildStep(String step);

    IToolChain getToolChain();

    ITool[] getTools();

    /**
     * @return the tool that makes the artifact
     */
    ITool getTargetTool();

    IBuilder getBuilder();

    IBuilder getEditableBuilder();

    IResourceInfo getResourceInfo(IPath path, boolean exactPath);

    /**
     * @return the settings that CDT core keeps for this configuration
     */
    CConfigurationData getConfigurationData();
}
