/*
 * Checks ValueAnalyser on one parsed snippet in two ways. The first is the set of expressions that
 * may reach a variable or a function's return, compared as sets of source text. The second is the
 * static evaluation of initializers to BigDecimal, which gives null for a non-constant or a
 * division by zero.
 */
package com.lorbezo.cdt.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorbezo.cdt.parser.CParser;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarationStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.junit.Test;

public class ValueAnalyserTest {

    static final CParser CODE = new CParser("int g(int x) { if (x) return 1; return 2; }\n"
            + "int f(int a) { int v = 3; if (a) v = (5); return g(v); }\n"
            + "int k = 0x1F - 017 + 3 * 2 << 1, u = 1 + k, q = 1 / 3, z = 1 / 0;\n"
            + "int undefined(); int three() { return 3; }\n"
            + "int m(int a) { int x = undefined(); if (a) x = three(); x |= 8; return x; }");

    /**
     * Collects raw texts into a set, so order is ignored and nodes with equal text count once.
     */
    static Set<String> texts(Collection<IASTNode> nodes) {
        Set<String> texts = new HashSet<>();
        for (IASTNode node : nodes) texts.add(node.getRawSignature());
        return texts;
    }

    @Test
    public void findsAssignedAndReturnedValues() {
        // The analyser is given every function definition so that a call such as g(v) can be
        // followed into g.
        ValueAnalyser values = new ValueAnalyser(CODE.getFunctions(), ExecutionPathsBuilder.getDefault());
        IASTCompoundStatement body = (IASTCompoundStatement) CODE.getFunctions().get("f").getBody();
        IASTSimpleDeclaration decl = (IASTSimpleDeclaration) ((IASTDeclarationStatement) body.getStatements()[0]).getDeclaration();
        // v starts as 3 and may become 5; the parenthesized (5) is expected back as the bare
        // literal.
        assertEquals(new HashSet<>(Arrays.asList("3", "5")), texts(values.getAllValues(decl.getDeclarators()[0].getName(), body)));
        // f returns what g returns
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), texts(values.getAllReturnedValues("f")));
        // a call that cannot be expanded stays beside an expanded one; a bitwise update counts
        IASTCompoundStatement mBody = (IASTCompoundStatement) CODE.getFunctions().get("m").getBody();
        IASTSimpleDeclaration x = (IASTSimpleDeclaration) ((IASTDeclarationStatement) mBody.getStatements()[0]).getDeclaration();
        // undefined has only a prototype, so its call stays as it is, while three() is replaced by
        // the 3 it returns.
        assertEquals(new HashSet<>(Arrays.asList("undefined()", "3", "x |= 8")), texts(values.getAllValues(x.getDeclarators()[0].getName(), mBody)));
    }

    @Test
    public void evaluatesConstantExpressions() {
        // The third top-level declaration is the line that declares k, u, q and z.
        IASTSimpleDeclaration decl = (IASTSimpleDeclaration) CODE.getUnit().getDeclarations()[2];
        // 0x1F is 31 and 017 is 15, so 31 - 15 + 3 * 2 = 22, and << binds looser than + and -,
        // which gives 22 << 1 = 44.
        assertEquals(new BigDecimal(44), ValueAnalyser.eval(decl.getDeclarators()[0].getInitializer().getChildren()[0]));
        // a variable is no constant
        assertNull(ValueAnalyser.eval(decl.getDeclarators()[1].getInitializer().getChildren()[0]));
        // a quotient that does not end in decimals, and no quotient at all
        assertTrue(ValueAnalyser.eval(decl.getDeclarators()[2].getInitializer().getChildren()[0]).toString().startsWith("0.3333"));
        // z = 1 / 0 evaluates to null rather than throwing.
        assertNull(ValueAnalyser.eval(decl.getDeclarators()[3].getInitializer().getChildren()[0]));
    }
}
