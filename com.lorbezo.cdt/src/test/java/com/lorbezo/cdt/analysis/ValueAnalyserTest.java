package com.lorbezo.cdt.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
            + "int k = 0x1F - 017 + 3 * 2 << 1, u = 1 + k;");

    static Set<String> texts(Collection<IASTNode> nodes) {
        Set<String> texts = new HashSet<>();
        for (IASTNode node : nodes) texts.add(node.getRawSignature());
        return texts;
    }

    @Test
    public void findsAssignedAndReturnedValues() {
        ValueAnalyser values = new ValueAnalyser(CODE.getFunctions(), ExecutionPathsBuilder.getDefault());
        IASTCompoundStatement body = (IASTCompoundStatement) CODE.getFunctions().get("f").getBody();
        IASTSimpleDeclaration decl = (IASTSimpleDeclaration) ((IASTDeclarationStatement) body.getStatements()[0]).getDeclaration();
        assertEquals(new HashSet<>(Arrays.asList("3", "5")), texts(values.getAllValues(decl.getDeclarators()[0].getName(), body)));
        // f returns what g returns
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), texts(values.getAllReturnedValues("f")));
    }

    @Test
    public void evaluatesConstantExpressions() {
        IASTSimpleDeclaration decl = (IASTSimpleDeclaration) CODE.getUnit().getDeclarations()[2];
        assertEquals(new BigDecimal(44), ValueAnalyser.eval(decl.getDeclarators()[0].getInitializer().getChildren()[0]));
        // a variable is no constant
        assertNull(ValueAnalyser.eval(decl.getDeclarators()[1].getInitializer().getChildren()[0]));
    }
}
