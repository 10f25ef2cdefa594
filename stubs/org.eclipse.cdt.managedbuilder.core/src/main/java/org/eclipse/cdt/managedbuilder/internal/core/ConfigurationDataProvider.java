/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.core.settings.model.extension.impl.CDefaultConfigurationDataProvider;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Saves, loads and copies the settings of managed-build configurations for CDT core (registered
 * in plugin.xml under ManagedBuildManager.CFG_DATA_PROVIDER_ID).
 */
public class ConfigurationDataProvider extends CDefaultConfigurationDataProvider {

    /**
     * CDT core's default adds the data to what the configuration's storage already holds, so the
     * storage is cleared first: a save replaces the settings.
     */
    @Override
    public CConfigurationData applyConfiguration(ICConfigurationDescription des, ICConfigurationDescription base,
            CConfigurationData baseData, IProgressMonitor monitor) throws CoreException {
        ICStorageElement storage = getStorageElement(des, false);
        if (storage != null) {
            for (ICStorageElement child : storage.getChildren()) {
                storage.removeChild(child);
            }
        }
        return super.applyConfiguration(des, base, baseData, monitor);
    }
}
