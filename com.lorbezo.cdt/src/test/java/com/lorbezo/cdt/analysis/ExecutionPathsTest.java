/*
 * Checks ExecutionPaths on one C snippet that is parsed once. Each test builds the paths of a
 * named function with the default builder and matches call nodes by the text of the called name.
 * The tests cover finding nodes and statements, whether a second condition follows the first on
 * every path, inlining of calls, and the single log warning given when a function has very many
 * paths.
 */
package com.lorbezo.cdt.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorbezo.cdt.parser.CParser;
import com.lorbezo.cdt.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

public class ExecutionPathsTest {

    /**
     * f has two paths, each locking and then unlocking once; g unlocks only when a is nonzero; h
     * has one path, a call to f.
     */
    static final CParser CODE = new CParser("void lock(); void unlock();\n"
            + "void f(int a) { lock(); if (a) { unlock(); return; } unlock(); }\n"
            + "void g(int a) { lock(); if (a) unlock(); }\n"
            + "void h(void) { f(1); }");

    /**
     * The paths are rebuilt on every call, from the definition looked up by function name.
     */
    static ExecutionPaths paths(String fn) {
        return ExecutionPathsBuilder.getDefault().forFunction(CODE.getFunctions().get(fn));
    }

    static ExecutionPaths.Condition call(String name) {
        // Matches on the raw text of the name expression, so only a call whose name is written
        // exactly as given counts.
        return node -> node instanceof IASTFunctionCallExpression
                && ((IASTFunctionCallExpression) node).getFunctionNameExpression().getRawSignature().equals(name);
    }

    @Test
    public void findsNodesAndStatements() {
        // These are two distinct unlock calls in f, one in the then-block and one after the if, so
        // the size is two.
        assertEquals(2, paths("f").find(call("unlock")).size());
        assertTrue(paths("f").containsStatement(Collections.singletonList(IASTReturnStatement.class)));
        assertFalse(paths("h").containsStatement(Collections.singletonList(IASTReturnStatement.class)));
    }

    @Test
    public void checksThatOneConditionFollowsAnother() {
        assertTrue(paths("f").checkIfCond1ThenEventuallyCond2(call("lock"), call("unlock")));
        // the path that skips the then-clause leaves g locked
        assertFalse(paths("g").checkIfCond1ThenEventuallyCond2(call("lock"), call("unlock")));
    }

    @Test
    public void inlinesCalledFunctions() {
        ExecutionPaths inlined = paths("h").inlineFunctionCalls(CODE.getFunctions(), ExecutionPathsBuilder.getDefault());
        // Inlining f's two paths into h's single path gives two paths.
        assertEquals(2, inlined.exactSize().intValue());
        assertEquals(Collections.emptySet(), inlined.find(call("f")));
        assertEquals(2, inlined.find(call("unlock")).size());
        for (ExecutionPath path : inlined) {
            // The test expects f's return not to appear in any of the inlined paths.
            for (IASTNode node : path) assertFalse(node instanceof IASTReturnStatement);
        }
    }

    @Test
    public void warnsOfVeryManyPaths() {
        // twenty independent ifs: 2^20 paths, a count of 21 bits with one bit set
        CParser many = new CParser("void many(int a) {" + " if (a) a++;".repeat(20) + " }");
        ExecutionPaths paths = ExecutionPathsBuilder.getDefault().forFunction(many.getFunctions().get("many"));
        List<IStatus> logged = new ArrayList<>();
        ILogListener listener = (status, plugin) -> logged.add(status);
        // The listener is removed in finally, so a throwing iterator() leaves no listener on the
        // shared plug-in log for later tests.
        Utils.getPlugin().getLog().addLogListener(listener);
        try {
            paths.iterator();
        } finally {
            Utils.getPlugin().getLog().removeLogListener(listener);
        }
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).getMessage(), logged.get(0).getMessage().startsWith("Iterator on 1048576 (1<<21) elements"));
    }
}
