/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.tcmodification;

import org.eclipse.cdt.managedbuilder.core.IToolChain;

/**
 * A change of the tool-chain that builds a folder.
 */
public interface IFolderInfoModification extends IToolListModification {
    void setToolChain(IToolChain toolChain);
}
