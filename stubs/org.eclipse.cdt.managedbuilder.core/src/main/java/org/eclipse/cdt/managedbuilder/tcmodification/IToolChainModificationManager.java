/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.tcmodification;

import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;

/**
 * Makes changes of the tools that build a resource.
 */
public interface IToolChainModificationManager {
    IFolderInfoModification createModification(IFolderInfo folderInfo);

    IToolListModification createModification(IFileInfo fileInfo);
}
