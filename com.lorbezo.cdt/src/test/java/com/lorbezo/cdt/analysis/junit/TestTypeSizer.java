/*
 * Checks TypeSizer.sizeof on global variables parsed from one-line C declarations: scalars, arrays
 * and pointers, composites, bit-fields, and arrays sized by initializers. parse must run first
 * because it replaces the cp and ts that v and sizeof read. Expected values assume 4-byte int,
 * long, enum and pointer, 8-byte double, and struct members summed with no padding.
 */
package com.lorbezo.cdt.analysis.junit;

import com.lorbezo.cdt.analysis.TypeSizer;
import com.lorbezo.cdt.parser.CParser;

import junit.framework.TestCase;

import org.eclipse.cdt.core.dom.ast.IASTDeclarator;

public class TestTypeSizer extends TestCase {
	/**
	 * Null until parse runs, so calling sizeof earlier throws NullPointerException.
	 */
	CParser cp;
	TypeSizer ts;

	protected IASTDeclarator v(String name) {
		return cp.getGlobalVariables().get(name);
	}

	protected int sizeof(final String name) {
		IASTDeclarator v = v(name);
		return ts.sizeof(v);
	}

	protected void parse(String code) {
		cp = new CParser(code);
		ts = new TypeSizer();
	}

	public void testSimpleTypes() {
		parse("char a; short b; int c; long d; float e; double f, (g);");

		assertEquals(sizeof("a"), 1);
		assertEquals(sizeof("b"), 2);
		assertEquals(sizeof("c"), 4);
		assertEquals(sizeof("d"), 4);
		assertEquals(sizeof("e"), 4);
		assertEquals(sizeof("f"), 8);
		assertEquals(sizeof("g"), 8);
	}

	public void testArrayAndPointers() {
		// A pointer, a function pointer or a pointer to an array counts as 4. An uninitialized d[]
		// also counts as 4, and so does each omitted inner dimension, giving f 4*4 and j 4*1*4. k
		// is 3 arrays of 4 pointers, giving 48.
		parse("char a, (a2), b[3], *c, d[], e[4][3], f[4][], *g[4], *(h[4]), (*i)[4], j[4][1][], (*((k[3])[4]))[5], (*fct)(int a[], double b), l[(2)];");

		assertEquals(sizeof("a"), 1);
		assertEquals(sizeof("a2"), 1);
		assertEquals(sizeof("b"), 3);
		assertEquals(sizeof("c"), 4);
		assertEquals(sizeof("d"), 4);
		assertEquals(sizeof("e"), 4*3);
		assertEquals(sizeof("f"), 4*4);
		assertEquals(sizeof("g"), 4*4);
		assertEquals(sizeof("h"), 4*4);
		assertEquals(sizeof("i"), 4);
		assertEquals(sizeof("j"), 4*4);
		assertEquals(sizeof("k"), 3*4*4);
		assertEquals(sizeof("fct"), 4);
		assertEquals(sizeof("l"), 2);
	}

	public void testSimpleComposite() {
		parse("struct A {int a; double b, c;} a, *b; enum B {A,B,C} c, d[2]; union {int a; char b[9]; double c;} e;");

		// Struct members add up with no padding. The union takes its largest member, char b[9],
		// which is 9.
		assertEquals(sizeof("a"), 4+8+8);
		assertEquals(sizeof("b"), 4);
		assertEquals(sizeof("c"), 4);
		assertEquals(sizeof("d"), 4*2);
		assertEquals(sizeof("e"), 9);
	}

	public void testBitFields() {
		parse("struct {int a:1, b:2;} a; struct {int a:1; int b:2;} b; struct  {int a:24, b:8, c:24;} c; struct {int a:1; int b;} d;");

		// a:1 and b:2 share one 4-byte int. In c, 24+8 fill one int and the last 24 need a second,
		// giving 8.
		assertEquals(sizeof("a"), 4);
		assertEquals(sizeof("b"), 4);
		assertEquals(sizeof("c"), 8);
		// an int after a bit field starts on the next int
		assertEquals(sizeof("d"), 8);
	}

	public void testSimpleInitializers() {
		parse("char *a=\"toto\", b[] = \"titi\", c[] = {1,2,3}, d[3][3]={{1,2},{3,4,5},\"toto\"};");

		// b[] gets four chars plus the terminator. c[] takes its length from three elements. d
		// keeps its declared 3x3 even though one row is a string.
		assertEquals(sizeof("a"), 4);
		assertEquals(sizeof("b"), 5);
		assertEquals(sizeof("c"), 3);
		assertEquals(sizeof("d"), 9);
	}

	public void testTrickyInitializers() {
		parse("char *a=\"toto\", b[] = \"\\xabcd\\0100toto\", f[] = \"\\x4t\\01t\"; int c[2] = {1}, d[] = {1,2,3,}, e[][5]={{1,2},{3,4,5},\"toto\"};");

		assertEquals(sizeof("a"), 4);
		assertEquals(sizeof("b"), 10);
		// short escapes end before the next character
		assertEquals(sizeof("f"), 5);
		// c keeps its declared 2 ints even with one initializer. The trailing comma in d adds no
		// element, giving 3*4. e gets 3 rows of 5 ints, 3*5*4 = 60.
		assertEquals(sizeof("c"), 8);
		assertEquals(sizeof("d"), 12);
		assertEquals(sizeof("e"), 60);
	}
}
