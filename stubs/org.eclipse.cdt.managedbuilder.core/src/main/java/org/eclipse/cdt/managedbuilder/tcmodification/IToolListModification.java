/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.tcmodification;

import org.eclipse.core.runtime.CoreException;

/**
 * A change of the tools that build a resource, made only on apply().
 */
public interface IToolListModification {
    void apply() throws CoreException;
}
