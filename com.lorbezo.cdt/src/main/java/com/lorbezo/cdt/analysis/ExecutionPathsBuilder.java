/*
 * Turns a function body into the set of execution paths through it by recursive descent over CDT
 * statements and expressions. forFunction starts at the body; forStatement and forExpression hand
 * each node to one of two dispatchers, and their overrides call back into these entry points for
 * child nodes. Pieces that run in sequence are joined with and, and alternatives that control flow
 * allows are joined with or. Loops are modelled as zero or one pass, with an extra early-exit path
 * when the body contains a statement of a type listed in LOOP_BREAKERS. Calls and initializer
 * clauses share the interpret and forInitializeClause helpers.
 */
package com.lorbezo.cdt.analysis;

import com.lorbezo.cdt.util.IASTExpressionDispatcher;
import com.lorbezo.cdt.util.IASTStatementDispatcher;

import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTArraySubscriptExpression;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTBreakStatement;
import org.eclipse.cdt.core.dom.ast.IASTCaseStatement;
import org.eclipse.cdt.core.dom.ast.IASTCastExpression;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTConditionalExpression;
import org.eclipse.cdt.core.dom.ast.IASTContinueStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarationStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTDefaultStatement;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpressionList;
import org.eclipse.cdt.core.dom.ast.IASTExpressionStatement;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTGotoStatement;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTInitializer;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTInitializerList;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTNullStatement;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;

/**
 * Produces a sequence of execution traces from function definition
 * 
 * 
 */
public class ExecutionPathsBuilder {

	/**
	 * Shared builder returned by getDefault; it holds no per-run state, only the dispatchers and
	 * the LOOP_BREAKERS list.
	 */
	static ExecutionPathsBuilder instance = new ExecutionPathsBuilder();

	public static ExecutionPathsBuilder getDefault() {
		return instance;
	}

	/**
	 * Statement types that can leave a loop body before the iteration expression or condition
	 * runs, used by the for and do handlers.
	 */
	protected List<Class<? extends IASTStatement>> LOOP_BREAKERS = Arrays
			.asList(IASTBreakStatement.class,
					IASTGotoStatement.class, IASTReturnStatement.class);

	protected IASTExpressionDispatcher<ExecutionPaths> EXPRESSION_DISPATCHER = new IASTExpressionDispatcher<ExecutionPaths>() {
		@Override
		protected ExecutionPaths code(IASTExpressionList expr) {
			// Expressions in a comma list are chained left to right.
			ExecutionPaths ep = new ExecutionPaths();
			for (IASTExpression stm : expr.getExpressions()) {
				ExecutionPaths next = forExpression(stm);
				ep = ep.and(next);
			}
			return ep;
		}

		@Override
		protected ExecutionPaths defaultCode(IASTExpression expr) {
			return singleton(expr);
		}

		@Override
		protected ExecutionPaths code(IASTCastExpression expr) {
			// Only the operand is traced; the cast node itself adds no entry.
			return forExpression(expr.getOperand());
		}

		@Override
		protected ExecutionPaths code(IASTArraySubscriptExpression exp) {
			// The subscript is traced before the array expression, and the subscript node itself
			// comes last.
			return forExpression(exp.getSubscriptExpression())
					.and(forExpression(exp.getArrayExpression()))
					.and(defaultCode(exp));
		}

		@Override
		protected ExecutionPaths code(IASTBinaryExpression expr) {
			ExecutionPaths op1 = forExpression(expr.getOperand1());
			ExecutionPaths op2 = forExpression(expr.getOperand2());

			switch (expr.getOperator()) {
			case IASTBinaryExpression.op_logicalAnd:
			case IASTBinaryExpression.op_logicalOr:
				// For && and || the second operand may not run: one alternative is the first
				// operand alone, the other is first operand, second operand, then the operator
				// node.
				return op1.or(op1.and(op2).and(defaultCode(expr)));
			}

			return op1.and(op2).and(defaultCode(expr));
		}

		@Override
		protected ExecutionPaths code(IASTConditionalExpression expr) {
			ExecutionPaths test = forExpression(expr
					.getLogicalConditionExpression());
			ExecutionPaths then = forExpression(expr
					.getPositiveResultExpression());
			ExecutionPaths els_ = forExpression(expr
					.getNegativeResultExpression());
			// The condition is followed by either branch; the conditional node itself is not
			// added.
			return test.and(then.or(els_));
		}

		@Override
		protected ExecutionPaths code(IASTUnaryExpression expr) {
			return forExpression(expr.getOperand()).and(defaultCode(expr));
		}

		@Override
		protected ExecutionPaths code(IASTFunctionCallExpression expr) {
			return interpret(expr);
		}
	};

	protected IASTStatementDispatcher<ExecutionPaths> STATEMENT_DISPATCHER = new IASTStatementDispatcher<ExecutionPaths>() {
		// Statements with no override become a single path holding just that statement.
		@Override
		protected ExecutionPaths defaultCode(IASTStatement stm) {
			return singleton(stm);
		}

		@Override
		protected ExecutionPaths code(IASTExpressionStatement stm) {
			// Only the expression is traced; the statement wrapper adds no node.
			return forExpression(stm.getExpression());
		}

		@Override
		protected ExecutionPaths code(IASTNullStatement stm) {
			return new ExecutionPaths();
		}

		@Override
		protected ExecutionPaths code(IASTCompoundStatement stm) {
			ExecutionPaths xps = new ExecutionPaths();
			// Statements are chained in order, and the walk stops after a return, continue, break
			// or goto, since later statements in the block cannot follow on that path.
			for (IASTStatement t : stm.getStatements()) {
				xps = xps.and(forStatement(t));
				if (t instanceof IASTReturnStatement
						|| t instanceof IASTContinueStatement
						|| t instanceof IASTBreakStatement
						|| t instanceof IASTGotoStatement)
					break;
			}
			return xps;
		}

		@Override
		protected ExecutionPaths code(IASTIfStatement stm) {
			IASTExpression test = stm.getConditionExpression();
			IASTStatement then = stm.getThenClause();
			// With an else, the condition is always followed by one of the two branches.
			if (stm.getElseClause() != null) {
				ExecutionPaths els = forStatement(stm.getElseClause());
				return forExpression(test).and(
						forStatement(then).or(els));
			}
			ExecutionPaths cond = forExpression(test);
			// Without an else, one alternative skips the then-branch entirely.
			return cond.or(cond.and(forStatement(then)));
		}

		@Override
		protected ExecutionPaths code(IASTForStatement stm) {
			return interpret(stm);
		}

		@Override
		protected ExecutionPaths code(IASTWhileStatement stm) {
			return interpret(stm);
		}

		@Override
		protected ExecutionPaths code(IASTDoStatement stm) {
			return interpret(stm);
		}

		@Override
		protected ExecutionPaths code(IASTSwitchStatement stm) {
			ExecutionPaths test = forExpression(stm
					.getControllerExpression());

			// Each case or default label starts its own entry, which takes in the statements after
			// it up to and including the first return, break or goto. Later labels are traced like
			// any other statement, so fall-through is kept. Example: case 1: a; case 2: b; break;
			// gives case1,a,case2,b,break and case2,b,break.
			if (stm.getBody() instanceof IASTCompoundStatement) {
				ExecutionPaths body = new ExecutionPaths();
				IASTStatement[] statements = ((IASTCompoundStatement) stm
						.getBody()).getStatements();

				boolean default_found = false;

				for (int i = 0; i < statements.length; ++i) {
					IASTStatement caseStatement = statements[i];

					if (caseStatement instanceof IASTCaseStatement
							|| caseStatement instanceof IASTDefaultStatement) {
						default_found |= caseStatement instanceof IASTDefaultStatement;

						ExecutionPaths entry = defaultCode(caseStatement);

						for (int j = i + 1; j < statements.length; ++j) {
							IASTStatement statement = statements[j];
							ExecutionPaths st = forStatement(statement);
							entry = entry.and(st);
							if (statement instanceof IASTReturnStatement
									|| statement instanceof IASTBreakStatement
									|| statement instanceof IASTGotoStatement)
								break;
						}

						body = body.or(entry);
					}
				}

				// With no default label, the controller may match nothing, so the controller alone
				// stays as an alternative.
				if (default_found)
					return test.and(body);
				else
					return test.or(test.and(body));
			}

			// A body that is not a block is simply chained after the controller.
			return test.and(forStatement(stm.getBody()));
		}

		@Override
		protected ExecutionPaths code(IASTReturnStatement stm) {
			// The returned value is traced before the return node itself.
			if (stm.getReturnValue() != null) {
				return forExpression(stm.getReturnValue()).and(
						defaultCode(stm));
			}

			return defaultCode(stm);
		}

		@Override
		protected ExecutionPaths code(IASTDeclarationStatement stm) {
			// The declaration statement node comes first; each declarator with an = initializer
			// adds the initializer's trail, then a path holding the declarator's name and the
			// declarator. Declarators without one add nothing.
			ExecutionPaths xp = defaultCode(stm);
			if (stm.getDeclaration() instanceof IASTSimpleDeclaration) {
				IASTSimpleDeclaration simpleDeclaration = (IASTSimpleDeclaration) stm
						.getDeclaration();
				for (IASTDeclarator declarator : simpleDeclaration
						.getDeclarators()) {
					IASTInitializer init = declarator.getInitializer();
					if (init instanceof IASTEqualsInitializer) {
						IASTEqualsInitializer init_exp = (IASTEqualsInitializer) init;
						xp = xp.and(
								forInitializeClause(init_exp
										.getInitializerClause()))
								.and(new ExecutionPaths(new ExecutionPath(
										declarator.getName(), declarator)));
					}
				}
				return xp;
			}
			return xp;
		}
	};
	
	/**
	 * Expressions go to the expression dispatcher, brace lists are chained element by element
	 * recursively, and any other clause becomes a single node.
	 */
	protected ExecutionPaths forInitializeClause(IASTInitializerClause initializerClause) {
		if (initializerClause instanceof IASTExpression)
			return forExpression((IASTExpression) initializerClause);
		
		if (initializerClause instanceof IASTInitializerList) {
			IASTInitializerList list = (IASTInitializerList)initializerClause;
			ExecutionPaths xp = new ExecutionPaths();
			for (IASTInitializerClause init : list.getClauses()) {
				xp = xp.and(forInitializeClause(init));
			}
			return xp;
		}
		
		return singleton(initializerClause);
	}

	public ExecutionPaths forFunction(IASTFunctionDefinition fcn) {
		return forStatement(fcn.getBody());
	}

	public ExecutionPaths forExpression(IASTExpression expr) {
		return EXPRESSION_DISPATCHER.dispatch(expr);
	}

	public ExecutionPaths forStatement(IASTStatement stm) {
		return STATEMENT_DISPATCHER.dispatch(stm);
	}

	protected ExecutionPaths singleton(IASTNode nd) {
		// A null node gives one empty path rather than no paths.
		ExecutionPath ep = new ExecutionPath(1);
		if (nd != null)
			ep.add(nd);
		return new ExecutionPaths(ep);
	}

	/**
	 * Arguments are traced left to right, then the function-name expression, then the call node
	 * itself.
	 */
	protected ExecutionPaths interpret(IASTFunctionCallExpression expr) {
		ExecutionPaths xp = new ExecutionPaths();

		if (expr.getArguments().length > 0) {
			for (IASTInitializerClause cl : expr.getArguments()) {
				xp = xp.and(forInitializeClause(cl));
			}
		}

		return xp.and(forExpression(expr.getFunctionNameExpression())).and(
				singleton(expr));
	}

	protected ExecutionPaths interpret(IASTForStatement stm) {
		ExecutionPaths init = forStatement(stm.getInitializerStatement());
		ExecutionPaths test = forExpression(stm.getConditionExpression());
		ExecutionPaths iter = forExpression(stm.getIterationExpression());
		ExecutionPaths body = forStatement(stm.getBody());

		// Models zero or one pass: init and test alone, or a full pass through body and iteration.
		// A breaker in the body adds a path that stops after the body, skipping iter.
		if (body.containsStatement(LOOP_BREAKERS))
			return init.and(test).or(init.and(test).and(body))
					.or(init.and(test).and(body).and(iter));

		return init.and(test).or(init.and(test).and(body).and(iter));
	}

	protected ExecutionPaths interpret(IASTWhileStatement stm) {
		ExecutionPaths test = forExpression(stm.getCondition());
		ExecutionPaths body = forStatement(stm.getBody());
		// The body is skipped entirely when the test fails at the start.
		return test.or(test.and(body));
	}

	protected ExecutionPaths interpret(IASTDoStatement stm) {
		ExecutionPaths test = forExpression(stm.getCondition());
		ExecutionPaths body = forStatement(stm.getBody());

		// The body always runs once; a breaker adds the path that leaves before the test.
		if (body.containsStatement(LOOP_BREAKERS))
			return body.or(body.and(test));

		return body.and(test);
	}
}
