package com.lorbezo.cdt;

import com.lorbezo.cdt.project.CDTProjectManager;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Makes a managed-build C project in the workspace as CDTProjectManager's callers do.
 */
public class ManagedProjects {

    /**
     * @param toolChain "cygwin" or "mingw"
     * @return an open project with the configurations "MyDebug" (active) and "MyRelease", saved
     */
    public static IProject create(String name, String toolChain) throws CoreException {
        CDTProjectManager manager = CDTProjectManager.eINSTANCE;
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(null);
        project.open(null);
        manager.addCDTNature(project, null);
        String projectType = "gnu." + toolChain + ".exe";
        ICProjectDescription des = manager.createProjectDescriptionAndManagedBuildInfo(project, projectType);
        manager.createConfigurationFromDebug(project, des, projectType, "gnu." + toolChain + ".toolchain", "MyDebug");
        manager.createConfigurationFromRelease(project, des, projectType, "gnu." + toolChain + ".toolchain", "MyRelease");
        manager.saveProjectDescription(project, des, null);
        return project;
    }
}
