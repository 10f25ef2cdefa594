/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.core.resources.IProject;

/**
 * The managed-build side of a project: the configurations made for it.
 */
public class ManagedProject implements IManagedProject {
    final IProject project;
    final IProjectType projectType;
    final List<Configuration> configurations = new ArrayList<>();

    public ManagedProject(IProject project, IProjectType projectType) {
        this.project = project;
        this.projectType = projectType;
    }

    /**
     * @return the configuration of that id, or null
     */
    public IConfiguration getConfiguration(String id) {
        for (Configuration c : configurations) {
            if (c.getId().equals(id)) return c;
        }
        return null;
    }
}
