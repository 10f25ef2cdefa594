/*
 * Routes a C statement node to a code overload chosen by its runtime interface, so a subclass can
 * give each statement kind its own result of type E without writing the instanceof chain. Every
 * handler not overridden forwards to defaultCode, which returns null in this class. A matched
 * statement therefore yields null until a subclass overrides either its handler or defaultCode.
 * The class keeps no fields.
 */
package com.lorbezo.cdt.util;

import org.eclipse.cdt.core.dom.ast.IASTBreakStatement;
import org.eclipse.cdt.core.dom.ast.IASTCaseStatement;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTContinueStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarationStatement;
import org.eclipse.cdt.core.dom.ast.IASTDefaultStatement;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTExpressionStatement;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTGotoStatement;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTLabelStatement;
import org.eclipse.cdt.core.dom.ast.IASTNullStatement;
import org.eclipse.cdt.core.dom.ast.IASTProblemStatement;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;

public class IASTStatementDispatcher<E> {
    /**
     * Seventeen distinct statement interfaces are tested and the first match returns, so order
     * matters only for a class implementing more than one of them. A null stm matches no test and
     * yields null.
     */
    public E dispatch(IASTStatement stm) {
        if (stm instanceof IASTBreakStatement)
            return code((IASTBreakStatement) stm);
        if (stm instanceof IASTCaseStatement)
            return code((IASTCaseStatement) stm);
        if (stm instanceof IASTCompoundStatement)
            return code((IASTCompoundStatement) stm);
        if (stm instanceof IASTContinueStatement)
            return code((IASTContinueStatement) stm);
        if (stm instanceof IASTDeclarationStatement)
            return code((IASTDeclarationStatement) stm);
        if (stm instanceof IASTDefaultStatement)
            return code((IASTDefaultStatement) stm);
        if (stm instanceof IASTDoStatement)
            return code((IASTDoStatement) stm);
        if (stm instanceof IASTExpressionStatement)
            return code((IASTExpressionStatement) stm);
        if (stm instanceof IASTForStatement)
            return code((IASTForStatement) stm);
        if (stm instanceof IASTGotoStatement)
            return code((IASTGotoStatement) stm);
        if (stm instanceof IASTIfStatement)
            return code((IASTIfStatement) stm);
        if (stm instanceof IASTLabelStatement)
            return code((IASTLabelStatement) stm);
        if (stm instanceof IASTNullStatement)
            return code((IASTNullStatement) stm);
        if (stm instanceof IASTProblemStatement)
            return code((IASTProblemStatement) stm);
        if (stm instanceof IASTReturnStatement)
            return code((IASTReturnStatement) stm);
        if (stm instanceof IASTSwitchStatement)
            return code((IASTSwitchStatement) stm);
        if (stm instanceof IASTWhileStatement)
            return code((IASTWhileStatement) stm);
        if (stm instanceof IASTNullStatement)
            return code((IASTNullStatement) stm);

        // A statement of any other kind returns null straight from here without going through
        // defaultCode. Overriding defaultCode therefore affects only the seventeen tested kinds.
        return null;
    }

    /**
     * This fallback is reached from every handler that is not overridden. It sees the statement
     * only as an IASTStatement.
     */
    protected E defaultCode(IASTStatement stm) {
        return null;
    }

    protected E code(IASTWhileStatement stm) {
        return defaultCode(stm);
    }

    protected E code(IASTSwitchStatement stm) {
        return defaultCode(stm);
    }

    protected E code(IASTReturnStatement stm) {
        return defaultCode(stm);
    }

    protected E code(IASTProblemStatement stm) {
        return defaultCode(stm);
    }

    protected E code(IASTNullStatement stm) {
        return defaultCode(stm);
    }

    protected E code(IASTLabelStatement stm) {
        return defaultCode(stm);
    }

    protected E code(IASTIfStatement stm) {
        return defaultCode(stm);
    }

    protected E code(IASTGotoStatement stm) {
        return defaultCode(stm);
    }

    protected E code(IASTForStatement stm) {
        return defaultCode(stm);
    }

    protected E code(IASTExpressionStatement stm) {
        return defaultCode(stm);
    }

    protected E code(IASTDoStatement stm) {
        return defaultCode(stm);
    }

    protected E code(IASTDefaultStatement stm) {
        return defaultCode(stm);
    }

    protected E code(IASTDeclarationStatement stm) {
        return defaultCode(stm);
    }

    protected E code(IASTContinueStatement stm) {
        return defaultCode(stm);
    }

    /**
     * A compound statement is passed as one node. The statements in its body are visited only when
     * an override dispatches them, which leaves the subclass in control of traversal order.
     */
    protected E code(IASTCompoundStatement stm) {
        return defaultCode(stm);
    }

    protected E code(IASTCaseStatement stm) {
        return defaultCode(stm);
    }

    /**
     * Handlers receive only the node itself. An override that needs context, such as the enclosing
     * loop or switch, must keep it in subclass fields or walk up through getParent.
     */
    protected E code(IASTBreakStatement stm) {
        return defaultCode(stm);
    }
}
