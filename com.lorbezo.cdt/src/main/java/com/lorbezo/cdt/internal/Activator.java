/*
 * Plugin lifecycle that keeps a static reference to the running instance and, while started,
 * listens for workspace resource changes. After each change it walks the delta, collects the
 * projects that were removed and passes each one to
 * CDTProjectManager.eINSTANCE.handleProjectDeleted.
 */
package com.lorbezo.cdt.internal;

import com.lorbezo.cdt.project.CDTProjectManager;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {
	/**
	 * Assigned in start and cleared in stop, so getPlugin returns null outside that window.
	 */
	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// cleanupListener is an instance field set at construction, so it is already non-null when
		// start registers it.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(cleanupListener);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		plugin = null;
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(cleanupListener);
	}

	public static Activator getPlugin() {
		return plugin;
	}
	
	private IResourceChangeListener cleanupListener = new IResourceChangeListener() {
		public void resourceChanged(IResourceChangeEvent event) {
			// The event type is tested as a bit mask, and only POST_CHANGE notifications are
			// handled.
			if((event.getType() & IResourceChangeEvent.POST_CHANGE) != 0) {
				try {
					IResourceDelta delta = event.getDelta();
					if(delta != null) {
						// Projects are gathered during the traversal and handled only after accept
						// returns, so the manager is never called while the delta is still being
						// visited.
						final Set<IProject> removed = new HashSet<IProject>();
						delta.accept(new IResourceDeltaVisitor() {
							@Override
							public boolean visit(IResourceDelta delta) throws CoreException {
								IResource resource = delta.getResource();
								switch(delta.getKind()) {
								case IResourceDelta.REMOVED:
									if(resource instanceof IProject) {
										// Because this is a HashSet, a project reported twice is
										// handled once.
										removed.add((IProject)resource);
									}
									break;
								}
								// Returning false stops descent into a resource's children, so the
								// contents of a removed project are skipped after the project
								// itself is recorded.
								return resource.isAccessible();
							}
						});
						// If accept throws a CoreException, control jumps past this loop and none
						// of the projects gathered so far are handled.
						for(IProject prj : removed) {
							CDTProjectManager.eINSTANCE.handleProjectDeleted(prj);
						}
					}
				} catch(CoreException e) {
				}
			}
		}
	};

}
