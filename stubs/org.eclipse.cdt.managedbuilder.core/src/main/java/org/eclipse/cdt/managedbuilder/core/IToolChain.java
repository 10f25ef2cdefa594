/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * The tools and the builder that build a configuration.
 */
public interface IToolChain {
    ITool[] getTools();

    /**
     * Makes a builder that takes its settings from superClass; it is not yet used by this tool-chain.
     */
    IBuilder createBuilder(IBuilder superClass, String id, String name, boolean isExtensionElement);
}
