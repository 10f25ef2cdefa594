package com.lorbezo.cdt.transformer;

import com.lorbezo.cdt.parser.CParser;
import com.lorbezo.cdt.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTInitializer;
import org.eclipse.cdt.core.dom.ast.IASTMacroExpansionLocation;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTNodeLocation;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorStatement;
import org.eclipse.cdt.core.dom.ast.IASTProblem;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IASTTypeId;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;

/**
 * A class to ease AST transformations.
 * You extends this class and override the rewrite method.
 * A new String will be returned into the tree traversal for each node you wanna transform.
 *
 */
public class CTransformer extends CParser {

	/**
	 * A node's character range inside the text being transformed, kept in a doubly linked list
	 * ordered by position.
	 */
	private static class Section implements Comparable<Section> {

		protected  Section prev;
		protected  Section next;

		protected  IASTNode node;
		/**
		 * Offsets count from the start of the transformed root, and stop is exclusive.
		 */
		protected  int start;
		protected  int stop;

		public Section(IASTNode node, int start_offset) {
			this.node = node;
			IASTFileLocation loc = node.getFileLocation();
			// Example: root at file offset 100 and a node at offset 130 with length 5 give start
			// 30 and stop 35.
			this.start = loc.getNodeOffset() - start_offset;
			this.stop = this.start + loc.getNodeLength();
		}

		public int length() {
			return stop - start;
		}

		@Override
		public boolean equals(Object obj) {
			// Sections are equal when their bounds and their node are equal, so two nodes spanning
			// the same text keep a section each.
			if (    obj instanceof Section &&
					((Section)obj).node == node &&
					((Section)obj).start == start &&
					((Section)obj).stop == stop) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return start*31 + stop;
		}

		public static Section linkAll(Collection<Section> c) {
			if(c.isEmpty() ) return null;
			// Sorting first makes the list follow text order. The last section is returned so that
			// transform can work backwards.
			Iterator<Section> i = new TreeSet<Section>(c).iterator();
			Section last = i.next();
			while (i.hasNext()) {
				Section t = i.next();
				last.next = t;
				t.prev = last;
				last = t;
			}
			return last;
		}

		public Section cut() {
			// Unlinks this section from its predecessor and returns the predecessor, which becomes
			// the new tail.
			Section ret = prev;
			if (ret != null)
				ret.next = null;
			return ret;
		}

		@Override
		public String toString() {
			return start + "->" + stop + "=" + node.getClass().getSimpleName() + "["+node.getRawSignature() + "]";
		}

		public int size() {
			int size = 1;
			for(Section n = next; n != null; n = n.next) {
				size ++;
			}
			for(Section p = prev; p != null; p = p.prev) {
				size ++;
			}
			return size;
		}

		public List<Section> toList() {
			ArrayList<Section> ret = new ArrayList<Section>();
			Section current = first();
			while (current != null) {
				ret.add(current);
				current = current.next;
			}
			ret.trimToSize();
			return ret;
		}

		public boolean add(Section elem) {
			Section it = this;
			while (true) {
				int res = it.compareTo(elem);
				if (res < 0) {
					if (it.next == null) {
						it.next = elem;
						elem.prev = it;
						elem.next = null;
						return true;
					}
					if (elem.compareTo(it.next) < 0) {
						it.next.prev = elem;
						elem.next = it.next;
						it.next = elem;
						elem.prev = it;
						return true;
					}
					it = it.next;
				} else if (res > 0) {
					if (it.prev == null) {
						it.prev = elem;
						elem.prev = null;
						elem.next = it;
						return true;
					}
					if (it.prev.compareTo(elem) < 0) {
						it.prev.next = elem;
						elem.prev = it.prev;
						it.prev = elem;
						elem.next = it;
						return true;
					}
					it = it.prev;
				} else {
					return false;
				}
			}
		}

		public Section first() {
			Section it = this;
			while (it.prev != null)
				it  = it.prev;
			return it ;
		}

		public Section last() {
			Section it = this;
			while (it.next != null)
				it  = it.next;
			return it ;
		}

		/**
		 * Shifts the bounds of every section of the list by the given amount
		 * at the given point.
		 */
		public void move(int point, int shift) {
			if (shift == 0) // nothing to do
				return;

			// Walks forward from next, then backward from this, so every section in the list is
			// updated exactly once.
			Section current = next;
			while (current != null) {
				current.updateBounds(point, shift);
				current = current.next;
			}
			current = this;
			while (current != null) {
				current.updateBounds(point, shift);
				current = current.prev;
			}
		}

		protected void updateBounds(int point, int shift) {
			// A section spanning the point only grows or shrinks at its end. Sections starting at
			// or after the point move as a whole.
			if (start < point && point <= stop) {
				stop = stop + shift;
				if (stop < start) {
					Utils.error("Shift is greater than section length");
				}
			} else if (point <= start){
				start = start + shift;
				stop = stop + shift;
			}
		}

		/**
		 *
		 * @param child the node that has this node has parent
		 * @return  true if the child node is totaly contained inside this node else false.
		 */
		public boolean contains(Section child) {
			// Both bounds are inclusive, so a section contains itself.
			if (start <= child.start && child.stop <= stop) {
				return true;
			}
			return false;
		}

		@Override
		public int compareTo (Section s) {
			// Only strictly disjoint ranges get an order. Ranges that touch or overlap without
			// being the same node's compare as greater from both sides.
			if (s.stop < start)
				return 1;
			if (stop < s.start)
				return -1;
			if (s.node == node && s.start == start && s.stop == stop)
				return 0;
			return 1;
		}
	}

	// Constants
	public static String NO_CHANGE = null;

	// Fields
	protected  Map<IASTNode, String> rewrite = null;
	protected  Map<IASTNode, String> insertBefore = null; // some code that will be inserted before the current AST node
	protected  Map<IASTNode, String> insertAfter = null; // some code that will be inserted after the current AST node

	@Override
	public String toString() {
		return "transformer for : "+ getFilename() ;
	}

	public CTransformer(IASTTranslationUnit unit) {
		super(unit);
	}

	public CTransformer(String code) {
		super(code);
	}

	public CTransformer(File f) {
		super(f);
	}

	/**
	 * This method is called for each visited node.
	 * @param current the visited node
	 * @return  The new code of this node, NO_CHANGE by default. If the new Node equals NO_CHANGE then it means
	 * that the node has not changed and that the parser can digg into it.
	 */
	public String rewrite(IASTNode current) {
		return NO_CHANGE;
	}

	protected String toString(IASTNode nd) {
		return nd == null ? "null" : nd.getClass().getSimpleName() + " : " + getCode(nd);
	}

	/**
	 * Transform an AST into C instructions
	 * @param node the root of the transformed code
	 * @return the code of the node with all rewrites and insertions applied
	 */
	public String transform(IASTNode node) {

		// save enclosing context
		Map<IASTNode, String> oldRewrite = rewrite;
		Map<IASTNode, String> oldInsertBefore = insertBefore;
		Map<IASTNode, String> oldInsertAfter = insertAfter;

		// init current context
		rewrite = new HashMap<IASTNode, String>();
		insertBefore = new HashMap<IASTNode, String>();
		insertAfter = new HashMap<IASTNode, String>();

		// *1* do all transformations on the AST
		// user can replace the rewrite method
		visitTree(node);

		// *2* objects representing inserts, replacements and removals
		Section last = buildSections(node);

		// *3* run through the operations
		StringBuilder sb = new StringBuilder(getCode(node));
		// Edits are applied from the highest offset down, so each edit only shifts text after it
		// and earlier sections keep their offsets.
		while (last != null) {
			IASTNode nd = last.node;
			String subst = rewrite.get(nd);
			String before = insertBefore.get(nd);
			String after = insertAfter.get(nd);
			if (subst == null) {
				// The text after the node is inserted first. Inserting at stop leaves start valid
				// for the insertion before the node.
				if (after != null) { // insert the given code after the node
					sb.insert(last.stop, after);
					last.move(last.stop, after.length());
				}
				if (before != null) { // insert the given code before the node
					sb.insert(last.start, before);
					// The point equals start, so this section and later ones shift, and enclosing
					// sections grow by the inserted length.
					last.move(last.start, before.length());
				}
			} else {
				if (before != null) { // prepend the given code to the replacement
					subst = before + subst;
				}
				if (after != null) { // append the given code to the replacement
					subst = subst  + after;
				}
				// Replacing the node's text changes its length. Example: a section spanning 10 to
				// 20 replaced by 4 characters gives a shift of -6, so an enclosing section
				// spanning 0 to 30 ends at 24.
				sb.replace(last.start, last.stop, subst);
				last.move(last.stop, subst.length() - last.length());
			}

			// Edits on the same node are merged into one section, so each section is handled
			// exactly once.
			last = last.cut();
		}

		// restore enclosing context
		rewrite = oldRewrite;
		insertBefore = oldInsertBefore;
		insertAfter = oldInsertAfter;
		return sb.toString();
	}

	protected Section buildSections(IASTNode node) {
		checkNodeInclusion();

		node.getRawSignature();
		// Section offsets are taken relative to this root, to match the indexes of the
		// StringBuilder built from getCode(node).
		int node_offset = node.getFileLocation().getNodeOffset();

		Set<Section> sections = new HashSet<Section>();
		// Nodes from another file are skipped because their offsets refer to different text. A
		// node edited in several ways gets one section.
		for (IASTNode nd: insertBefore.keySet()) {
			if (nd.getContainingFilename().equals(node.getContainingFilename()))
				sections.add(new Section(nd, node_offset));
		}
		for (IASTNode nd: insertAfter.keySet()) {
			if (nd.getContainingFilename().equals(node.getContainingFilename()))
				sections.add(new Section(nd, node_offset));
		}
		for (IASTNode nd: rewrite.keySet()) {
			if (nd.getContainingFilename().equals(node.getContainingFilename()))
				sections.add(new Section(nd, node_offset));
		}
		return Section.linkAll(sections);
	}

	// reports every edited node that lies inside another rewritten node
	protected void checkNodeInclusion() {
		// A rewrite replaces the whole node's text, so an edit inside it would be applied to
		// offsets that no longer exist.
		for (IASTNode nd1 : rewrite.keySet()) {
			for (IASTNode nd2 : insertBefore.keySet()) {
				if (nd1 != nd2 && nd1.contains(nd2) ) {
					Utils.error("An insertBefore node ("+toString(nd2)+") appears inside a rewrite Node ("+toString(nd1)+")");
				}
			}
			for (IASTNode nd2 : insertAfter.keySet()) {
				if (nd1 != nd2 && nd1.contains(nd2) ) {
					Utils.error("An insertAfter node ("+toString(nd2)+") appears inside a rewrite Node ("+toString(nd1)+")");
				}
			}
			for (IASTNode nd2 : rewrite.keySet()) {
				if (nd1 != nd2 && nd1.contains(nd2) ) {
					Utils.error("An rewrite node ("+toString(nd2)+") appears inside an other  rewrite Node ("+toString(nd1)+")");
				}
			}
		}
	}

	// traverse the tree once , and call the method rewrite on each node
	private void visitTree(IASTNode root) {
		// do another pass for the preprocessor
		for (IASTPreprocessorStatement current : getUnit().getAllPreprocessorStatements()) {
			// Preprocessor statements are not reached by the visitor below, so they are offered to
			// rewrite in this separate pass.
			if (root.contains(current)) {
				String s = rewrite(current);
				if ( s != NO_CHANGE )
					rewrite .put(current, s);
			}
		}

		root.accept(new ASTVisitor() {

			{
				shouldVisitNames = true;
				shouldVisitDeclarations = true;
				shouldVisitInitializers = true;
				shouldVisitParameterDeclarations = true;
				shouldVisitDeclarators = true;
				shouldVisitDeclSpecifiers = true;
				shouldVisitExpressions = true;
				shouldVisitStatements = true;
				shouldVisitTypeIds = true;
				shouldVisitEnumerators = true;
				shouldVisitTranslationUnit = true;

				shouldVisitProblems = true;
			}

			private boolean process(IASTNode current) {
				// A node whose only location is a macro expansion is neither rewritten nor
				// descended into.
				IASTNodeLocation[] ls  =  current.getNodeLocations();
				if (ls.length == 1 && ls[0] instanceof IASTMacroExpansionLocation)
					return false;
				String s = rewrite(current);
				// Once a node is rewritten, its children are skipped, so nested rewrites are never
				// recorded in one pass.
				if ( s != NO_CHANGE ) {
					rewrite.put(current, s);
					return false;
				}
				return true;
			}

			public int visit(IASTComment node) {
				return process(node) ? ASTVisitor.PROCESS_CONTINUE : ASTVisitor.PROCESS_SKIP; }
			public int visit(IASTDeclaration node) {
				return process(node)  ? ASTVisitor.PROCESS_CONTINUE : ASTVisitor.PROCESS_SKIP; }
			public int visit(IASTDeclarator node) {
				return process(node)  ? ASTVisitor.PROCESS_CONTINUE : ASTVisitor.PROCESS_SKIP; }
			public int visit(IASTDeclSpecifier node) {
				return process(node)  ? ASTVisitor.PROCESS_CONTINUE : ASTVisitor.PROCESS_SKIP; }
			public int visit(IASTEnumerationSpecifier.IASTEnumerator node) {
				return process(node)  ? ASTVisitor.PROCESS_CONTINUE : ASTVisitor.PROCESS_SKIP; }
			public int visit(IASTExpression node) {
				return process(node)  ? ASTVisitor.PROCESS_CONTINUE : ASTVisitor.PROCESS_SKIP; }
			public int visit(IASTInitializer node) {
				return process(node)  ? ASTVisitor.PROCESS_CONTINUE : ASTVisitor.PROCESS_SKIP; }
			public int visit(IASTName node) {
				return process(node)  ? ASTVisitor.PROCESS_CONTINUE : ASTVisitor.PROCESS_SKIP; }
			public int visit(IASTParameterDeclaration node) {
				return process(node)  ? ASTVisitor.PROCESS_CONTINUE : ASTVisitor.PROCESS_SKIP; }
			public int visit(IASTProblem node) {
				return process(node)  ? ASTVisitor.PROCESS_CONTINUE : ASTVisitor.PROCESS_SKIP; }
			public int visit(IASTStatement node) {
				return process(node)  ? ASTVisitor.PROCESS_CONTINUE : ASTVisitor.PROCESS_SKIP; }
			public int visit(IASTTranslationUnit node) {
				return process(node)  ? ASTVisitor.PROCESS_CONTINUE : ASTVisitor.PROCESS_SKIP; }
			public int visit(IASTTypeId node) {
				return process(node)  ? ASTVisitor.PROCESS_CONTINUE : ASTVisitor.PROCESS_SKIP; }
		});
	}

	/**
	 * An utility method that can be called by
	 * {@link #rewrite(IASTNode)} to inject some code around the given node.
	 *
	 * @param node the node to wrap
	 * @param before code inserted before the node, or null
	 * @param after code inserted after the node, or null
	 */
	protected void wrap(IASTNode node, String before, String after) {
		// check if braces are necessary
		boolean needBrace = false;
		// A body of if, for, while or do, or of a function definition, gets braces so that the
		// added code stays inside the body.
		IASTNode parent = node.getParent();
		if (parent instanceof IASTIfStatement) {
			IASTIfStatement stm = (IASTIfStatement)parent;
			needBrace = (node == stm.getThenClause() || node == stm.getElseClause());
		}
		if (parent instanceof IASTForStatement) {
			IASTForStatement stm = (IASTForStatement)parent;
			needBrace = (node == stm.getBody());
		}
		if (parent instanceof IASTWhileStatement) {
			IASTWhileStatement stm = (IASTWhileStatement)parent;
			needBrace = (node == stm.getBody());
		}
		if (parent instanceof IASTDoStatement) {
			IASTDoStatement stm = (IASTDoStatement)parent;
			needBrace = (node == stm.getBody());
		}
		if (parent instanceof IASTFunctionDefinition ) {
			needBrace = (node == ((IASTFunctionDefinition) parent).getBody());
		}

		if (needBrace) {
			before = "{" + (before == null ? "" : before);
			after = (after == null ? "" : after) + "}";
		}

		// Repeated wraps on the same node are concatenated. The earlier text comes first in both
		// the code before and the code after the node.
		if (before != null) {
			String before_ = insertBefore.get(node);
			if (before_ != null)
				before = before_ + before;
			insertBefore.put(node, before);
		}
		if (after != null) {
			String after_ = insertAfter.get(node);
			if (after_ != null)
				after = after_ + after;
			insertAfter.put(node, after);
		}
	}
}
