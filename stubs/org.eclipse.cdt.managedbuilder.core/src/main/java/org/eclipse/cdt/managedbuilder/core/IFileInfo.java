/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.core;

/**
 * The build settings of a single file.
 */
public interface IFileInfo extends IResourceInfo {
}
