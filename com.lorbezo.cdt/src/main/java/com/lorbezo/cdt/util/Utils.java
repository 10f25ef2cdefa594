/*
 * Static helpers for an Eclipse plug-in: debug halting, printf-style formatting, logging to the
 * plug-in log, a C/C++ project check, throwing RuntimeExceptions, and null-tolerant equality and
 * hashing. Logging and the project check go through the bundle's Activator plug-in, so they need
 * it started.
 */
package com.lorbezo.cdt.util;

import com.lorbezo.cdt.internal.Activator;
import com.geensys.ecl.pluglet.debug.tool.util.DebugTool;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

public class Utils {

    public static void halt() {
        // Pauses only when isDebugging holds, so the calls can stay in normal runs.
        if (isDebugging()) {
            DebugTool.halt();
        }
    }

    public static void halt_when(boolean value) {
        if (value) halt();
    }

    public static boolean isDebugging() {
        // True if the debug_ui system property is set to any value, or Eclipse runs in debug mode.
        return System.getProperty("debug_ui") != null || Platform.inDebugMode();
    }

    public static String sprintf(String format, Object ... args) {
        StringWriter sw = new StringWriter();
        PrintWriter pr = new PrintWriter(sw);
        pr.printf(format, args);
        return sw.toString();
    }

    public static void log(int severity, Object o) {
        // An Exception is logged as the status cause with a null message; anything else becomes
        // its string, null giving "null".
        if (o instanceof Exception) {
            log(severity, null, (Exception)o);
        } else {
            log(severity, String.valueOf(o), null);
        }
    }

    public static void log(int severity, String message, Exception ex) {
        Plugin plugin = getPlugin();
        IStatus status = new Status(severity, plugin.getBundle().getSymbolicName(), message, ex);
        plugin.getLog().log(status);
    }

    /**
     * Get Plugin on activated
     *
     * @return Plugin
     */
    public static Plugin getPlugin() {
        return Activator.getPlugin();
    }

    /**
     * Check if it's valid, open C/C++ Project
     *
     * @param prj IProject
     * @return boolean
     */
    public static boolean isCProject(IProject prj) {
        try {
            if (prj != null && prj.isAccessible() && prj.hasNature("org.eclipse.cdt.core.cnature")) {
                return true;
            }
        } catch (CoreException ex) {
            // A CoreException is logged and the project counts as not a C project.
            log(IStatus.ERROR, null, ex);
        }
        return false;
    }

    /**
     * Never returns; the generic type lets callers write "return error(...)" in any method.
     * Arguments are joined with no separator.
     */
    public static <E> E error(Object... msgs) {
        StringBuilder sb = new StringBuilder();
        for (Object o : msgs) sb.append(o);
        return error(sb.toString());
    }

    public static <E> E error(String msg) {
        return error(msg, null);
    }

    public static <E> E error(Throwable cause) {
        return error(null, cause);
    }

    public static <E> E error(String msg, Throwable cause) {
        // With no message, the first non-null one down the cause chain is used: a wrapper with no
        // message around a cause "bad id" throws "bad id".
        if (msg == null) {
            for (Throwable t = cause;t != null;t = t.getCause()) {
                msg = t.getMessage();
                if (msg != null) {
                    break;
                }
            }
        }
        throw new RuntimeException(msg, cause);
    }




    public static boolean eq(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    public static boolean eq(Object... objs) {
        // Compares arguments in pairs (0,1), (2,3); an odd count overruns the array.
        for (int i = 0; i < objs.length; i += 2) {
            if (!eq(objs[i], objs[i + 1])) return false;
        }
        return true;
    }

    public static int hash(Object... objs) {
        int h = 0;
        // Rolling hash whose int arithmetic may wrap: hash(1, 2) gives (0*137+1)*137+2 = 139.
        for (Object o : objs) h = h * 137 + (o == null ? 0 : o.hashCode());
        return h;
    }


}
