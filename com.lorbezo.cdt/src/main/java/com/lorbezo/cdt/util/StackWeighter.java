/*
 * Gives each node an Integer weight. A declaration statement weighs the size TypeSizer computes
 * for its declaration, and every node routed to defaultCode weighs 0.
 */
package com.lorbezo.cdt.util;

import com.lorbezo.cdt.analysis.ExecutionPath;
import com.lorbezo.cdt.analysis.TypeSizer;

import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarationStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;

public class StackWeighter extends ExecutionPath.Weighter {

    /**
     * One TypeSizer is created per weigher and reused for every declaration it sizes.
     */
    protected TypeSizer sz = new TypeSizer();
    
    @Override
    protected Integer defaultCode(IASTNode expr) {
        return 0;
    }
    
    @Override
    protected Integer code(IASTDeclarationStatement stm) {
        IASTDeclaration declaration = stm.getDeclaration();
        return sz.sizeof(declaration);
    }

    
}
