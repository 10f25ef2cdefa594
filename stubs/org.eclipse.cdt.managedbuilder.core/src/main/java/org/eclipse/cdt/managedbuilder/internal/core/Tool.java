/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;

/**
 * A tool: an extension tool, or a copy of one in a project's tool-chain.
 */
public class Tool implements ITool {
    private final String id;
    private final Tool superClass;
    private final List<IOption> options;
    private String command;
    private String outputPrefix = "";

    Tool(String id, String command, IOption... options) {
        this.id = id;
        this.superClass = null;
        this.command = command;
        this.options = new ArrayList<>(Arrays.asList(options));
    }

    /**
     * A copy of superClass, with its options and command.
     */
    Tool(Tool superClass) {
        this.id = ManagedBuildManager.calculateChildId(superClass.id, null);
        this.superClass = superClass;
        this.command = superClass.command;
        this.outputPrefix = superClass.outputPrefix;
        this.options = new ArrayList<>(superClass.options);
    }

    public String getId() {
        return id;
    }

    public ITool getSuperClass() {
        return superClass;
    }

    public IOption[] getOptions() {
        return options.toArray(new IOption[0]);
    }

    public IOption getOptionBySuperClassId(String id) {
        for (IOption option : options) {
            for (IOption o = option; o != null; o = o.getSuperClass()) {
                if (o.getId().equals(id)) return option;
            }
        }
        return null;
    }

    /**
     * The new option takes the place of superClass in this tool; made as an extension element,
     * it is also registered under its id among the extension options.
     */
    public IOption createOption(IOption superClass, String id, String name, boolean isExtensionElement) {
        Option option = new Option((Option) superClass, id, name);
        int i = options.indexOf(superClass);
        if (i >= 0) {
            options.set(i, option);
        } else {
            options.add(option);
        }
        if (isExtensionElement) Extensions.options.put(id, option);
        return option;
    }

    public String getToolCommand() {
        return command;
    }

    public void setToolCommand(String command) {
        this.command = command;
    }

    public String getOutputPrefix() {
        return outputPrefix;
    }

    public void setOutputPrefixForPrimaryOutput(String prefix) {
        this.outputPrefix = prefix;
    }
}
