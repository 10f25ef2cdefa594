/*
 * Routes a C expression node to a handler chosen by its runtime interface, testing the interfaces
 * in a fixed order and casting so that the matching code overload is picked at compile time.
 * Subclasses override only the code overloads they need. Every overload not overridden forwards to
 * defaultCode, which returns null here, so any expression kind a subclass leaves alone yields
 * null. The class has no fields, so one instance can be reused for any number of calls.
 */
package com.lorbezo.cdt.util;

import org.eclipse.cdt.core.dom.ast.IASTArraySubscriptExpression;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTCastExpression;
import org.eclipse.cdt.core.dom.ast.IASTConditionalExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpressionList;
import org.eclipse.cdt.core.dom.ast.IASTFieldReference;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTProblemExpression;
import org.eclipse.cdt.core.dom.ast.IASTTypeIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;

/**
 * @param <E> return type
 */
public class IASTExpressionDispatcher<E> {

    /**
     * The first instanceof test that matches wins and later tests are skipped, so a node class
     * implementing two of these interfaces goes to the earlier branch. A null expr matches no test
     * and falls through to defaultCode(null).
     */
    public E dispatch(IASTExpression expr) {
        if (expr instanceof IASTArraySubscriptExpression)
            return code((IASTArraySubscriptExpression) expr);
        if (expr instanceof IASTBinaryExpression)
            return code((IASTBinaryExpression) expr);
        if (expr instanceof IASTCastExpression)
            return code((IASTCastExpression) expr);
        if (expr instanceof IASTConditionalExpression)
            return code((IASTConditionalExpression) expr);
        if (expr instanceof IASTExpressionList)
            return code((IASTExpressionList) expr);
        if (expr instanceof IASTFieldReference)
            return code((IASTFieldReference) expr);
        if (expr instanceof IASTFunctionCallExpression)
            return code((IASTFunctionCallExpression) expr);
        if (expr instanceof IASTIdExpression)
            return code((IASTIdExpression) expr);
        if (expr instanceof IASTLiteralExpression)
            return code((IASTLiteralExpression) expr);
        if (expr instanceof IASTProblemExpression)
            return code((IASTProblemExpression) expr);
        if (expr instanceof IASTTypeIdExpression)
            return code((IASTTypeIdExpression) expr);
        if (expr instanceof IASTUnaryExpression)
            return code((IASTUnaryExpression) expr);
        // Expression kinds outside the twelve tested interfaces land here, so overriding
        // defaultCode also sets their result.
        return defaultCode(expr);
    }

    /**
     * Shared fallback for both untested kinds and handlers that are not overridden. The argument
     * keeps only its IASTExpression type, so an override that needs the concrete kind must test
     * for it itself.
     */
    protected E defaultCode(IASTExpression expr) {
        return null;
    }

    protected E code(IASTUnaryExpression expr) {
        return defaultCode(expr);
    }

    protected E code(IASTTypeIdExpression expr) {
        return defaultCode(expr);
    }

    protected E code(IASTProblemExpression expr) {
        return defaultCode(expr);
    }

    protected E code(IASTLiteralExpression expr) {
        return defaultCode(expr);
    }

    protected E code(IASTIdExpression expr) {
        return defaultCode(expr);
    }

    protected E code(IASTFunctionCallExpression expr) {
        return defaultCode(expr);
    }

    protected E code(IASTFieldReference expr) {
        return defaultCode(expr);
    }

    protected E code(IASTExpressionList expr) {
        return defaultCode(expr);
    }

    protected E code(IASTConditionalExpression expr) {
        return defaultCode(expr);
    }

    protected E code(IASTCastExpression expr) {
        return defaultCode(expr);
    }

    protected E code(IASTBinaryExpression expr) {
        return defaultCode(expr);
    }

    protected E code(IASTArraySubscriptExpression expr) {
        return defaultCode(expr);
    }
}
