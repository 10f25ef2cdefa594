/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * Thrown when a build setting cannot take the value given.
 */
public class BuildException extends Exception {
    private static final long serialVersionUID = 1L;

    public BuildException(String message) {
        super(message);
    }
}
