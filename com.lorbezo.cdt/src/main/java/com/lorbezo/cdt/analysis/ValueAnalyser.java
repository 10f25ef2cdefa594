/*
 * Finds the expressions a C or C++ variable can hold, or a function can return, by walking the CDT
 * syntax tree, and folds constant expressions into numbers. getAllValues asks scanNameUsage to
 * report every direct and compound assignment to a name inside a scope through an
 * AssignmentAnalyzer callback. If any value found is itself an identifier, it discards that result
 * and walks the builder's execution paths backwards, following chains of identifiers. Calls among
 * the results are then replaced by the callee's returned values, which getAllReturnedValues
 * computes the same way and caches per function name in knownFcn and returnedValues. eval is
 * static and uses none of this state.
 */
package com.lorbezo.cdt.analysis;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTBinaryExpression;
import org.eclipse.cdt.core.dom.ast.IASTCastExpression;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;

public class ValueAnalyser {

	/**
	 * Function definitions by name, where callees are looked up; a name absent here makes
	 * getAllReturnedValues give null, so calls to it stay unexpanded.
	 */
	protected Map<String, IASTFunctionDefinition> name2fcn;
	/**
	 * Supplies execution paths for a statement or function; each path is a list of nodes that this
	 * class reads backwards from its end.
	 */
	protected ExecutionPathsBuilder builder;	

	/**
	 * Callback that scanNameUsage calls for each assignment it finds; returning STOP ends the
	 * whole scan at once, while CONTINUE moves on to the next reference.
	 */
	private interface AssignmentAnalyzer {
		enum Decision {
			CONTINUE, STOP
		}
		
		/**
		 * Handle a direct assignment (:=, {}, int i = ..)
		 */
		Decision handleDirectAssignment(IASTExpression expr);

		/**
		 * Handle a computed assignment (i+=, i++, ..)
		 */
		Decision handleComplexAssignment(IASTExpression expr);
	}

	/**
	 * Holds the names still waiting for a value along one execution path, with two side structures
	 * kept in step: set holds each name's spelling so that a spelling enters only once, and list
	 * holds, at the same index, the identifier expression the name came from, or null for the
	 * starting name.
	 */
	private class NamesCol extends ArrayList<IASTName> {
		private static final long serialVersionUID = 1L;

		private Set<String> set = new HashSet<String>();
		private List<IASTExpression> list = new ArrayList<IASTExpression>();
		
		/**
		 * The starting name enters with a null expression, so getExprs never reports it.
		 */
		public NamesCol(IASTName name) {
			super(1);
			add(name);
		}
		
		@Override
		public boolean add(IASTName e) {
			// A duplicate is detected by spelling only; on a duplicate nothing is stored in any of
			// the three structures and false is returned.
			if (set.add(e.toString())) {
				list.add(null);
				return super.add(e);
			}
			return false;
		}
		
		/**
		 * Records the identifier expression, so that if its name is still unresolved at the start
		 * of the path, the identifier itself is reported as a value.
		 */
		public boolean add(IASTIdExpression e) {
			IASTName n = e.getName();
			if (set.add(n.toString())) {
				list.add(e);
				return super.add(n);
			}
			return false;
		}
		
		@Override
		public IASTName remove(int index) {
			list.remove(index);
			IASTName t = super.remove(index);
			set.remove(t.toString());
			return t;
		}
		
		/**
		 * In this class only the constructor adds a name with a null expression, so removing the
		 * first null from the copy leaves only identifier expressions.
		 */
		public List<IASTExpression> getExprs() {
			ArrayList<IASTExpression> l = new ArrayList<IASTExpression>(list);
			l.remove(null);
			return l;
		}
		
		public Set<String> getSet() {
			return set;
		}
		
	}
	
	/**
	 * Names whose returned values have been requested. A name is added before its body is scanned,
	 * so a recursive call reads the cache entry, which is still null during that scan, instead of
	 * recursing again.
	 */
	protected Set<String> knownFcn = new HashSet<String>();
	/**
	 * Returned values per function name. A function missing from name2fcn gets no entry, so every
	 * later lookup of it also gives null.
	 */
	protected Map<String, Collection<IASTNode>> returnedValues = new HashMap<String, Collection<IASTNode>>();

	public ValueAnalyser(Map<String, IASTFunctionDefinition> name2fcn, ExecutionPathsBuilder builder) {
		this.name2fcn = name2fcn;
		this.builder = builder;
	}

	/**
	 * Example: for x with "x = 3; x += y;" in scope, the result is {3, x += y}. A result that
	 * still holds an identifier is rebuilt from execution paths instead.
	 */
	public Collection<IASTNode> getAllValues(IASTName name, IASTStatement scope) {
		scope.getRawSignature(); //TODO try ast_synchronizer
		final Set<IASTNode> values = new HashSet<IASTNode>();

		// A direct assignment contributes its right side with casts and parentheses stripped; a
		// compound one contributes the whole expression, since the new value depends on the old
		// one.
		scanNameUsage(name, scope, new AssignmentAnalyzer() {
			@Override
			public Decision handleDirectAssignment(IASTExpression expr) {
				values.add(removeCastsAndParenthesis(expr));
				return Decision.CONTINUE;
			}

			@Override
			public Decision handleComplexAssignment(IASTExpression expr) {
				values.add(expr);
				return Decision.CONTINUE;
			}
		});
		
		// A single identifier among the values makes the whole scan result be dropped and rebuilt
		// from every execution path, with the original name's earlier assignments kept.
		if (containsLocalVar(values)) { //TODO values can only contains a single local variable
			values.clear();
			collectAssignedValuesUsingExecutionPaths(name, values, scope, true);
		}
		
		/* If contains a function call: try to replace */
		replaceFcnCalls(values, scope);
				
		// When nothing is found, the name itself is returned, so a caller always receives at least
		// one node.
		if (values.isEmpty())
			values.add(name);
		return values;
	}

	/**
	 * The first call for a name computes and caches its values; later calls return the cached set
	 * itself, or null for an unknown function.
	 */
	public Collection<IASTNode> getAllReturnedValues(String fcnName) {
		if (!knownFcn.add(fcnName)) {
			return returnedValues.get(fcnName);
		}

		IASTFunctionDefinition fcndef = name2fcn.get(fcnName);
		if (fcndef == null)
			return null;
		
		final Set<IASTNode> values = new HashSet<IASTNode>();

		IASTStatement body = fcndef.getBody();
		// init sets the visiting flag and returns the visitor, so the anonymous instance can be
		// set up inside the accept call. Every return statement that carries a value is collected.
		body.accept((new ASTVisitor() {
			
			public ASTVisitor init() {
				shouldVisitStatements = true;
				return this;
			}
			
			@Override
			public int visit(IASTStatement statement) {
				if (statement instanceof IASTReturnStatement) {
					IASTReturnStatement ret = (IASTReturnStatement) statement;
					if (ret.getReturnValue() != null)
						values.add(removeCastsAndParenthesis(ret.getReturnValue()));
				}
				return super.visit(statement);
			}
			
		}).init());
		
		// As in getAllValues, an identifier among the returned values switches to a backward walk
		// over the function's execution paths.
		if (containsLocalVar(values)) {
			values.clear();
			collectReturnedValuesUsingExecutionPaths(values, fcndef);
		}

		replaceFcnCalls(values, body);
		
		// The set is cached only after calls have been replaced, so later readers get the expanded
		// values.
		returnedValues.put(fcnName, values);
		return values;
	}
	
	/**
	 * Repeats passes until a pass expands no call. Example: {f(), 1}, where f returns {2, 3},
	 * becomes {2, 3, 1} on the first pass, and the second pass changes nothing and returns.
	 */
	protected void replaceFcnCalls(Set<IASTNode> values, IASTNode scope) {
		Set<String> processed_fcn = new HashSet<String>();
		while (true) {
			boolean modified = false;
			// The set is rebuilt on each pass from a copy; each value is put back unless it is a
			// call that was expanded or dropped.
			List<IASTNode> valuesCopy = new ArrayList<IASTNode>(values);
			values.clear();
			
			for (IASTNode value: valuesCopy) {
				if (value instanceof IASTFunctionCallExpression) {
					IASTFunctionCallExpression fc = (IASTFunctionCallExpression) value;
					if (fc.getFunctionNameExpression() instanceof IASTIdExpression) {
						String fcnName = ((IASTIdExpression) fc.getFunctionNameExpression()).getName().toString();
						// Each function name is expanded at most once per call of this method.
						// This bounds the outer loop, since every pass that sets modified adds a
						// new name. A second call to an already expanded name is dropped, because
						// its returned values are already in the set; a call that cannot be
						// expanded is kept.
						if (processed_fcn.add(fcnName)) {
							Collection<IASTNode> retVals = getAllReturnedValues(fcnName);
							if (retVals != null) {
								values.addAll(retVals);
								modified = true;
							} else {
								values.add(value);
							}
						} else if (getAllReturnedValues(fcnName) == null) {
							values.add(value);
						}
					} else {
						values.add(value);
					}
					
				} else {
					values.add(value);
				}
			}
			
			// A pass that expanded nothing has left the set unchanged, so further passes would do
			// the same.
			if (!modified)
				return;
		}
	}
	
	/**
	 * Strips nested wrappers recursively; for example, ((int)(x)) gives x.
	 */
	protected IASTExpression removeCastsAndParenthesis(IASTExpression node) {
		if (node instanceof IASTUnaryExpression) {
			IASTUnaryExpression expr = (IASTUnaryExpression) node;
			if (expr.getOperator() == IASTUnaryExpression.op_bracketedPrimary)
				return removeCastsAndParenthesis(expr.getOperand());
		}
		
		if (node instanceof IASTCastExpression) {
			IASTCastExpression expr = (IASTCastExpression) node;
			return removeCastsAndParenthesis(expr.getOperand());
		}
		
		return node;
	}

	/**
	 * True when any element is an identifier expression, meaning that value still names another
	 * variable; for example, {3, y} gives true.
	 */
	private boolean containsLocalVar(Collection<IASTNode> col) {
		for (IASTNode node: col)
			if (node instanceof IASTIdExpression)
				return true;
		return false;
	}

	/**
	 * A cheap text check comes first: if the node's source text does not contain the name's
	 * spelling, null is returned without scanning. Otherwise the first assignment that
	 * scanNameUsage reports inside the node is returned.
	 */
	private IASTExpression getAssignedValue(IASTNode node, IASTName name) {		
		String s = node.getRawSignature();
		if (!s.contains(name.toString()))
			return null;
			
		// A one-element array lets the anonymous callback write the result out.
		final IASTExpression[] ret = new IASTExpression[1];
		scanNameUsage(name, node, new AssignmentAnalyzer() {

			@Override
			public Decision handleDirectAssignment(IASTExpression expr) {
				ret[0] = removeCastsAndParenthesis(expr);
				return Decision.STOP;
			}

			@Override
			public Decision handleComplexAssignment(IASTExpression expr) {
				ret[0] = expr; //TODO concatenate to node operator
				return Decision.STOP;
			}
			
		});
		
		return ret[0];
	}
	
	/**
	 * Visits the references of the name's binding, then its declarations, in the translation unit,
	 * and reports each write to the analyzer.
	 */
	private void scanNameUsage(IASTName name, IASTNode scope, AssignmentAnalyzer analyzer) {
			
		for (IASTName ref: getAllNodesFor(name)) {
		
			// A null scope applies no restriction.
			if (scope != null && !scope.contains(ref))
				continue;
			
			// The name is used as an expression, so the grandparent is the operator applied to it,
			// if any.
			if (ref.getParent() instanceof IASTIdExpression) {
				IASTNode parent = ref.getParent().getParent();

				if (parent instanceof IASTBinaryExpression) {
					IASTBinaryExpression expr = (IASTBinaryExpression) parent;
					if (expr.getOperand1().contains(ref)) { //TODO write "ref" instead of "a/b[ref]"
						switch (expr.getOperator()) {
						
						// Plain assignment passes only the right side; the compound operators
						// below pass the whole binary expression.
						case IASTBinaryExpression.op_assign:
							if (analyzer.handleDirectAssignment(expr.getOperand2()) == AssignmentAnalyzer.Decision.STOP)
								return;
							break;
							
						case IASTBinaryExpression.op_plusAssign:
						case IASTBinaryExpression.op_multiplyAssign:
						case IASTBinaryExpression.op_divideAssign:
						case IASTBinaryExpression.op_moduloAssign:
						
						case IASTBinaryExpression.op_minusAssign:
						
						case IASTBinaryExpression.op_shiftLeftAssign:
						case IASTBinaryExpression.op_shiftRightAssign:
						case IASTBinaryExpression.op_binaryAndAssign:
						case IASTBinaryExpression.op_binaryOrAssign:
						case IASTBinaryExpression.op_binaryXorAssign:
							if (analyzer.handleComplexAssignment(expr) == AssignmentAnalyzer.Decision.STOP)
								return;
							break;

						}
					}
				}
				
				// CDT models casts as unary expressions, so they are excluded here. Increments,
				// decrements and taking the address all count as complex assignments.
				if (parent instanceof IASTUnaryExpression && ! (parent instanceof IASTCastExpression)) {
					IASTUnaryExpression expr = (IASTUnaryExpression) parent;
					switch (expr.getOperator()) {
										
					case IASTUnaryExpression.op_postFixDecr:
					case IASTUnaryExpression.op_postFixIncr:
					case IASTUnaryExpression.op_prefixDecr:
					case IASTUnaryExpression.op_prefixIncr:
					
					case IASTUnaryExpression.op_amper:
						if (analyzer.handleComplexAssignment(expr) == AssignmentAnalyzer.Decision.STOP)
							return;
						break;
						
					}
				}
			
			}
		
			// Only "int a = expr" style declarations count; a brace list, even after "=", is not
			// an IASTExpression and is skipped.
			if (ref.getParent() instanceof IASTDeclarator) {
				IASTDeclarator declarator = (IASTDeclarator) ref.getParent();
				if (declarator.getInitializer() instanceof IASTEqualsInitializer) { // int a = ...
					IASTEqualsInitializer init = (IASTEqualsInitializer) declarator.getInitializer();
					if (init.getInitializerClause() instanceof IASTExpression)
						if (analyzer.handleDirectAssignment((IASTExpression) init.getInitializerClause()) != AssignmentAnalyzer.Decision.CONTINUE)
							return;
				}
			}
		
		}
	}
		
	/**
	 * Resolves the binding if it is not yet known. The order, references before declarations,
	 * decides which assignment getAssignedValue reports first.
	 */
	private List<IASTName> getAllNodesFor(IASTName name) {
		List<IASTName> ret = new ArrayList<IASTName>();
		
		if (name.getBinding() == null)
			name.resolveBinding();
		
		for (IASTName ref: name.getTranslationUnit().getReferences(name.getBinding()))
			ret.add(ref);
		
		for (IASTName def: name.getTranslationUnit().getDeclarationsInAST(name.getBinding()))
			ret.add(def);
		
		return ret;
	}
	
	/**
	 * Compute all values of name which are assigned into possible execution paths
	 */
	protected void collectAssignedValuesUsingExecutionPaths(IASTName name, Collection<IASTNode> values, IASTStatement body, boolean includeMidPathValues) {
		
		// For each path, names are walked from the last node backwards. Example: on the path "a =
		// 2; x = a;", the node "x = a" adds a to the pending names, then "a = 2" resolves a to 2,
		// so {2} is collected and x is left pending with no expression.
		for (ExecutionPath ep: builder.forStatement(body)) {
			NamesCol toResolve = new NamesCol(name);
			
			IASTNode node = null;
			ListIterator<IASTNode> i = ep.listIterator(ep.size());
			
			l1: while (i.hasPrevious() && !toResolve.isEmpty()) {
				node = i.previous();
				if (referencesSymbol(node, toResolve)) {
					for (Iterator<IASTName> j = toResolve.iterator(); j.hasNext(); ) {
						IASTName otherName = j.next();
						IASTExpression val = getAssignedValue(node, otherName);
						
						if (val != null) {							
							// With includeMidPathValues set, the original name stays pending after
							// it is resolved, so earlier assignments to it on the path are also
							// collected; any other name is removed once resolved.
							if (otherName != name || !includeMidPathValues)
								j.remove();
							val = removeCastsAndParenthesis(val);
							if (val instanceof IASTIdExpression) {
								toResolve.add((IASTIdExpression) val); //TODO avoid infinite loop
							} else {
								values.add(val);
							}
							
							// Moves on to the previous node right away, which also leaves the
							// iterator as soon as the list may have changed.
							continue l1;
						}
					}				
				}
			}
			
			// Names still pending at the start of the path are reported as their identifier
			// expressions.
			values.addAll(toResolve.getExprs());
		}
	}
	
	/**
	 * Visits every name in the node and stops at the first one whose spelling is pending.
	 */
	private boolean referencesSymbol(IASTNode node, final NamesCol names) {
		if (names.isEmpty())
			return false;
		
		final boolean[] ret = new boolean[1];
		
		node.accept(new ASTVisitor() {
			ASTVisitor init() {
				shouldVisitDeclarators = true;
				shouldVisitExpressions = true;
				shouldVisitStatements = true;
				shouldVisitNames = true;
				return this;
			}
			
			@Override
			public int visit(IASTName name) {
				if (names.getSet().contains(name.toString())) {
					ret[0] = true;
					return PROCESS_ABORT;
				} else {
					return super.visit(name);
				}
			}
			
		}.init());
		
		return ret[0];
	}
	
	/**
	 * Walks each path backwards to its last return statement; if that returns an identifier, it
	 * keeps walking back to the assignment of that name, repeating while the value is still an
	 * identifier. Example: "int r = 4; return r;" gives 4.
	 */
	private void collectReturnedValuesUsingExecutionPaths(Collection<IASTNode> values, IASTFunctionDefinition fcn) {
		for (ExecutionPath ep: builder.forFunction(fcn)) {			
			IASTNode node = null;
			ListIterator<IASTNode> i = ep.listIterator(ep.size());
			
			while (i.hasPrevious()) {				
				node = i.previous();
				if (node instanceof IASTReturnStatement) {
					IASTReturnStatement ret = (IASTReturnStatement) node;
					if (ret.getReturnValue() != null)
						node = removeCastsAndParenthesis(ret.getReturnValue());
					else {
						// a return without value contributes nothing for this path
						node = null;
						break;
					}
						
					// When no earlier node assigns the name, the walk reaches the start of the
					// path and the identifier itself is kept.
					l2: while (node instanceof IASTIdExpression) {
						if (!i.hasPrevious())
							break;
						
						IASTName name = ((IASTIdExpression) node).getName();
						while (i.hasPrevious()) {
							IASTExpression x = getAssignedValue(i.previous(), name);
							if (x != null) {
								node = removeCastsAndParenthesis(x);
								continue l2;
							}
						}
					}

					// Only the return nearest the end of the path is used.
					break;
				}
			}
			
			// node is null only after a return without a value.
			if (node != null)
				values.add(node);
		}
	}
	
	/**
	 * Folds literals with unary and binary operators into one number, or gives null. Example: (1
	 * << 4) + 3 gives 19. Comparisons and logical operators give 1 or 0.
	 */
	public static BigDecimal eval(IASTNode expr) {

		if (expr instanceof IASTLiteralExpression) {
			IASTLiteralExpression lit = (IASTLiteralExpression) expr;
			try {
			switch (lit.getKind()) {
			
			case IASTLiteralExpression.lk_integer_constant:
				String s = lit.toString().toLowerCase();
				// Drops any run of trailing u or l letters; the text was lowercased just before.
				while (s.endsWith("u") || s.endsWith("l"))
					s = s.substring(0, s.length() - 1);
			
				// Examples: "0x1F" gives 31, "017" gives 15, "10u" and "10UL" give 10. A lone "0" is
				// too short for the octal branch and is parsed as decimal.
				if (s.startsWith("0x") && s.length() > 2)
					return new BigDecimal(new BigInteger(s.substring(2), 16));
				else if (s.startsWith("0") && s.length() > 1)
					return new BigDecimal(new BigInteger(s.substring(1), 8));
				else
					return new BigDecimal(new BigInteger(s));

			// Drops one trailing f or l; text that BigDecimal cannot parse throws and yields null.
			case IASTLiteralExpression.lk_float_constant:
				return new BigDecimal(lit.toString().replaceAll("[fFlL]$", ""));
			}
			
			} catch (Exception e) {
				// For example, "08" goes to the octal branch, fails to parse "8" in radix 8, and
				// gives null.
				return null;
			}
		}
		
		if (expr instanceof IASTUnaryExpression) {
			IASTUnaryExpression unary = (IASTUnaryExpression) expr;
			// The operand is evaluated first and a null from it propagates. Operators not handled
			// below fall through and give null at the end.
			BigDecimal val = eval(unary.getOperand());
			if (val == null)
				return null;
			
			switch (unary.getOperator()) {
			case IASTUnaryExpression.op_plus:
			case IASTUnaryExpression.op_bracketedPrimary:
				return val;
			case IASTUnaryExpression.op_minus:
				return val.negate();
			case IASTUnaryExpression.op_tilde:
				// Computed on a 64-bit long; for example, ~5 gives -6.
				return new BigDecimal(~val.longValueExact());
			case IASTUnaryExpression.op_not:
				// The fraction is dropped before the zero test; !0 gives 1, and !3 gives 0.
				val = new BigDecimal(val.toBigInteger());
				return val.equals(BigDecimal.ZERO) ? BigDecimal.ONE : BigDecimal.ZERO;
			}
		}
		
		if (expr instanceof IASTBinaryExpression) {
			IASTBinaryExpression binary = (IASTBinaryExpression) expr;
			BigDecimal val1 = eval(binary.getOperand1());
			// Both operands are evaluated before the operator is checked, so logical operators do
			// not short-circuit here.
			BigDecimal val2 = eval(binary.getOperand2());
			
			if (val1 == null || val2 == null)
				return null;
			
			switch (binary.getOperator()) {
			case IASTBinaryExpression.op_multiply:
				return val1.multiply(val2);
			// Rounds to 34 significant digits, so 1/3 gives a rounded decimal and 1/2 gives 0.5.
			case IASTBinaryExpression.op_divide:
				// A zero divisor gives no value.
				return val2.signum() == 0 ? null : val1.divide(val2, MathContext.DECIMAL128); //TODO 1/2=0 -> BigInt
			// The remainder keeps the dividend's sign: -7 % 3 gives -1.
			case IASTBinaryExpression.op_modulo:
				return val2.signum() == 0 ? null : val1.remainder(val2);
				
			case IASTBinaryExpression.op_plus:
				return val1.add(val2);
			case IASTBinaryExpression.op_minus:
				return val1.subtract(val2);
				
			case IASTBinaryExpression.op_shiftLeft:
				// Fractions are dropped and the shift count is taken with intValue; for example, 1
				// << 4 gives 16, and -8 >> 1 gives -4.
				return new BigDecimal(val1.toBigInteger().shiftLeft(val2.intValue()));
			case IASTBinaryExpression.op_shiftRight:
				return new BigDecimal(val1.toBigInteger().shiftRight(val2.intValue()));
				
			case IASTBinaryExpression.op_lessThan:
				// compareTo ignores scale, so 2.0 and 2 compare as equal.
				return val1.compareTo(val2) < 0 ? BigDecimal.ONE : BigDecimal.ZERO;
			case IASTBinaryExpression.op_greaterThan:
				return val1.compareTo(val2) > 0 ? BigDecimal.ONE : BigDecimal.ZERO;
			case IASTBinaryExpression.op_lessEqual:
				return val1.compareTo(val2) <= 0 ? BigDecimal.ONE : BigDecimal.ZERO;
			case IASTBinaryExpression.op_greaterEqual:
				return val1.compareTo(val2) >= 0 ? BigDecimal.ONE : BigDecimal.ZERO;
				
			case IASTBinaryExpression.op_binaryAnd:
				return new BigDecimal(val1.toBigInteger().and(val2.toBigInteger()));
			case IASTBinaryExpression.op_binaryXor:
				return new BigDecimal(val1.toBigInteger().xor(val2.toBigInteger()));
			case IASTBinaryExpression.op_binaryOr:
				return new BigDecimal(val1.toBigInteger().or(val2.toBigInteger()));
				
			// Any nonzero value counts as true.
			case IASTBinaryExpression.op_logicalAnd:
				return val1.signum() == 0 || val2.signum() == 0 ?
						BigDecimal.ZERO : BigDecimal.ONE;
			case IASTBinaryExpression.op_logicalOr:
				return val1.signum() == 0 && val2.signum() == 0 ?	
						BigDecimal.ZERO : BigDecimal.ONE;
				
			case IASTBinaryExpression.op_equals:
				// Uses compareTo rather than equals, so 2.0 == 2 gives 1.
				return val1.compareTo(val2) == 0 ? BigDecimal.ONE : BigDecimal.ZERO;
			case IASTBinaryExpression.op_notequals:
				return val1.compareTo(val2) != 0 ? BigDecimal.ONE : BigDecimal.ZERO;
			}
		}		
		
		// Identifiers, calls, unsupported literal kinds and unsupported operators all end here.
		return null;
	}
}
