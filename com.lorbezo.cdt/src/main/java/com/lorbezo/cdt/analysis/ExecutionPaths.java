/*
 * Models the set of execution paths through code as a tree. Leaves hold one path of AST nodes.
 * SEQUENTIAL nodes join one path from each child in order, and PARALLEL nodes take the paths of
 * any one child. `and` and `or` build these trees and flatten children of the same kind. The
 * constructor cuts a sequence after the first part that returns on every path. Counts, moments,
 * min/max and containment queries recurse over the tree, while the iterator lists the combined
 * paths one by one. Substitution rebuilds leaves node by node, and inlineFunctionCalls repeats it
 * until a pass replaces nothing.
 */
package com.lorbezo.cdt.analysis;

import com.lorbezo.cdt.util.Utils;

import java.math.BigInteger;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.core.runtime.IStatus;

/**
 * As a Collection its elements are the enumerated paths: size() comes from exactSize(), and
 * isEmpty() returns false without counting.
 */
public class ExecutionPaths extends AbstractCollection<ExecutionPath> {
	// SEQUENTIAL: sub = {p1 .. pn}
	// PARALLEL: sub = {p1 , .. pn}
	// SINGLE: single
	public static interface Condition {
		static Condition True = new Condition() {
			public boolean isTrue(IASTNode node) {
				return true;
			}
		}, False = new Condition() {
			public boolean isTrue(IASTNode node) {
				return false;
			}
		};

		boolean isTrue(IASTNode node);
	}

	/**
	 * Selects which fields are meaningful: `sub` for SEQUENTIAL and PARALLEL, `single` for SINGLE.
	 */
	protected Kind kind;

	public static interface Substituter {
		/**
		 * A leaf with an empty path. `and` treats an empty leaf as an identity, so returning this
		 * from substitution drops the node from the rebuilt path.
		 */
		ExecutionPaths EMPTY_SUBSTITUTION = new ExecutionPaths();

		/**
		 * Returns a scheme of substitution for a single node, or null to keep
		 * the node unchanged.
		 */
		ExecutionPaths substitution(IASTNode expr);
	}

	protected ExecutionPaths[] sub;
	protected ExecutionPath single;

	/**
	 * Number of enumerated paths, filled lazily by exactSize() and reused afterwards.
	 */
	protected BigInteger exactSize;

	/**
	 * Lets a constructor adopt the shape of another tree, since a constructor cannot return a
	 * different object. The cached size and containment result are not copied.
	 */
	protected void become(ExecutionPaths other) {
		this.kind = other.kind;
		this.sub = other.sub;
		this.single = other.single;
	}

	/**
	 * Example: parts [A, R, B, C] where only R always returns give canStop = 1, so only [A, R] is
	 * kept. If A itself always returns, this becomes a deep copy of A. If no part or only the last
	 * part returns, the array is kept as given.
	 */
	protected ExecutionPaths(Kind kind, ExecutionPaths... sub) {
		if (kind == Kind.PARALLEL || kind == Kind.SEQUENTIAL)
			this.kind = kind;
		else
			throw new IllegalArgumentException();
		if (kind == Kind.SEQUENTIAL) {
			int canStop = 0;
			while (canStop < sub.length && !sub[canStop].eventuallyEndsWithReturnStatement())
				++canStop;
			// everything after the first path that always returns is unreachable
			if (canStop < sub.length - 1)
				if (canStop == 0) {
					become(new ExecutionPaths(sub[0]));
					return;
				} else {
					ExecutionPaths[] t = new ExecutionPaths[canStop + 1];
					System.arraycopy(sub, 0, t, 0, canStop + 1);
					sub = t;
				}
		}
		this.sub = sub;
	}

	/**
	 * Trims the given path and stores that same object, so the caller's path is modified.
	 */
	protected ExecutionPaths(ExecutionPath single) {
		this.kind = Kind.SINGLE;
		single.trimToSize();
		this.single = single;
	}

	protected static enum Kind {
		SEQUENTIAL, PARALLEL, SINGLE;
	}

	/**
	 * An empty leaf, which `and` and `or` treat as a neutral element.
	 */
	protected ExecutionPaths() {
		this(new ExecutionPath());
	}

	/**
	 * Child trees are deep-copied recursively, and leaf paths are copied with the ExecutionPath
	 * copy constructor.
	 */
	protected ExecutionPaths(final ExecutionPaths other) {
		switch (kind = other.kind) {
		case SEQUENTIAL:
		case PARALLEL:
			sub = new ExecutionPaths[other.sub.length];
			for (int i = 0; i < sub.length; ++i)
				sub[i] = other.sub[i].deepCopy();
			break;
		case SINGLE:
			single = new ExecutionPath(other.single);
			break;
		}
	}

	/**
	 * Each leaf is rebuilt by folding `and` from an empty leaf. Unchanged nodes become one-node
	 * leaves that merge back into one leaf. Example: leaf [a, b] with b replaced by {|| x y}
	 * becomes {;; {a} {|| x y}}.
	 */
	protected ExecutionPaths(final ExecutionPaths other, Substituter subst) {
		switch (kind = other.kind) {
		case SEQUENTIAL:
		case PARALLEL:
			sub = new ExecutionPaths[other.sub.length];
			for (int i = 0; i < sub.length; ++i)
				sub[i] = other.sub[i].substitute(subst);
			break;
		case SINGLE:
			ExecutionPaths current = new ExecutionPaths();
			for (IASTNode node : other.single) {
				ExecutionPaths chg = subst.substitution(node);
				if (chg == null)
					current = current.and(new ExecutionPaths(new ExecutionPath(node)));
				else
					current = current.and(chg);
			}
			become(current);
			break;
		}
	}

	public ExecutionPaths substitute(Substituter subst) {
		return new ExecutionPaths(this, subst);
	}

	public ExecutionPaths deepCopy() {
		return new ExecutionPaths(this);
	}

	/**
	 * True when every path returns. A sequence needs one part that always returns, a branch set
	 * needs every branch to return, and a leaf needs a return statement.
	 */
	protected boolean eventuallyEndsWithReturnStatement() {
		switch (kind) {
		case SEQUENTIAL:
			for (ExecutionPaths xp : sub)
				if (xp.eventuallyEndsWithReturnStatement())
					return true;
			return false;
		case PARALLEL:
			for (ExecutionPaths xp : sub)
				if (!xp.eventuallyEndsWithReturnStatement())
					return false;
			return true;
		case SINGLE:
			for (IASTNode nd : single)
				if (nd instanceof IASTReturnStatement)
					return true;
			return false;
		}
		return false;
	}

	/**
	 * Caches the result for the last Condition, matched by identity. A different Condition object
	 * recomputes the result and replaces the cache.
	 */
	protected Boolean lastRes_possiblyContainsNode = null;
	protected Condition lastArg_possiblyContainsNode = null;

	public boolean possiblyContainsNode(Condition cond) {
		if (cond != lastArg_possiblyContainsNode || lastRes_possiblyContainsNode == null) {
			lastArg_possiblyContainsNode = cond;
			return lastRes_possiblyContainsNode = possiblyContainsNode_uncached(cond);
		} else {
			return lastRes_possiblyContainsNode;
		}
	}

	/**
	 * True if any node on any path matches, so a single matching branch is enough.
	 */
	protected boolean possiblyContainsNode_uncached(Condition cond) {
		switch (kind) {
		case SEQUENTIAL:
			for (ExecutionPaths exp : sub)
				if (exp.possiblyContainsNode(cond))
					return true;
			return false;
		case PARALLEL:
			for (ExecutionPaths exp : sub)
				if (exp.possiblyContainsNode(cond))
					return true;
			return false;
		case SINGLE:
			for (IASTNode nd : single)
				if (cond.isTrue(nd))
					return true;
			return false;
		}
		return false;
	}

	/**
	 * True if every path has a matching node. A sequence needs one part that does, and a branch
	 * set needs all branches to do so.
	 */
	public boolean eventuallyContainsNode(Condition cond) {
		switch (kind) {
		case SEQUENTIAL:
			for (ExecutionPaths exp : sub)
				if (exp.eventuallyContainsNode(cond))
					return true;
			return false;
		case PARALLEL:
			for (ExecutionPaths exp : sub)
				if (!exp.eventuallyContainsNode(cond))
					return false;
			return true;
		case SINGLE:
			for (IASTNode nd : single)
				if (cond.isTrue(nd))
					return true;
			return false;
		}
		throw new RuntimeException("Shouldn't reach this line");
	}

	/**
	 * A new Condition is created on each call, so the identity-keyed cache is recomputed at every
	 * level rather than reused between calls.
	 */
	public boolean containsStatement(final Collection<Class<? extends IASTStatement>> classes) {
		return possiblyContainsNode(new Condition() {
			public boolean isTrue(IASTNode node) {
				for (Class<? extends IASTStatement> cls : classes)
					if (cls.isInstance(node)) {
						return true;
					}
				return false;
			}
		});
	}

	public boolean eventuallyContainsStatement(final Collection<Class<? extends IASTStatement>> classes) {
		return eventuallyContainsNode(new Condition() {
			public boolean isTrue(IASTNode node) {
				for (Class<? extends IASTStatement> cls : classes)
					if (cls.isInstance(node)) {
						return true;
					}
				return false;
			}
		});
	}

	/**
	 * Builds the sequence "this, then other". An empty leaf on either side returns the other side.
	 * Two non-empty leaves merge into one leaf. Sequence children are spliced in flat. Example:
	 * {;; A B} and {|| C D} gives {;; A B {|| C D}}.
	 */
	public ExecutionPaths and(ExecutionPaths other) {
		List<ExecutionPaths> l = new ArrayList<>();
		boolean thisIsSingle = false;
		switch (kind) {
		case SEQUENTIAL:
			l.addAll(Arrays.asList(sub));
			break;
		case PARALLEL:
			// If every branch already returns, nothing after this can run, so other is dropped.
			if (this.eventuallyEndsWithReturnStatement())
				return this;
			return new ExecutionPaths(Kind.SEQUENTIAL, this, other);
		case SINGLE:
			if (single.isEmpty())
				return other;
			thisIsSingle = true;
			l.add(this);
			break;
		}
		switch (other.kind) {
		case SEQUENTIAL:
			l.addAll(Arrays.asList(other.sub));
			break;
		case PARALLEL:
			l.add(other);
			break;
		case SINGLE:
			if (other.single.isEmpty())
				return this;
			if (thisIsSingle) {
				// Merges two leaves into one leaf instead of a two-part sequence.
				ExecutionPath xp = new ExecutionPath(single.size() + other.single.size());
				xp.addAll(new ExecutionPath[] { single, other.single });
				return new ExecutionPaths(xp);
			}
			l.add(other);
			break;
		}
		return new ExecutionPaths(Kind.SEQUENTIAL, l.toArray(new ExecutionPaths[l.size()]));
	}

	/**
	 * Builds the alternatives "this or other". An empty leaf is dropped, branch-set children are
	 * spliced in flat, and a sequence on the left is wrapped with other as one new two-branch set.
	 */
	public ExecutionPaths or(ExecutionPaths other) {
		List<ExecutionPaths> l = new ArrayList<>();
		switch (kind) {
		case SEQUENTIAL:
			// eventually links into a parallel path
			return new ExecutionPaths(Kind.PARALLEL, this, other);
		case PARALLEL:
			l.addAll(Arrays.asList(sub));
			break;
		case SINGLE:
			if (single.isEmpty())
				return other;
			l.add(this);
			break;
		}
		switch (other.kind) {
		case SEQUENTIAL:
			l.add(other);
			break;
		case PARALLEL:
			l.addAll(Arrays.asList(other.sub));
			break;
		case SINGLE:
			if (other.single.isEmpty())
				return this;
			l.add(other);
			break;
		}
		return new ExecutionPaths(Kind.PARALLEL, l.toArray(new ExecutionPaths[l.size()]));
	}

	/**
	 * The warning fires from 2^19 = 524288 paths upward, because bitLength 20 starts there.
	 */
	@Override
	public Iterator<ExecutionPath> iterator() {
		// Logs a warning when the count is 20 or more bits long.
		if (exactSize().bitLength() >= 20)
			Utils.log(IStatus.WARNING, "Iterator on " + exactSize() + " (1<<" + exactSize.bitLength() + ") elements in " + this);
		switch (kind) {
		case PARALLEL:
			return new Iterator<ExecutionPath>() {
				private int idx = 0;
				private Iterator<ExecutionPath> itr = null;
				private ExecutionPath next = null;

				public ExecutionPath next() {
					if (!hasNext())
						throw new NoSuchElementException();
					ExecutionPath t = next;
					next = null;
					return t;
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}

				// Walks the branches lazily in order, moving past exhausted ones. It pre-fetches
				// one path into `next`, so repeated hasNext() calls do not skip paths.
				public boolean hasNext() {
					if (next == null) {
						if (itr == null)
							if (idx >= sub.length)
								return false;
							else
								itr = sub[idx++].iterator();
						while (!itr.hasNext())
							if (idx >= sub.length) {
								itr = null;
								return false;
							} else
								itr = sub[idx++].iterator();
						next = itr.next();
					}
					if (next != null)
						return true;
					else
						return false;
				}
			};
		case SEQUENTIAL:
			// Works like an odometer. partial[i] holds the current path chosen from part i, idx is
			// the part being filled, idx == sub.length means a full combination is ready, and idx
			// < 0 means done. Example: parts {a, b} and {c, d} yield ac, ad, bc, bd.
			return new Iterator<ExecutionPath>() {
				private int idx = 0;
				@SuppressWarnings("unchecked")
				private Iterator<ExecutionPath> itr[] = new Iterator[sub.length];
				private ExecutionPath partial[] = new ExecutionPath[sub.length];
				ExecutionPath next = null;

				public ExecutionPath next() {
					if (!hasNext())
						throw new NoSuchElementException();
					ExecutionPath t = next;
					next = null;
					return t;
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}

				public boolean hasNext() {
					if (next == null) {
						if (idx < 0)
							return false;
						// advance the last sub iterator, or step back if it is exhausted
						if (idx == sub.length) {
							int last = idx - 1;
							if (!itr[last].hasNext()) {
								itr[last] = null;
								idx = last - 1;
							} else
								partial[last] = itr[last].next();
						}
						while (idx >= 0 && idx < sub.length) {
							if (itr[idx] == null)
								itr[idx] = sub[idx].iterator();
							if (!itr[idx].hasNext()) {
								itr[idx] = null;
								--idx;
							} else {
								partial[idx] = itr[idx].next();
								++idx;
							}
						}
						// Copying partial[0] keeps the stored choice intact for later combinations
						// that reuse it.
						if (idx == sub.length) {
							next = new ExecutionPath(partial[0]);
							for (int i = 1; i < idx; ++i)
								next.addAll(partial[i]);
							// nothing after a return statement is executed
							for (Iterator<IASTNode> i = next.iterator(); i.hasNext();)
								if (i.next() instanceof IASTReturnStatement)
									while (i.hasNext()) {
										i.next();
										i.remove();
									}
							next.trimToSize();
						}
					}
					if (next != null)
						return true;
					else
						return false;
				}
			};
		case SINGLE:
			// Hands out a copy, so callers cannot change the stored leaf.
			return Collections.singleton(new ExecutionPath(single)).iterator();
		}
		return null;
	}

	/**
	 * Hashes the enumerated paths, so its cost grows with exactSize(). equals instead compares the
	 * tree structure.
	 */
	@Override
	public int hashCode() {
		int hashCode = 1;
		for (ExecutionPath ep : this)
			hashCode = 31 * hashCode + ep.hashCode();
		return hashCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o instanceof ExecutionPaths) {
			ExecutionPaths other = (ExecutionPaths) o;
			if (kind != other.kind)
				return false;
			switch (kind) {
			case PARALLEL:
			case SEQUENTIAL:
				if (sub.length != other.sub.length)
					return false;
				for (int i = 0, max = sub.length; i < max; ++i)
					if (!sub[i].equals(other.sub[i]))
						return false;
				return true;
			case SINGLE:
				return single.equals(other.single);
			}
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Branch sets add their children's counts, sequences multiply them, and a leaf counts 1.
	 * Example: {;; {|| a b c} {|| d e}} has 3 × 2 = 6 paths.
	 */
	public BigInteger exactSize() {
		if (exactSize == null)
			switch (kind) {
			case PARALLEL:
				exactSize = BigInteger.ZERO;
				for (ExecutionPaths exps : sub)
					exactSize = exactSize.add(exps.exactSize());
				break;
			case SEQUENTIAL:
				exactSize = BigInteger.ONE;
				for (ExecutionPaths exps : sub)
					exactSize = exactSize.multiply(exps.exactSize());
				break;
			case SINGLE:
				exactSize = BigInteger.ONE;
				break;
			}
		return exactSize;
	}

	/**
	 * @return {@link Collection#size()}
	 */
	@Override
	public int size() {
		// A count needs at most 31 bits to fit an int. 2^31 has bitLength 32 and throws.
		if (exactSize().bitLength() > Integer.SIZE - 1)
			throw new ArithmeticException("Overflow");
		return exactSize().intValue();
	}

	/**
	 * Returns the most lengthy path
	 * 
	 * @param weighter quantifies the length of each node
	 * @return the path
	 */
	public ExecutionPath getMax(ExecutionPath.Weighter weighter) {
		// For a branch set it keeps the heaviest child result, with the first one winning ties
		// because of the strict <. For a sequence it joins each part's maximum in order. The ep ==
		// null test makes the first child win over the initial v of 0.
		weighter = nonNull(weighter);
		ExecutionPath ep = null;
		switch (kind) {
		case PARALLEL:
			int v = 0;
			for (ExecutionPaths exps : sub) {
				ExecutionPath xp = exps.getMax(weighter);
				int w = xp.weight(weighter);
				if (ep == null || (v < w)) {
					ep = new ExecutionPath(xp);
					v = w;
				}
			}
			break;
		case SEQUENTIAL:
			ep = new ExecutionPath();
			for (ExecutionPaths exps : sub)
				ep.addAll(exps.getMax(weighter));
			break;
		case SINGLE:
			ep = new ExecutionPath(single);
			break;
		}
		return ep;
	}

	/**
	 * Returns the shortest path
	 * 
	 * @param weighter quantifies the length of each node
	 * @return the path
	 */
	public ExecutionPath getMin(ExecutionPath.Weighter weighter) {
		// Mirrors getMax with a strict >, so the first lightest branch wins ties.
		weighter = nonNull(weighter);
		ExecutionPath ep = null;
		switch (kind) {
		case PARALLEL:
			int v = 0;
			for (ExecutionPaths exps : sub) {
				ExecutionPath xp = exps.getMin(weighter);
				int w = xp.weight(weighter);
				if (ep == null || (v > w)) {
					ep = new ExecutionPath(xp);
					v = w;
				}
			}
			break;
		case SEQUENTIAL:
			ep = new ExecutionPath();
			for (ExecutionPaths exps : sub)
				ep.addAll(exps.getMin(weighter));
			break;
		case SINGLE:
			ep = new ExecutionPath(single);
			break;
		}
		return ep;
	}

	protected ExecutionPath.Weighter nonNull(ExecutionPath.Weighter w) {
		return (w == null) ? ExecutionPath.Weighter.DEFAULT : w;
	}

	/**
	 * Computes the sum, over all paths, of (weight of the path)<sup>n</sup>,
	 * the weight being given by {@link ExecutionPath.Weighter} <b>w</b>.
	 * 
	 * @param n the order of the moment; sequential paths support only 1 and 2
	 * @param w quantifies the length of each node
	 * @return the sum of the n-th powers of the path weights
	 */
	protected BigInteger getMoment(final int n, final ExecutionPath.Weighter w) {
		// A sequence is split into head P and rest Q, and a combined path's weight is taken as p +
		// q. Then the sum of (p+q) is Σp·|Q| + Σq·|P|, and the sum of (p+q)² is Σp²·|Q| + 2·Σp·Σq
		// + Σq²·|P|. Example: P weights {1, 2} and Q {3} give 3·1 + 3·2 = 9 = 4 + 5.
		BigInteger r = BigInteger.ZERO;
		switch (kind) {
		case PARALLEL:
			for (ExecutionPaths exps : sub)
				r = r.add(exps.getMoment(n, w));
			break;
		case SEQUENTIAL:
			if (sub.length == 0)
				break;
			if (sub.length == 1)
				r = sub[0].getMoment(n, w);
			else {
				ExecutionPaths P = sub[0];
				ExecutionPaths Q = new ExecutionPaths(Kind.SEQUENTIAL, Arrays.copyOfRange(sub, 1, sub.length));
				if (n == 1) {
					r = P.getMoment(1, w).multiply(Q.exactSize());
					r = r.add(Q.getMoment(1, w).multiply(P.exactSize()));
				} else if (n == 2) {
					// shiftLeft(1) doubles the product to give the 2·Σp·Σq cross term.
					r = P.getMoment(1, w).multiply(Q.getMoment(1, w)).shiftLeft(1);
					r = r.add(P.getMoment(2, w).multiply(Q.exactSize()));
					r = r.add(Q.getMoment(2, w).multiply(P.exactSize()));
				} else
					throw new RuntimeException("Computing moment of order > 2 is not implemented");
			}
			break;
		case SINGLE:
			// A leaf contributes its own weight raised to the power n.
			r = BigInteger.valueOf(w.weight(single));
			if (n != 1)
				r = r.pow(n);
			break;
		}
		return r;
	}

	public double averagePathLength() {
		return averagePathLength(null);
	}

	public double averagePathLength(ExecutionPath.Weighter w) {
		// Mean weight is the first moment divided by the path count.
		return getMoment(1, nonNull(w)).doubleValue() / exactSize().doubleValue();
	}

	public double standardDeviationOfPathLengths() {
		return standardDeviationOfPathLengths(null);
	}

	public double standardDeviationOfPathLengths(ExecutionPath.Weighter w) {
		w = nonNull(w);
		// Uses variance = mean of squares − square of mean, computed from the first two moments.
		final double mean = averagePathLength(w), squareOfMean = mean * mean;
		final double meanOfSquare = getMoment(2, w).doubleValue() / exactSize().doubleValue();
		return Math.sqrt(meanOfSquare - squareOfMean);
	}

	@Override
	public String toString() {
		// Prints {|| …} for alternatives, {;; …} for sequences and {path} for a leaf.
		StringBuffer sb = new StringBuffer();
		switch (kind) {
		case PARALLEL:
			sb.append("{||");
			break;
		case SEQUENTIAL:
			sb.append("{;;");
			break;
		case SINGLE:
			return sb.append('{').append(single).append('}').toString();
		}
		for (ExecutionPaths ex : sub)
			sb.append(' ').append(ex);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Gathers matching nodes from every leaf into a HashSet, so repeated nodes appear once.
	 */
	public Set<IASTNode> find(Condition cond) {
		Set<IASTNode> ret = new HashSet<>();
		switch (kind) {
		case PARALLEL:
		case SEQUENTIAL:
			for (ExecutionPaths xp : sub)
				ret.addAll(xp.find(cond));
			break;
		case SINGLE:
			for (IASTNode node : single)
				if (cond.isTrue(node))
					ret.add(node);
			break;
		}
		return ret;
	}

	/**
	 * Repeats substitution passes until a pass changes nothing. Each function name is recorded in
	 * `processed`, which is shared across passes, so each name is inlined at most once. This stops
	 * recursive functions from expanding forever and caps the changing passes at the number of
	 * entries in fnDef.
	 */
	public ExecutionPaths inlineFunctionCalls(final Map<String, IASTFunctionDefinition> fnDef,
			final ExecutionPathsBuilder build) {
		class FunctionCallSubstituter implements Substituter {
			/**
			 * Drops return statements from the inlined body, so its returns do not end the
			 * caller's path during construction or iteration.
			 */
			Substituter returnStatementRemover = new Substituter() {
				@Override
				public ExecutionPaths substitution(IASTNode node) {
					if (node instanceof IASTReturnStatement)
						return EMPTY_SUBSTITUTION;
					return null;
				}
			};

			/**
			 * Reset before each pass and set whenever a call is replaced. The loop uses it to
			 * detect the fixed point.
			 */
			public boolean changed = false;
			Set<String> processed = new HashSet<>();

			public ExecutionPaths substitution(IASTNode node) {
				if (node instanceof IASTFunctionCallExpression) {
					IASTFunctionCallExpression expr = (IASTFunctionCallExpression) node;
					if (expr.getFunctionNameExpression() instanceof IASTIdExpression) {
						IASTName fn = ((IASTIdExpression) expr.getFunctionNameExpression()).getName();
						// each function is inlined only once
						if (processed.add(fn.toString())) {
							IASTFunctionDefinition fcn = fnDef.get(fn.toString());
							if (fcn != null) {
								ExecutionPaths xp = build.forFunction(fcn);
								xp = xp.substitute(returnStatementRemover);
								changed = true;
								return xp;
							}
						}
					}
				}
				return null;
			}
		}
		FunctionCallSubstituter functionCallSubstituter = new FunctionCallSubstituter();
		for (ExecutionPaths current = this;;) {
			functionCallSubstituter.changed = false;
			current = current.substitute(functionCallSubstituter);
			if (!functionCallSubstituter.changed)
				return current;
		}
	}

	/**
	 * Checks that on every path, each node matching cond1 is followed at or after it by a node
	 * matching cond2. A path with no cond1 node passes.
	 */
	public boolean checkIfCond1ThenEventuallyCond2(Condition cond1, Condition cond2) {
		switch (kind) {
		case SEQUENTIAL:
			// A part that holds cond1 and passes on its own makes the sequence pass; a part without
			// cond1 passes trivially and says nothing.
			for (ExecutionPaths xp : sub)
				if (xp.possiblyContainsNode(cond1) && xp.checkIfCond1ThenEventuallyCond2(cond1, cond2))
					return true;
			// Otherwise the first part that may hold cond1 passes only if some later part holds
			// cond2 on all its paths.
			for (int i = 0; i < sub.length; ++i)
				if (sub[i].possiblyContainsNode(cond1)) {
					for (int j = i + 1; j < sub.length; ++j)
						if (sub[j].eventuallyContainsNode(cond2))
							return true;
					return false;
				}
			return true;
		case PARALLEL:
			for (ExecutionPaths xp : sub)
				if (!xp.checkIfCond1ThenEventuallyCond2(cond1, cond2))
					return false;
			return true;
		case SINGLE:
			boolean t = false;
			// A node matching both conditions passes, because t is set before cond2 is tested on
			// the same node.
			for (IASTNode nd : single) {
				if (!t && cond1.isTrue(nd))
					t = true;
				if (t && cond2.isTrue(nd))
					return true;
			}
			return !t;
		}
		return false;
	}
}
