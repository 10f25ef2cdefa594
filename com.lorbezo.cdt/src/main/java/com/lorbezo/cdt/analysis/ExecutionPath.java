/*
 * Models one execution trail through a function as an ordered list of CDT AST nodes, with helpers
 * to build paths, join them, print them and score them. simplify drops any node that a later kept
 * node contains, so a nested operand is not listed again before the expression that encloses it.
 * Weighter totals a per-node score over a path, and weight falls back to the node count when no
 * Weighter is given.
 */
package com.lorbezo.cdt.analysis;

import com.lorbezo.cdt.util.IASTNodeDispatcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTNode;

/**
 * Represents an execution trail of selected expressions of a function
 * definition
 * 
 * 
 */
public class ExecutionPath extends ArrayList<IASTNode> {
	private static final long serialVersionUID = 1L;

	/**
	 * Assigns different weight to IASTNodes
	 * 
	 * 
	 */
	public static class Weighter extends IASTNodeDispatcher<Integer> {
		/**
		 * Shared instance, used where callers do not need their own per-node scores.
		 */
		public static Weighter DEFAULT = new Weighter();

		/**
		 * Sums dispatch over every node in order; a null result adds nothing, so such nodes count
		 * as zero.
		 */
		public int weight(ExecutionPath ep) {
			int w = 0;
			for (IASTNode nd : ep) {
				Integer i = dispatch(nd);
				if (i != null)
					w += i;
			}
			return w;
		}

		/**
		 * Nodes routed to the fallback score 1, so with no other scores the weight equals the path
		 * length.
		 */
		@Override
		protected Integer defaultCode(IASTNode expr) {
			return 1;
		}
	}

	public ExecutionPath() {
	}

	public ExecutionPath(IASTNode... nodes) {
		super(nodes.length);
		for (IASTNode node : nodes)
			add(node);
	}

	public ExecutionPath(int size) {
		super(size);
	}

	public ExecutionPath(ExecutionPath ep) {
		super(ep);
	}

	/**
	 * The inner addAll(p) resolves to the inherited addAll(Collection), not back to this varargs
	 * overload, so there is no recursion; returning this allows chaining.
	 */
	public ExecutionPath addAll(ExecutionPath... paths) {
		for (ExecutionPath p : paths)
			addAll(p);
		return this;
	}

	/**
	 * Returns this when nothing is dropped, otherwise a new path, so callers must use the returned
	 * object.
	 */
	public ExecutionPath simplify() {
		int len = this.size();
		if (len <= 1)
			return this;

		// Find out all the nodes to remove but skip the last one
		Set<IASTNode> toRemove = new HashSet<IASTNode>();
		// Walks backwards from the last node, keeping in last the most recent node that was kept;
		// an earlier node inside it is redundant. Example: [a, b, a+b] keeps a+b, then drops b and
		// a because a+b contains both, giving [a+b].
		ListIterator<IASTNode> i = this.listIterator(len);
		IASTNode last = i.previous();

		while (i.hasPrevious()) {
			IASTNode node = i.previous();
			if (last.contains(node))
				toRemove.add(node);
			else
				last = node;
		}

		if (toRemove.isEmpty())
			return this;

		ExecutionPath simpl = new ExecutionPath(len - toRemove.size());

		// Removal is by set membership, so every occurrence of a dropped node is left out, not
		// just the one visited.
		for (IASTNode nd : this) {
			if (!toRemove.contains(nd))
				simpl.add(nd);
		}

		return simpl;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[");
		boolean first = true;

		for (IASTNode nd : this) {
			if (first)
				first = false;
			else
				sb.append(", ");

			// Nodes with a file location print as offset={source text}; the rest print only their
			// raw text.
			IASTFileLocation fileLocation = nd.getFileLocation();
			if (fileLocation != null) {
				sb.append(fileLocation.getNodeOffset()).append("=")
				.append("{")
				.append(nd.getRawSignature())
				.append('}');
			} else {
				sb.append(nd.getRawSignature());
			}
		}
		return sb.append("]").toString();
	}

	/**
	 * A null weighter means each node counts as 1.
	 */
	public int weight(Weighter w) {
		return w == null ? this.size() : w.weight(this);
	}
}
