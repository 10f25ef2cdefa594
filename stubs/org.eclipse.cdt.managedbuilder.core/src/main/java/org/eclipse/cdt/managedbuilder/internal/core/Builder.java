/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A builder: an extension builder, or a copy of one in a project's tool-chain. It keeps its
 * settings as plain values.
 */
public class Builder implements IBuilder {
    private final String id;
    private final String name;
    private final ToolChain toolChain;
    private boolean managedBuildOn = true;
    private boolean parallelBuildOn;
    private int parallelizationNum = 1;
    private boolean incrementalBuildEnabled = true;
    private boolean cleanBuildEnabled = true;
    private boolean autoBuildEnabled;
    private String buildPath;

    Builder(String id, String name) {
        this.id = id;
        this.name = name;
        this.toolChain = null;
    }

    /**
     * A builder of toolChain with the settings of superClass.
     */
    Builder(Builder superClass, ToolChain toolChain, String id, String name) {
        this.id = id;
        this.name = name != null ? name : superClass.name;
        this.toolChain = toolChain;
        // The super-class's settings are copied once here, so later changes to it do not reach
        // this builder; in CDT a child builder reads any setting it has not set itself from its
        // super-class each time it is asked.
        this.managedBuildOn = superClass.managedBuildOn;
        this.parallelBuildOn = superClass.parallelBuildOn;
        this.parallelizationNum = superClass.parallelizationNum;
        this.incrementalBuildEnabled = superClass.incrementalBuildEnabled;
        this.cleanBuildEnabled = superClass.cleanBuildEnabled;
        this.autoBuildEnabled = superClass.autoBuildEnabled;
        this.buildPath = superClass.buildPath;
    }

    public String getId() {
        return id;
    }

    public boolean isManagedBuildOn() {
        return managedBuildOn;
    }

    public void setManagedBuildOn(boolean on) {
        managedBuildOn = on;
    }

    public boolean isParallelBuildOn() {
        return parallelBuildOn;
    }

    public void setParallelBuildOn(boolean on) {
        parallelBuildOn = on;
    }

    public int getParallelizationNum() {
        return parallelizationNum;
    }

    public void setParallelizationNum(int jobs) {
        parallelizationNum = jobs;
    }

    public boolean isIncrementalBuildEnabled() {
        return incrementalBuildEnabled;
    }

    public void setIncrementalBuildEnable(boolean enabled) {
        incrementalBuildEnabled = enabled;
    }

    public boolean isCleanBuildEnabled() {
        return cleanBuildEnabled;
    }

    public void setCleanBuildEnable(boolean enabled) {
        cleanBuildEnabled = enabled;
    }

    public boolean isAutoBuildEnable() {
        return autoBuildEnabled;
    }

    public void setAutoBuildEnable(boolean enabled) {
        autoBuildEnabled = enabled;
    }

    public void setBuildPath(String path) {
        buildPath = path;
    }

    public IPath getBuildLocation() {
        if (buildPath != null) return new Path(buildPath);
        Configuration configuration = toolChain == null ? null : toolChain.configuration;
        if (configuration == null || configuration.getOwner() == null) return null;
        return configuration.getOwner().getLocation().append(configuration.getName());
    }
}
