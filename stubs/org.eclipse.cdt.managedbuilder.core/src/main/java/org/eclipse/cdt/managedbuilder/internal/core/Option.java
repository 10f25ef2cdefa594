/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;

/**
 * An option: an extension option holds a string, a boolean or a list of libraries; a child option
 * takes what it does not set from its super-class.
 */
public class Option implements IOption {
    static final int BOOLEAN = 0;
    static final int STRING = 1;

    private final String id;
    private final String name;
    private final Option superClass;
    private final int valueType;
    private IOptionCategory category;
    private Object value;
    /**
     * The setters below only store these values, and nothing in this stub reads them back. CDT's
     * Option puts its command into the tool's command line.
     */
    private String[] browseFilterExtensions;
    private String browseFilterPath;
    private String command;
    private String commandFalse;
    private String contextId;
    private Object defaultValue;
    private String valueHandlerExtraArgument;
    private String version;

    /**
     * An extension option; its value type is that of the value.
     */
    Option(String id, IOptionCategory category, Object value) {
        this.id = id;
        this.name = id;
        this.superClass = null;
        this.category = category;
        this.value = value;
        // The value type comes from the value here: a Boolean gives BOOLEAN, a List gives
        // LIBRARIES, and anything else (even null) gives STRING. CDT instead reads the type from
        // the option's valueType attribute in plugin.xml.
        this.valueType = value instanceof Boolean ? BOOLEAN : value instanceof List ? LIBRARIES : STRING;
    }

    /**
     * A child of superClass; a null name is the super-class's.
     */
    Option(Option superClass, String id, String name) {
        this.id = id;
        this.name = name;
        this.superClass = superClass;
        this.valueType = superClass.valueType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name != null || superClass == null ? name : superClass.getName();
    }

    public IOptionCategory getCategory() {
        return category != null || superClass == null ? category : superClass.getCategory();
    }

    public IOption getSuperClass() {
        return superClass;
    }

    public Object getValue() {
        return value != null || superClass == null ? value : superClass.getValue();
    }

    public int getValueType() {
        return valueType;
    }

    public String[] getLibraries() throws BuildException {
        checkType(LIBRARIES);
        return ((List<?>) getValue()).toArray(new String[0]);
    }

    public void setValue(String value) throws BuildException {
        checkType(STRING);
        this.value = value;
    }

    public void setValue(boolean value) throws BuildException {
        checkType(BOOLEAN);
        this.value = value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    private void checkType(int type) throws BuildException {
        if (valueType != type) throw new BuildException("Option " + id + " does not hold that type of value");
    }

    public void setBrowseFilterExtensions(String[] extensions) {
        this.browseFilterExtensions = extensions;
    }

    public void setBrowseFilterPath(String path) {
        this.browseFilterPath = path;
    }

    public void setCategory(IOptionCategory category) {
        this.category = category;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setCommandFalse(String command) {
        this.commandFalse = command;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public void setDefaultValue(Object value) {
        this.defaultValue = value;
    }

    public void setValueHandlerExtraArgument(String argument) {
        this.valueHandlerExtraArgument = argument;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
