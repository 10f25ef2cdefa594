/*
 * Checks three helpers of Utils. error turns an exception into a thrown RuntimeException, log
 * writes an IStatus to the plug-in's log, and isCProject tells a CDT project from a plain one. The
 * tests run against the live plug-in and workspace.
 */
package com.lorbezo.cdt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorbezo.cdt.ManagedProjects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

public class UtilsTest {

    @Test
    public void errorTakesTheMessageFromTheCauseChain() {
        try {
            // The outer exception has a null message, so the message expected on the thrown
            // RuntimeException is the one of its IOException cause.
            Utils.error(new IllegalStateException((String) null, new IOException("disk full")));
            fail();
        } catch (RuntimeException e) {
            assertEquals("disk full", e.getMessage());
        }
    }

    @Test
    public void logWritesToThePluginsLog() {
        List<IStatus> logged = new ArrayList<>();
        ILogListener listener = (status, plugin) -> logged.add(status);
        Utils.getPlugin().getLog().addLogListener(listener);
        try {
            Utils.log(IStatus.WARNING, "hello");
        } finally {
            Utils.getPlugin().getLog().removeLogListener(listener);
        }
        assertEquals(1, logged.size());
        // The status carries the plug-in's own id; the caller passes only severity and message.
        assertEquals("com.lorbezo.cdt", logged.get(0).getPlugin());
        assertEquals(IStatus.WARNING, logged.get(0).getSeverity());
        assertEquals("hello", logged.get(0).getMessage());
    }

    @Test
    public void tellsCProjects() throws Exception {
        assertTrue(Utils.isCProject(ManagedProjects.create("cproject", "cygwin")));
        IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
        // Created with no description, so the project has no natures and isCProject is expected to
        // answer false.
        plain.create(null);
        plain.open(null);
        assertFalse(Utils.isCProject(plain));
    }
}
