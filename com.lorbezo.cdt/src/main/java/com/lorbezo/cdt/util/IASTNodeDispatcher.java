/*
 * Maps any CDT AST node to a protected code overload picked by the node's runtime interface:
 * statements, expressions, declaration parts, preprocessor directives, names, comments and
 * problems. dispatch is the single entry point, and each handler forwards to defaultCode unless a
 * subclass overrides it, so with nothing overridden every recognised node yields null. No code
 * overload accepts a plain IASTNode, so handlers that want to visit child nodes must pass them
 * back through dispatch. The class declares no fields, so any state between calls belongs to the
 * subclass.
 */
package com.lorbezo.cdt.util;

import org.eclipse.cdt.core.dom.ast.IASTArraySubscriptExpression;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTBreakStatement;
import org.eclipse.cdt.core.dom.ast.IASTCaseStatement;
import org.eclipse.cdt.core.dom.ast.IASTCastExpression;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTConditionalExpression;
import org.eclipse.cdt.core.dom.ast.IASTContinueStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarationStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTDefaultStatement;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTElaboratedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTExpressionList;
import org.eclipse.cdt.core.dom.ast.IASTExpressionStatement;
import org.eclipse.cdt.core.dom.ast.IASTFieldDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFieldReference;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTGotoStatement;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTLabelStatement;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTNullStatement;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorFunctionStyleMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorStatement;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorUndefStatement;
import org.eclipse.cdt.core.dom.ast.IASTProblem;
import org.eclipse.cdt.core.dom.ast.IASTProblemDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTProblemExpression;
import org.eclipse.cdt.core.dom.ast.IASTProblemStatement;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStandardFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IASTTypeId;
import org.eclipse.cdt.core.dom.ast.IASTTypeIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.eclipse.cdt.core.dom.ast.c.ICASTSimpleDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.c.ICASTTypedefNameSpecifier;
import org.eclipse.cdt.core.dom.ast.gnu.c.ICASTKnRFunctionDeclarator;

/**
 * Dispatch an instance of IASTNode towards an
 * actual class method, implementing a pattern of
 * visiting.
 */
public class IASTNodeDispatcher<E> {
    /**
     * Tests run top to bottom and the first match returns. Order therefore decides the handler
     * whenever a node class implements two tested interfaces, or one tested interface extends
     * another. Statements are tried first, then expressions, then declarations and directives. A
     * new type must be tested above any supertype it has in this chain.
     */
    public E dispatch(IASTNode node) {
        if (node instanceof IASTBreakStatement)
            return code((IASTBreakStatement) node);
        if (node instanceof IASTCaseStatement)
            return code((IASTCaseStatement) node);
        if (node instanceof IASTCompoundStatement)
            return code((IASTCompoundStatement) node);
        if (node instanceof IASTContinueStatement)
            return code((IASTContinueStatement) node);
        if (node instanceof IASTDeclarationStatement)
            return code((IASTDeclarationStatement) node);
        if (node instanceof IASTDefaultStatement)
            return code((IASTDefaultStatement) node);
        if (node instanceof IASTDoStatement)
            return code((IASTDoStatement) node);
        if (node instanceof IASTExpressionStatement)
            return code((IASTExpressionStatement) node);
        if (node instanceof IASTForStatement)
            return code((IASTForStatement) node);
        if (node instanceof IASTGotoStatement)
            return code((IASTGotoStatement) node);
        if (node instanceof IASTIfStatement)
            return code((IASTIfStatement) node);
        if (node instanceof IASTLabelStatement)
            return code((IASTLabelStatement) node);
        if (node instanceof IASTNullStatement)
            return code((IASTNullStatement) node);
        if (node instanceof IASTProblemStatement)
            return code((IASTProblemStatement) node);
        if (node instanceof IASTReturnStatement)
            return code((IASTReturnStatement) node);
        if (node instanceof IASTSwitchStatement)
            return code((IASTSwitchStatement) node);
        if (node instanceof IASTWhileStatement)
            return code((IASTWhileStatement) node);
        if (node instanceof IASTNullStatement)
            return code((IASTNullStatement) node);

        // These are the same twelve expression interfaces, in the same order, that
        // IASTExpressionDispatcher tests. A node reaches them only after failing every statement
        // test.
        if (node instanceof IASTArraySubscriptExpression)
            return code((IASTArraySubscriptExpression) node);
        if (node instanceof IASTBinaryExpression)
            return code((IASTBinaryExpression) node);
        if (node instanceof IASTCastExpression)
            return code((IASTCastExpression) node);
        if (node instanceof IASTConditionalExpression)
            return code((IASTConditionalExpression) node);
        if (node instanceof IASTExpressionList)
            return code((IASTExpressionList) node);
        if (node instanceof IASTFieldReference)
            return code((IASTFieldReference) node);
        if (node instanceof IASTFunctionCallExpression)
            return code((IASTFunctionCallExpression) node);
        if (node instanceof IASTIdExpression)
            return code((IASTIdExpression) node);
        if (node instanceof IASTLiteralExpression)
            return code((IASTLiteralExpression) node);
        if (node instanceof IASTProblemExpression)
            return code((IASTProblemExpression) node);
        if (node instanceof IASTTypeIdExpression)
            return code((IASTTypeIdExpression) node);
        if (node instanceof IASTUnaryExpression)
            return code((IASTUnaryExpression) node);

        // A function definition arrives as a single node. Its declarator, body and specifier are
        // visited only if its handler calls dispatch on them.
        if (node instanceof IASTFunctionDefinition)
            return code((IASTFunctionDefinition) node);
        if (node instanceof IASTCompositeTypeSpecifier)
            return code((IASTCompositeTypeSpecifier) node);
        if (node instanceof IASTEnumerationSpecifier)
            return code((IASTEnumerationSpecifier) node);

        if (node instanceof IASTTranslationUnit)
            return code((IASTTranslationUnit) node);
        // The function-style macro definition extends the plain macro definition tested further
        // down, so it must come first. Swapping the two would send function-style macros to the
        // plain handler.
        if (node instanceof IASTPreprocessorFunctionStyleMacroDefinition)
            return code((IASTPreprocessorFunctionStyleMacroDefinition) node);
        // Only the C-specific forms of the typedef-name and simple declaration specifiers are
        // tested. A specifier implementing just the generic interfaces, and no other tested one,
        // reaches the error print at the end.
        if (node instanceof ICASTTypedefNameSpecifier)
            return code((ICASTTypedefNameSpecifier) node);
        if (node instanceof ICASTSimpleDeclSpecifier)
            return code((ICASTSimpleDeclSpecifier) node);

        if (node instanceof IASTComment)
            return code((IASTComment) node);
        if (node instanceof IASTElaboratedTypeSpecifier)
            return code((IASTElaboratedTypeSpecifier) node);
        // The field declarator and the two function declarator forms all extend IASTDeclarator, so
        // they are tested ahead of the generic declarator branch below. That way each reaches its
        // own handler rather than the generic one.
        if (node instanceof IASTFieldDeclarator)
            return code((IASTFieldDeclarator) node);
        if (node instanceof IASTPreprocessorMacroDefinition)
            return code((IASTPreprocessorMacroDefinition) node);
        if (node instanceof ICASTKnRFunctionDeclarator)
            return code((ICASTKnRFunctionDeclarator) node);
        if (node instanceof IASTStandardFunctionDeclarator)
            return code((IASTStandardFunctionDeclarator) node);
        // A declaration such as int a = 1, *b; arrives as one node. Its specifier, its two
        // declarators and the equals initializer of a are separate nodes, and each reaches its own
        // branch only when dispatched on its own.
        if (node instanceof IASTSimpleDeclaration)
            return code((IASTSimpleDeclaration) node);
        if (node instanceof IASTEqualsInitializer)
            return code((IASTEqualsInitializer) node);
        // Catch-all for declarators not matched by the more specific tests above, for example the
        // declarator of a plain int x.
        if (node instanceof IASTDeclarator)
            return code((IASTDeclarator) node);

        // The undef directive extends the general preprocessor statement, so it is tested before
        // it. The general branch then collects every directive not matched earlier, such as
        // includes.
        if (node instanceof IASTPreprocessorUndefStatement)
            return code((IASTPreprocessorUndefStatement) node);
        if (node instanceof IASTPreprocessorStatement)
            return code((IASTPreprocessorStatement) node);

        // Names, type ids, parameter declarations and enumerators sit inside larger nodes. They
        // arrive here only when a handler or caller passes them to dispatch directly.
        if (node instanceof IASTName)
            return code((IASTName) node);
        if (node instanceof IASTTypeId)
            return code((IASTTypeId) node);
        if (node instanceof IASTParameterDeclaration)
            return code((IASTParameterDeclaration) node);

        if (node instanceof IASTEnumerationSpecifier.IASTEnumerator)
            return code((IASTEnumerationSpecifier.IASTEnumerator) node);

        // Problem statements and expressions already have branches above. Problem declarations
        // come here, and a bare IASTProblem is tested last.
        if (node instanceof IASTProblemDeclaration)
            return code((IASTProblemDeclaration) node);

        if (node instanceof IASTProblem)
            return code((IASTProblem) node);

        // A node matching no test is reported by class name on standard error and yields null.
        // defaultCode is not called on this path, so overriding it has no effect on such nodes. A
        // null node also matches no test and reaches this line, where node.getClass() throws
        // NullPointerException.
        System.err.println("error node class: " + node.getClass());
        return null;
    }

    /**
     * Each handler below only forwards to defaultCode. A subclass overrides one to give that node
     * kind its own result, and dispatch reaches the override only through the cast to exactly this
     * parameter type.
     */
    protected E code(IASTParameterDeclaration node) {
        return defaultCode(node);
    }

    protected E code(IASTEnumerationSpecifier.IASTEnumerator node) {
        return defaultCode(node);
    }

    protected E code(IASTProblemDeclaration node) {
        return defaultCode(node);
    }

    protected E code(IASTProblem node) {
        return defaultCode(node);
    }

    protected E code(IASTTypeId node) {
        return defaultCode(node);
    }

    protected E code(IASTPreprocessorUndefStatement node) {
        return defaultCode(node);
    }

    protected E code(IASTName node) {
        return defaultCode(node);
    }

    protected E code(IASTDeclarator node) {
        return defaultCode(node);
    }

    protected E code(IASTEqualsInitializer node) {
        return defaultCode(node);
    }

    protected E code(IASTSimpleDeclaration node) {
        return defaultCode(node);
    }

    protected E code(IASTStandardFunctionDeclarator node) {
        return defaultCode(node);
    }

    protected E code(ICASTKnRFunctionDeclarator node) {
        return defaultCode(node);
    }

    protected E code(IASTPreprocessorMacroDefinition node) {
        return defaultCode(node);
    }

    protected E code(IASTFieldDeclarator node) {
        return defaultCode(node);
    }

    protected E code(IASTElaboratedTypeSpecifier node) {
        return defaultCode(node);
    }

    protected E code(IASTComment node) {
        return defaultCode(node);
    }

    protected E code(IASTPreprocessorStatement node) {
        return defaultCode(node);
    }

    protected E code(ICASTSimpleDeclSpecifier node) {
        return defaultCode(node);
    }

    protected E code(ICASTTypedefNameSpecifier node) {
        return defaultCode(node);
    }

    protected E code(IASTPreprocessorFunctionStyleMacroDefinition node) {
        return defaultCode(node);
    }

    /**
     * Java picks among these overloads at compile time. A subclass that calls code(x) with x
     * statically typed as one of these interfaces therefore skips the instanceof chain entirely.
     */
    protected E code(IASTTranslationUnit node) {
        return defaultCode(node);
    }


    protected E code(IASTEnumerationSpecifier node) {
        return defaultCode(node);
    }

    protected E code(IASTCompositeTypeSpecifier node) {
        return defaultCode(node);
    }

    protected E code(IASTFunctionDefinition node) {
        return defaultCode(node);
    }

    /**
     * The value returned here becomes the result of dispatch for every recognised kind a subclass
     * does not override. The parameter is typed IASTNode, so an override sees statements,
     * expressions and declarations alike.
     */
    protected E defaultCode(IASTNode stm) {
        return null;
    }

    /**
     * These statement and expression handlers have the same signatures as those in
     * IASTStatementDispatcher and IASTExpressionDispatcher. The classes are separate, though, so
     * an override in one does not reach the others.
     */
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
     * For a block { x = 1; return x; } the compound statement arrives once. Its two inner
     * statements are visited only if an override dispatches each of them.
     */
    protected E code(IASTCompoundStatement stm) {
        return defaultCode(stm);
    }

    protected E code(IASTCaseStatement stm) {
        return defaultCode(stm);
    }

    protected E code(IASTBreakStatement stm) {
        return defaultCode(stm);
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

    /**
     * For a[i] the node passed here is the whole subscript expression. The array operand a and the
     * index i are visited only if an override dispatches them.
     */
    protected E code(IASTArraySubscriptExpression expr) {
        return defaultCode(expr);
    }
}
