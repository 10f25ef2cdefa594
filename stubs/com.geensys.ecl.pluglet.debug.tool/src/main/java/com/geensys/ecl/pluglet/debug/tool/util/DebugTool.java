/*
 * Stand-in for the outside debugging tool (served nowhere) that Utils.halt() calls when debugging
 * is on. It halts in the plainest way: a debugger can break on this method.
 */
package com.geensys.ecl.pluglet.debug.tool.util;

public class DebugTool {

    /**
     * Reports on stderr that a halt was reached, with the current stack, and returns.
     */
    public static void halt() {
        new Throwable("DebugTool: halt reached").printStackTrace();
    }
}
