/*
 * Computes the storage size of C declarations from an Eclipse CDT syntax tree, in bits internally
 * and in bytes through sizeof. Sizing walks outward from a declarator to its declaration
 * specifier. Pointers and array dimensions are resolved at the declarator, and the base type is
 * sized as a primitive, a struct or union body, an enum, or a typedef, struct, union or enum
 * definition found by name in the translation unit. The name lookups fill their maps on first use
 * and reuse them while those maps are non-empty. Struct layout pads each member to the default
 * alignment except between bit fields, which is signalled through the shared alignment flag.
 */
package com.lorbezo.cdt.analysis;

import com.lorbezo.cdt.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTArrayDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTArrayModifier;
import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTElaboratedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTFieldDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTInitializer;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTInitializerList;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNamedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

/**
 * Primitive sizes come from the protected size methods, with int, long, enums and pointers at 4
 * bytes and the default alignment at 4 bytes.
 */
public class TypeSizer {

	/**
	 * Maps each typedef name to the innermost declarator, which carries the name and any pointer
	 * operators.
	 */
	protected final Map<String, IASTDeclarator> typedefMap = new HashMap<String, IASTDeclarator>();
	/**
	 * Keyed by tag name; a later definition with the same name replaces an earlier one.
	 */
	protected final Map<String, IASTDeclSpecifier> structMap = new HashMap<String, IASTDeclSpecifier>();
	protected final Map<String, IASTDeclSpecifier> unionMap = new HashMap<String, IASTDeclSpecifier>();
	protected final Map<String, IASTDeclSpecifier> enumMap = new HashMap<String, IASTDeclSpecifier>();

	/**
	 * Rounds the bit size up to whole bytes: a 3-bit field gives align(3, 8) = 8, which is 1 byte.
	 */
	public int sizeof(IASTDeclarator decl) {
		decl.getRawSignature();
		return align(bitSize(decl), 8) / 8;
	}

	/**
	 * Every declarator of a simple declaration is counted, so "int a, b;" gives 64 bits, which is
	 * 8 bytes.
	 */
	public int sizeof(IASTDeclaration decl) {
		decl.getRawSignature();
		return align(bitSize(decl), 8) / 8;
	}

	/**
	 * Scans only the unit's top-level typedef declarations. The scan runs while the map is empty,
	 * so a unit without typedefs is rescanned on every call.
	 */
	protected IASTDeclarator getTypedef(IASTTranslationUnit unit, String name) {
		if (typedefMap.isEmpty()) {
			for (IASTDeclaration decl : unit.getDeclarations()) {
				if (decl instanceof IASTSimpleDeclaration) {
					IASTSimpleDeclaration sd = (IASTSimpleDeclaration) decl;
					if (sd.getDeclSpecifier().getStorageClass() == IASTDeclSpecifier.sc_typedef) {
						for (IASTDeclarator d : sd.getDeclarators()) {
							while (d.getNestedDeclarator() != null) {
								d = d.getNestedDeclarator();
							}
							typedefMap.put(d.getName().toString(), d);
						}
					}
				}
			}
		}
		return typedefMap.get(name);
	}

	/**
	 * Visits every declaration specifier in the name's translation unit and keeps struct
	 * definitions by tag name; an unknown name yields null.
	 */
	protected IASTDeclSpecifier getStruct(final IASTName name) {
		if (structMap.isEmpty()) {
			name.getTranslationUnit().accept(new ASTVisitor() {
				{
					shouldVisitDeclSpecifiers = true;
					shouldVisitBaseSpecifiers = true;
				}

				@Override
				public int visit(IASTDeclSpecifier declSpec) {
					if (declSpec instanceof IASTCompositeTypeSpecifier
							&& ((IASTCompositeTypeSpecifier) declSpec).getKey() == IASTCompositeTypeSpecifier.k_struct) {
						structMap.put(((IASTCompositeTypeSpecifier) declSpec).getName().toString(), declSpec);
					}
					return super.visit(declSpec);
				}
			});
		}
		return structMap.get(name.toString());
	}

	/**
	 * Same scan as getStruct, keeping union definitions.
	 */
	protected IASTDeclSpecifier getUnion(final IASTName name) {
		if (unionMap.isEmpty()) {
			name.getTranslationUnit().accept(new ASTVisitor() {
				{
					shouldVisitDeclSpecifiers = true;
					shouldVisitBaseSpecifiers = true;
				}

				@Override
				public int visit(IASTDeclSpecifier declSpec) {
					if (declSpec instanceof IASTCompositeTypeSpecifier
							&& ((IASTCompositeTypeSpecifier) declSpec).getKey() == IASTCompositeTypeSpecifier.k_union) {
						unionMap.put(((IASTCompositeTypeSpecifier) declSpec).getName().toString(), declSpec);
					}
					return super.visit(declSpec);
				}
			});
		}
		return unionMap.get(name.toString());
	}

	/**
	 * Same scan, keeping enum specifiers by name.
	 */
	protected IASTDeclSpecifier getEnum(final IASTName name) {
		if (enumMap.isEmpty()) {
			name.getTranslationUnit().accept(new ASTVisitor() {
				{
					shouldVisitDeclSpecifiers = true;
					shouldVisitBaseSpecifiers = true;
				}

				@Override
				public int visit(IASTDeclSpecifier declSpec) {
					if (declSpec instanceof IASTEnumerationSpecifier) {
						enumMap.put(((IASTEnumerationSpecifier) declSpec).getName().toString(), declSpec);
					}
					return super.visit(declSpec);
				}
			});
		}
		return enumMap.get(name.toString());
	}

	/**
	 * Returns bits: a bit field gives its width, and otherwise the element count times the element
	 * size.
	 */
	protected int bitSize(IASTDeclarator decl) {
		boolean pointer = decl.getPointerOperators().length > 0;

		int len = 1;
		if (decl instanceof IASTArrayDeclarator) {
			IASTArrayDeclarator ary = (IASTArrayDeclarator) decl;
			IASTArrayModifier[] mods = ary.getArrayModifiers();

			// Dimensions are walked from last to first, multiplying len by each constant. An empty
			// last dimension without an initializer makes the declarator pointer-sized; an empty
			// first dimension takes the initializer's element count. For "int a[][3] =
			// {{1,2,3},{4,5,6}}", i=1 gives len 3 and i=0 multiplies by the list size 2, so 6 × 32
			// = 192 bits.
			for (int i = mods.length; --i >= 0;) {
				IASTArrayModifier mod = mods[i];
				if (mod.getConstantExpression() == null) {
					if (i == mods.length - 1) {
						if (ary.getInitializer() == null) {
							pointer = true;
						} else {
							if (i == 0) {
								len = initializerSize(ary.getInitializer());
							} else {
								return unsupported(decl);
							}
						}
					} else {
						if (i > 0) {
							return unsupported(decl);
						}
						if (ary.getInitializer() == null) {
							return unsupported(decl);
						} else {
							len *= initializerSize(ary.getInitializer());
						}
					}
				} else {
					len *= ValueAnalyser.eval(mod.getConstantExpression()).intValue();
				}
			}
		}

		// A bit field returns its declared width whatever its base type, and a bit-field array is
		// rejected.
		if (decl instanceof IASTFieldDeclarator) {
			IASTFieldDeclarator field = (IASTFieldDeclarator) decl;
			if (len > 1) {
				return unsupported(decl.getParent());
			}
			return ValueAnalyser.eval(field.getBitFieldSize()).intValue();
		}

		// The element size comes from a pointer, from the enclosing declarator in nested forms, or
		// from the declaration's specifier.
		if (pointer) {
			return len * ptrSize() * 8;
		} else if (decl.getParent() instanceof IASTDeclarator) {
			return len * bitSize((IASTDeclarator) decl.getParent());
		} else if (decl.getParent() instanceof IASTSimpleDeclaration) {
			return len * bitSize(((IASTSimpleDeclaration) decl.getParent()).getDeclSpecifier());
		} else {
			return unsupported(decl.getParent());
		}
	}

	protected boolean isDec(char c) {
		if (c >= '0' && c <= '9') {
			return true;
		}
		return false;
	}

	protected boolean isHex(char c) {
		if (isDec(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
			return true;
		}
		return false;
	}

	/**
	 * Counts the elements an equals-initializer implies. A brace list gives its clause count. A
	 * string literal gives the characters between its quotes plus the terminator, so "ab\n" counts
	 * a, b and the escape as 3 and returns 4.
	 */
	protected int initializerSize(IASTInitializer init) {
		init.getRawSignature();
		if (init instanceof IASTEqualsInitializer) {
			IASTInitializerClause expression = ((IASTEqualsInitializer) init).getInitializerClause();
			if (expression instanceof IASTInitializerList) {
				IASTInitializerList list = (IASTInitializerList) expression;
				return list.getSize();
			} else if (expression instanceof IASTLiteralExpression) {
				switch (((IASTLiteralExpression) expression).getKind()) {
					case IASTLiteralExpression.lk_string_literal:
						// count characters between the quotes, an escape sequence counting as one
						String str = expression.toString();
						int len = 0;
						int l = str.length();
						for (int i = 1; i < l - 1; ++i) {
							char c = str.charAt(i);
							if (c == '\\' && i < l - 1) {
								i++;
								c = str.charAt(i);
								// A hex escape takes at most two hex digits after x, so "\x414"
								// counts as two characters.
								if (c == 'x' && i < l - 1) {
									int max = 2;
									do {
										i++;
										c = str.charAt(i);
									} while (--max > 0 && isHex(c) && i < l - 1);
									// the escape ends on its last digit
									if (!isHex(c)) i--;
									++len;
								} else if (isDec(c) && i < l - 1) {
									int max = 3;
									for (; --max > 0 && isDec(c) && i < l - 1; i++, c = str.charAt(i)) {
									}
									if (!isDec(c)) i--;
									++len;
								} else {
									++len;
								}
							} else {
								++len;
							}
						}
						return len + 1; // 0x00
					default:
						return unsupported(init.getParent());
				}
			}
		}
		return unsupported(init.getParent());
	}

	/**
	 * Given in bytes; align(int) multiplies it by 8, padding to 32 bits.
	 */
	protected int defaultAlignment() {
		return 4;
	}

	protected int charSize() {
		return 1;
	}

	protected int shortSize() {
		return 2;
	}

	protected int intSize() {
		return 4;
	}

	/**
	 * A long has the same size as an int.
	 */
	protected int longSize() {
		return intSize();
	}

	/**
	 * Every enum gets int size, whatever its enumerators.
	 */
	protected int enumSize(IASTEnumerationSpecifier.IASTEnumerator[] enumerators) {
		return intSize();
	}

	protected int ptrSize() {
		return intSize();
	}

	protected int floatSize() {
		return 4;
	}

	protected int doubleSize() {
		return 8;
	}

	/**
	 * Rounds pos up to the next multiple: align(13, 8) = 16 and align(16, 8) = 16.
	 */
	protected int align(int pos, int alignment) {
		return alignment * ((pos + alignment - 1) / alignment);
	}

	/**
	 * Pads only while the flag is set, so consecutive bit fields stay packed.
	 */
	protected int align(int pos) {
		return alignment ? align(pos, defaultAlignment() * 8) : pos;
	}

	/**
	 * Shared layout state. It is cleared after a bit field so that the next field is not padded,
	 * and it is set again before any other declarator is placed.
	 */
	protected boolean alignment = true;

	/**
	 * Reports the node's class name and source text through Utils.error, and casts the result to
	 * Integer so callers can return it as a size.
	 */
	protected int unsupported(IASTNode nd) {
		return (Integer) Utils.error("Unsupported " + nd.getClass().getSimpleName() + " \"" + nd.getRawSignature() + "\"");
	}

	protected int bitSize(IASTDeclSpecifier spec) {
		if (spec instanceof IASTCompositeTypeSpecifier) {
			return bitSize((IASTCompositeTypeSpecifier) spec);
		}
		if (spec instanceof IASTElaboratedTypeSpecifier) {
			return bitSize((IASTElaboratedTypeSpecifier) spec);
		}
		if (spec instanceof IASTEnumerationSpecifier) {
			return bitSize((IASTEnumerationSpecifier) spec);
		}
		if (spec instanceof IASTNamedTypeSpecifier) {
			return bitSize((IASTNamedTypeSpecifier) spec);
		}
		if (spec instanceof IASTSimpleDeclSpecifier) {
			return bitSize((IASTSimpleDeclSpecifier) spec);
		}
		return unsupported(spec);
	}

	/**
	 * Each declarator is sized before the flag changes, then placed after padding s; a run of bit
	 * fields leaves the flag cleared for the next member.
	 */
	protected int bitSize(IASTDeclaration decl) {
		if (decl instanceof IASTSimpleDeclaration) {
			int s = 0;
			for (IASTDeclarator declarator : ((IASTSimpleDeclaration) decl).getDeclarators()) {
				int bitsize = bitSize(declarator);

				if (!(declarator instanceof IASTFieldDeclarator)) {
					alignment = true;
				}
				s = align(s) + bitsize;
				if (declarator instanceof IASTFieldDeclarator) {
					alignment = false;
				}
			}
			return s;
		}
		return unsupported(decl);
	}

	/**
	 * A union is as large as its largest member. A struct sums its members, padding each one
	 * according to the flag its own sizing left. For "struct { int a:3; int b:5; }", s goes 3,
	 * then align(3) + 5 = 8 with the flag cleared, and the trailing padding gives 32 bits.
	 */
	protected int bitSize(IASTCompositeTypeSpecifier spec) {
		if (IASTCompositeTypeSpecifier.k_union == spec.getKey()) {
			int s = 0;
			for (IASTDeclaration decl : spec.getMembers()) {
				s = Math.max(s, bitSize(decl));
			}
			return s;
		} else if (IASTCompositeTypeSpecifier.k_struct == spec.getKey()) {
			int s = 0;
			boolean oldAlignment = alignment;
			// A member is sized first, so that the flag it leaves says whether it is padded.
			for (IASTDeclaration decl : spec.getMembers()) {
				int bits = bitSize(decl);
				s = align(s) + bits;
			}
			// After a trailing bit field, the restored caller flag decides the final padding. The
			// caller's flag is restored on both paths.
			if (!alignment) {
				alignment = oldAlignment;
				s = align(s);
			} else {
				alignment = oldAlignment;
			}
			return s;
		}
		return unsupported(spec);
	}

	protected int bitSize(IASTEnumerationSpecifier spec) {
		return enumSize(spec.getEnumerators()) * 8;
	}

	/**
	 * Tagged references are sized from their definition, which is looked up by name.
	 */
	protected int bitSize(IASTElaboratedTypeSpecifier spec) {
		if (spec.getKind() == IASTElaboratedTypeSpecifier.k_struct) {
			return bitSize(getStruct(spec.getName()));
		} else if (spec.getKind() == IASTElaboratedTypeSpecifier.k_union) {
			return bitSize(getUnion(spec.getName()));
		} else if (spec.getKind() == IASTElaboratedTypeSpecifier.k_enum) {
			return bitSize(getEnum(spec.getName()));
		} else {
			return unsupported(spec);
		}
	}

	/**
	 * A typedef is sized through its declarator, which applies the typedef's own pointers and
	 * arrays and then its specifier; a missing name is reported through Utils.error.
	 */
	protected int bitSize(IASTNamedTypeSpecifier spec) {
		String name = spec.getName().toString();
		IASTDeclarator typedef = getTypedef(spec.getTranslationUnit(), name);
		if (typedef == null) {
			return (Integer) Utils.error("Typedef not found: " + name);
		} else {
			return bitSize(typedef);
		}
	}

	/**
	 * An unspecified type with short or long, as in "long x", is sized like int. Other kinds, such
	 * as void or bool, are unsupported.
	 */
	protected int bitSize(IASTSimpleDeclSpecifier spec) {
		switch (spec.getType()) {
			case IASTSimpleDeclSpecifier.t_char:
				return charSize() * 8;
			case IASTSimpleDeclSpecifier.t_int:
			case IASTSimpleDeclSpecifier.t_unspecified:
				if (spec.isShort()) {
					return shortSize() * 8;
				} else if (spec.isLong()) {
					return longSize() * 8;
				}
				return intSize() * 8;
			case IASTSimpleDeclSpecifier.t_float:
				return floatSize() * 8;
			case IASTSimpleDeclSpecifier.t_double:
				return doubleSize() * 8;
		}
		return unsupported(spec);
	}
}
