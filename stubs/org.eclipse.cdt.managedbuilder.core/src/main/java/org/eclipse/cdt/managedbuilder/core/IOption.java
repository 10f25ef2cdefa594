/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * A setting of a tool. A child option takes what it does not set from its super-class.
 */
public interface IOption {
    /**
     * Value type of an option that holds a list of libraries.
     */
    int LIBRARIES = 2;

    String getId();

    String getName();

    IOptionCategory getCategory();

    IOption getSuperClass();

    Object getValue();

    int getValueType();

    String[] getLibraries() throws BuildException;

    void setValue(String value) throws BuildException;

    void setValue(boolean value) throws BuildException;

    void setValue(Object value);

    void setBrowseFilterExtensions(String[] extensions);

    void setBrowseFilterPath(String path);

    void setCategory(IOptionCategory category);

    void setCommand(String command);

    void setCommandFalse(String command);

    void setContextId(String contextId);

    void setDefaultValue(Object value);

    void setValueHandlerExtraArgument(String argument);

    void setVersion(String version);
}
