/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.tcmodification.IFolderInfoModification;
import org.eclipse.cdt.managedbuilder.tcmodification.IToolChainModificationManager;
import org.eclipse.cdt.managedbuilder.tcmodification.IToolListModification;

/**
 * Changes the tool-chain that builds a configuration's root folder.
 */
public class ToolChainModificationManager implements IToolChainModificationManager {

    /**
     * On apply, the folder's configuration gets a copy of the tool-chain set.
     */
    public IFolderInfoModification createModification(IFolderInfo folderInfo) {
        Configuration configuration = ((Configuration.RootFolderInfo) folderInfo).configuration;
        return new IFolderInfoModification() {
            private ToolChain toolChain;

            public void setToolChain(IToolChain toolChain) {
                this.toolChain = (ToolChain) toolChain;
            }

            public void apply() {
                if (toolChain != null) configuration.toolChain = new ToolChain(toolChain, configuration);
            }
        };
    }

    /**
     * The stand-in keeps no settings for single files (a configuration's resource infos are its
     * root folder's), so there is no file to change.
     */
    public IToolListModification createModification(IFileInfo fileInfo) {
        throw new UnsupportedOperationException("no settings are kept for single files");
    }
}
