/*
 * Checks CParser on text, on files, and on a file inside a managed C project whose include path
 * must be used. It also covers its error messages, its name and call lookups, and how it returns
 * the source text and indentation of a node. The project test needs the workspace started by
 * EclipseRuntime and makes its project through ManagedProjects.
 */
package com.lorbezo.cdt.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorbezo.cdt.ManagedProjects;
import com.lorbezo.cdt.project.CDTProjectManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.Test;

public class CParserTest {

    @Test
    public void parsesTextAndFile() {
        // x and p share one declaration yet give two entries, and the static s is kept as well.
        CParser text = new CParser("typedef int myint; int x, *p; int proto(int); int (*fp)(void); static int s;\n"
                + "myint f(void) { return x; }");
        assertEquals(new HashSet<>(Arrays.asList("f")), text.getFunctions().keySet());
        // function prototypes are left out, function pointers kept, in declaration order
        assertEquals(Arrays.asList("x", "p", "fp", "s"), Arrays.asList(text.getGlobalVariables().keySet().toArray()));
        assertEquals(Arrays.asList("myint"), Arrays.asList(text.getTypedefs().keySet().toArray()));

        // The relative path is read from the working directory, so the test must run in the
        // plug-in folder.
        CParser file = new CParser(new File("src/test/resources/sample.c"));
        assertEquals(new HashSet<>(Arrays.asList("clamp", "sum")), file.getFunctions().keySet());
        assertEquals(Arrays.asList("count"), Arrays.asList(file.getGlobalVariables().keySet().toArray()));
        assertEquals(Arrays.asList("point"), Arrays.asList(file.getTypedefs().keySet().toArray()));
    }

    @Test
    public void parsesAFileOfACProjectWithItsIncludePaths() throws Exception {
        // The header lies outside the project and can be reached only through the include path set
        // below.
        File inc = Files.createTempDirectory("inc").toFile();
        Files.write(new File(inc, "defs.h").toPath(), "#define N 4\n".getBytes());
        // Each test uses its own project name, because all of them share one workspace.
        IProject project = ManagedProjects.create("parsed", "cygwin");
        CDTProjectManager manager = CDTProjectManager.eINSTANCE;
        ICProjectDescription des = manager.getProjectDescription(project);
        manager.addCCompilerIncludePath(inc.getPath(), des, "MyDebug");
        // Saved before the file is parsed, so the parser sees the stored include path of MyDebug,
        // the active configuration.
        manager.saveProjectDescription(project, des, null);
        IFile c = project.getFile("a.c");
        c.create(new ByteArrayInputStream("#include \"defs.h\"\nint a[N];\n".getBytes()), true, null);

        // The parser receives only the file-system location of a.c and is still expected to
        // resolve the include.
        assertTrue(new CParser(c.getLocation().toFile()).getUnit().getIncludeDirectives()[0].isResolved());
        // outside the project the header is not found
        File outside = new File(Files.createTempDirectory("out").toFile(), "a.c");
        Files.copy(c.getLocation().toFile().toPath(), outside.toPath());
        assertFalse(new CParser(outside).getUnit().getIncludeDirectives()[0].isResolved());
    }

    @Test
    public void reportsMissingAndEmptyFiles() {
        try {
            new CParser(new File("no/such.c"));
            fail();
        } catch (RuntimeException e) {
            // The message is matched word for word, so changing its text breaks this test.
            assertEquals("File no/such.c does not exists", e.getMessage());
        }
        try {
            new CParser("");
            fail();
        } catch (RuntimeException e) {
            // Only the start of the message is fixed; the rest is not checked.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Empty file : "));
        }
    }

    /**
     * main's statements sit on separate lines indented by four spaces, which the indentation check
     * relies on; even is declared before odd calls it.
     */
    static final String CALLS = "int sq(int v) { return v * v; }\n"
            + "int even(int n);\n"
            + "int odd(int n) { return n == 0 ? 0 : even(n - 1); }\n"
            + "int even(int n) { return n == 0 ? 1 : odd(n - 1); }\n"
            + "int main(void) {\n    int v = sq(3);\n    return odd(v) + printf(\"x\");\n}";

    @Test
    public void findsNamesAndCalls() {
        CParser cp = new CParser(CALLS);
        IASTStatement body = cp.getFunctions().get("main").getBody();
        // containsAll only requires these names to be among those found.
        assertTrue(cp.getNames(body).containsAll(Arrays.asList("v", "sq", "odd", "printf")));
        // the declared v and its use in odd(v)
        assertEquals(2, cp.getSameNames("v", body).size());
        // printf is listed although it has no definition, so called functions are found by name.
        assertEquals(new HashSet<>(Arrays.asList("sq", "odd", "printf")), cp.getCalledFunctions(body));

        // printf is not defined here, and the recursion between odd and even ends
        Map<String, IASTFunctionDefinition> called = new HashMap<>();
        cp.collectCalledFunctions("main", called);
        // The starting function main is in the map as well.
        assertEquals(new HashSet<>(Arrays.asList("main", "sq", "odd", "even")), called.keySet());

        // a function definition and the unit are declarations too: they are searched, not skipped
        CParser counters = new CParser("int counter; int helper(int x) { return x; } "
                + "int twice(int n) { int counter = n; counter = helper(counter); return counter + helper(1); }");
        // Inside twice, the declaration, both counters in the assignment and the one in the return
        // make 4; the global counter lies outside the function.
        assertEquals(4, counters.getSameNames("counter", counters.getFunctions().get("twice")).size());
        // The unit adds the global declaration of counter, which gives 5.
        assertEquals(5, counters.getSameNames("counter", counters.getUnit()).size());
    }

    @Test
    public void givesTheSourceTextOfANode() {
        CParser cp = new CParser(CALLS);
        // Statement 0 is the declaration of v, so index 1 is the return.
        IASTStatement ret = ((IASTCompoundStatement) cp.getFunctions().get("main").getBody()).getStatements()[1];
        assertEquals("return odd(v) + printf(\"x\");", cp.getCode(ret));
        assertEquals(CALLS, cp.getCode(cp.getUnit()));
        assertEquals("    ", cp.getIndentation(ret));
        // on the file's first line, and with a character of two bytes in UTF-8
        CParser first = new CParser("  int g;\n");
        assertEquals("  ", first.getIndentation(first.getUnit().getDeclarations()[0]));
        CParser cafe = new CParser("/* caf\u00e9 */ int x;");
        // The text has 17 characters but 18 bytes in UTF-8, and it is expected back whole.
        assertEquals("/* caf\u00e9 */ int x;", cafe.getCode(cafe.getUnit()));
    }
}
