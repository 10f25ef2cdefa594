/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * The managed-build information kept for a project.
 */
public interface IManagedBuildInfo {
    IManagedProject getManagedProject();

    void setManagedProject(IManagedProject managedProject);

    /**
     * @return the configuration of the project's active CDT configuration
     */
    IConfiguration getDefaultConfiguration();
}
