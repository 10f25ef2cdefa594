/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * A tool of a tool-chain (compiler, linker) with its options.
 */
public interface ITool {
    String getId();

    /**
     * @return the extension tool this one copies, or null for an extension tool
     */
    ITool getSuperClass();

    IOption[] getOptions();

    /**
     * @return the option of this tool with that id, or whose super-classes have it; or null
     */
    IOption getOptionBySuperClassId(String id);

    /**
     * Makes a child of superClass that takes its place in this tool.
     */
    IOption createOption(IOption superClass, String id, String name, boolean isExtensionElement);

    String getToolCommand();

    void setToolCommand(String command);

    String getOutputPrefix();

    void setOutputPrefixForPrimaryOutput(String prefix);
}
