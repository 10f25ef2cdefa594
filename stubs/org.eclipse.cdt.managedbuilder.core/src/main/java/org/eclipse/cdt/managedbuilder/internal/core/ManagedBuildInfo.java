/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;

/**
 * The build information of a project, kept in memory.
 */
public class ManagedBuildInfo implements IManagedBuildInfo {
    private final IProject project;
    private IManagedProject managedProject;

    public ManagedBuildInfo(IProject project) {
        this.project = project;
    }

    public IManagedProject getManagedProject() {
        return managedProject;
    }

    public void setManagedProject(IManagedProject managedProject) {
        this.managedProject = managedProject;
    }

    public IConfiguration getDefaultConfiguration() {
        ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project, false);
        return des == null ? null : ManagedBuildManager.getConfigurationForDescription(des.getActiveConfiguration());
    }
}
