/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * The builder of a configuration and its settings.
 */
public interface IBuilder {
    String getId();

    boolean isManagedBuildOn();

    void setManagedBuildOn(boolean on) throws CoreException;

    boolean isParallelBuildOn();

    void setParallelBuildOn(boolean on) throws CoreException;

    int getParallelizationNum();

    void setParallelizationNum(int jobs) throws CoreException;

    boolean isIncrementalBuildEnabled();

    void setIncrementalBuildEnable(boolean enabled) throws CoreException;

    boolean isCleanBuildEnabled();

    void setCleanBuildEnable(boolean enabled) throws CoreException;

    boolean isAutoBuildEnable();

    void setAutoBuildEnable(boolean enabled) throws CoreException;

    void setBuildPath(String path);

    /**
     * @return the build path once set, else the project's location joined with the configuration's name
     */
    IPath getBuildLocation();
}
