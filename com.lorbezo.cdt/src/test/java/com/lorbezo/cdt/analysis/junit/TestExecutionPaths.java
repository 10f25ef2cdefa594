/*
 * Tests that CParser reproduces its input text and finds the function named func. Tests that the
 * min, max, average and standard deviation reported by ExecutionPaths match values recomputed by
 * iterating every path with a Weighter. Both kinds of test share two fixed C sources: one with an
 * if/else, and one with a for loop over locals of a typedef'd struct.
 */
package com.lorbezo.cdt.analysis.junit;

import com.lorbezo.cdt.analysis.ExecutionPath;
import com.lorbezo.cdt.analysis.ExecutionPaths;
import com.lorbezo.cdt.analysis.ExecutionPathsBuilder;
import com.lorbezo.cdt.parser.CParser;

import junit.framework.TestCase;

public class TestExecutionPaths extends TestCase {
	/**
	 * Key used to look up the parsed function in getFunctions.
	 */
	static final String func = "func";

	static final String simpleCode = code(
		"int func(int a, int b[4], double *c) {",
		"   int d, e[4];",
		"   if(a) {b[0]=4;}",
		"   else {int e = 5; b[1] = e;}",
		"}");

	/**
	 * Covers a typedef with an array, a bit-field, a nested enum and a pointer to an undeclared
	 * struct, plus a loop with block-local declarations.
	 */
	static final String complexCode = code(
		"typedef struct {",
		"  int a[4];",
		"  int b:1;",
		"  enum toto {A,B,C} titi;",
		"  struct UNK *u;",
		"} cpx;",
		"void func() {",
		"   cpx c, c[3];",
		"   int i;",
		"   for(i=0; i<10; ++i) {",
		"      double f;",
		"      double g[] = {1,2};",
		"   }",
		"}");

	/**
	 * Puts "\n" between lines but not after the last, so ("a", "b") becomes "a\nb".
	 */
	protected static String code(String... lines) {
		StringBuilder sb = new StringBuilder();
		for(String s : lines) {
			if(sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(s);
		}
		return sb.toString();
	}

	public void testParserOnSimpleCode() {
		CParser cp = new CParser(simpleCode);
		assertNotNull(cp.getUnit());
		String parsedCode = cp.getUnitCode();
		// getUnitCode must return the source byte for byte, including the newlines inserted by
		// code.
		assertEquals(parsedCode, simpleCode);
		assertNotNull(cp.getFunctions().get(func));
	}

	public void testParserOnComplexCode() {
		CParser cp = new CParser(complexCode);
		assertNotNull(cp.getUnit());
		String parsedCode = cp.getUnitCode();
		assertEquals(parsedCode, complexCode);
		assertNotNull(cp.getFunctions().get(func));
	}

	/**
	 * One pass counts paths and accumulates the sum and the sum of squares of their weights. For
	 * example, weights 2 and 4 give nb 2, sum 6 and sum2 20, so the average is 3 and the deviation
	 * is sqrt(10 - 9) = 1.
	 */
	protected void testMinMaxAvgStdDev(String code, ExecutionPath.Weighter w) {
		ExecutionPaths exps = ExecutionPathsBuilder.getDefault()
			.forFunction(new CParser(code).getFunctions().get(func));
		ExecutionPath min = null, max = null;
		double sum = 0, sum2 = 0;
		long nb = 0;
		long lmin = 0, lmax = 0;
		for(ExecutionPath ep: exps) {
			int len = w.weight(ep);
			nb++;
			sum += len;
			sum2 += len*len;

			// Strict comparisons keep the first path seen among ties, and only sizes are compared
			// with getMin/getMax below, so a tie resolved to a different path still passes.
			if(min == null || len < lmin) {
				min = ep;
				lmin = len;
			}
			if(max == null || len > lmax) {
				max = ep;
				lmax = len;
			}
		}
		// With no paths, min stays null and this line throws NullPointerException.
		assertEquals(exps.getMin(w).size(), min.size());
		assertEquals(exps.getMax(w).size(), max.size());
		assertEquals(exps.averagePathLength(w), sum/nb);
		// Population deviation computed as sqrt(E[x²] − E[x]²), with no n−1 correction.
		assertEquals(exps.standardDeviationOfPathLengths(w),
				Math.sqrt(sum2/nb - sum*sum/(nb*nb)));
	}

	public void testMinMaxAvgStdDevOnSimpleCode() {
		testMinMaxAvgStdDev(simpleCode, ExecutionPath.Weighter.DEFAULT);
	}

	public void testMinMaxAvgStdDevOnComplexCode() {
		testMinMaxAvgStdDev(complexCode, ExecutionPath.Weighter.DEFAULT);
	}
}
