/*
 * Exercises CTransformer on one small C function, CODE. A subclass's rewrite(node) is called for
 * nodes of the tree given to transform; it either returns replacement text or NO_CHANGE, and it
 * may queue text around nodes through wrap(node, before, after). Each test then checks the
 * rewritten source, or the failure, that transform gives for function f, looked up by name in
 * getFunctions().
 */
package com.lorbezo.cdt.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.junit.Test;

public class CTransformerTest {

    /**
     * The then-clause "a = 2;" is a lone statement, not a block, and the first test depends on
     * that for the braces it expects.
     */
    static final String CODE = "int f(int a) {\n  if (a) a = 2;\n  return a;\n}";

    /**
     * Returns 0 and logs in each then-clause.
     */
    static class Logging extends CTransformer {
        Logging() {
            super(CODE);
        }

        @Override
        public String rewrite(IASTNode node) {
            if (node instanceof IASTReturnStatement) return "return 0;";
            // Only text before the then-clause is given. The expected output shows that transform
            // also braces that clause, giving "{log();a = 2;}", so log() stays under the if.
            if (node instanceof IASTIfStatement) wrap(((IASTIfStatement) node).getThenClause(), "log();", null);
            return NO_CHANGE;
        }
    }

    @Test
    public void rewritesAndWraps() {
        CTransformer t = new Logging();
        assertEquals("int f(int a) {\n  if (a) {log();a = 2;}\n  return 0;\n}", t.transform(t.getFunctions().get("f")));
    }

    @Test
    public void wrapsNodesOfOneTextAndBracesOnlyABody() {
        CTransformer t = new CTransformer(CODE) {
            @Override
            public String rewrite(IASTNode node) {
                // The declaration specifier is not a body, so "static " goes in front of it with
                // no braces, as the expected text shows.
                if (node instanceof IASTFunctionDefinition) wrap(((IASTFunctionDefinition) node).getDeclSpecifier(), "static ", null);
                if (node instanceof IASTIdExpression && node.getParent() instanceof IASTReturnStatement) {
                    // the expression and its name span the same text
                    wrap(node, "(", null);
                    // The "(" of the outer node and the ")" of its name meet around their shared
                    // text, giving "return (a);".
                    wrap(((IASTIdExpression) node).getName(), null, ")");
                }
                return NO_CHANGE;
            }
        };
        assertEquals("static int f(int a) {\n  if (a) a = 2;\n  return (a);\n}", t.transform(t.getFunctions().get("f")));
    }

    @Test
    public void refusesAnEditInsideARewrittenNode() {
        CTransformer t = new Logging() {
            @Override
            public String rewrite(IASTNode node) {
                // super.rewrite queues log() before the then-clause. That clause lies inside the
                // if statement, which this rewrite then replaces wholesale, so the test expects
                // transform to throw.
                super.rewrite(node);
                return node instanceof IASTIfStatement ? "if (a) a = 3;" : NO_CHANGE;
            }
        };
        try {
            t.transform(t.getFunctions().get("f"));
            fail();
        } catch (RuntimeException e) {
            // The message goes first so that a failing check shows the actual text.
            assertTrue(e.getMessage(), e.getMessage().startsWith("An insertBefore node"));
        }
    }
}
