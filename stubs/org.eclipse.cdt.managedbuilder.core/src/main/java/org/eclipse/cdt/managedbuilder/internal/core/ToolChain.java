/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;

/**
 * A tool-chain: an extension tool-chain, or a copy of one that builds a project's configuration.
 * Its tools run in order; the last one makes the artifact.
 */
public class ToolChain implements IToolChain {
    private final String id;
    private final Tool[] tools;
    private Builder builder;
    final Configuration configuration;

    ToolChain(String id, Builder builder, Tool... tools) {
        this.id = id;
        this.builder = builder;
        this.tools = tools;
        this.configuration = null;
    }

    /**
     * A copy of superClass for configuration, with copies of its tools and of its builder.
     */
    ToolChain(ToolChain superClass, Configuration configuration) {
        this.id = ManagedBuildManager.calculateChildId(superClass.id, null);
        this.configuration = configuration;
        this.tools = new Tool[superClass.tools.length];
        for (int i = 0; i < tools.length; i++) {
            tools[i] = new Tool(superClass.tools[i]);
        }
        this.builder = new Builder(superClass.builder, this,
                ManagedBuildManager.calculateChildId(superClass.builder.getId(), null), null);
    }

    String getId() {
        return id;
    }

    public ITool[] getTools() {
        return tools.clone();
    }

    Builder getBuilder() {
        return builder;
    }

    public IBuilder createBuilder(IBuilder superClass, String id, String name, boolean isExtensionElement) {
        return new Builder((Builder) superClass, this, id, name);
    }

    public void setBuilder(Builder builder) {
        this.builder = builder;
    }
}
