/*
 * Checks that StackWeighter assigns fixed expected smallest and largest weights to the execution
 * paths of two C functions. Also checks that the aggregates from ExecutionPaths match values
 * recomputed over every path. code joins the given lines with "\n" between them, and each
 * fixture's expected bounds sit beside its source.
 */
package com.lorbezo.cdt.analysis.junit;

import com.lorbezo.cdt.analysis.ExecutionPath;
import com.lorbezo.cdt.analysis.ExecutionPaths;
import com.lorbezo.cdt.analysis.ExecutionPathsBuilder;
import com.lorbezo.cdt.parser.CParser;
import com.lorbezo.cdt.util.StackWeighter;

import junit.framework.TestCase;

public class TestStackUsage extends TestCase {
	static final String func = "func";

	static final String simpleCode = code(
		"int func(int a, int b[4], double *c) {",
		"   int d, e[4];",
		"   if(a) {b[0]=4;}",
		"   else {int e = 5; b[1] = e;}",
		"}");

	/**
	 * The expected range is 20 to 24 for the if/else function.
	 */
	static int simpleCodeMinStack = 20;
	static int simpleCodeMaxStack = simpleCodeMinStack + 4;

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
	 * 18*6 + 8 = 116 for the lightest path, and the heaviest adds 8 and 16 to reach 140.
	 */
	static int complexCodeMinStack = 18*6 + 8;
	static int complexCodeMaxStack = complexCodeMinStack + 8 + 16;

	/**
	 * For ("a", "b") it returns "a\nb", with no trailing newline.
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

	/**
	 * Recomputes count, sum, sum of squares and extremes in one pass over the paths. It then
	 * asserts the exact lightest and heaviest weights before comparing the aggregates.
	 */
	protected void testMinMaxAvgStdDev(String code, ExecutionPath.Weighter w, int minStack, int maxStack) {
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

			// Strict comparisons keep the first path among equal weights, so only sizes are
			// compared with getMin/getMax.
			if(min == null || len < lmin) {
				min = ep;
				lmin = len;
			}
			if(max == null || len > lmax) {
				max = ep;
				lmax = len;
			}
		}
		// lmin is a long and minStack an int, so the int widens and assertEquals(long, long) is
		// the overload chosen.
		assertEquals(lmin, minStack);
		assertEquals(lmax, maxStack);
		assertEquals(exps.getMin(w).size(), min.size());
		assertEquals(exps.getMax(w).size(), max.size());
		assertEquals(exps.averagePathLength(w), sum/nb);
		assertEquals(exps.standardDeviationOfPathLengths(w),
				Math.sqrt(sum2/nb - sum*sum/(nb*nb)));
	}

	/**
	 * Being protected and non-static, a subclass can override it to run these same bounds against
	 * another weighter.
	 */
	protected ExecutionPath.Weighter getStackWeighter() {
		return new StackWeighter();
	}

	public void testMinMaxAvgStdDevOnSimpleCode() {
		testMinMaxAvgStdDev(simpleCode, getStackWeighter(),
				simpleCodeMinStack, simpleCodeMaxStack);
	}

	public void testMinMaxAvgStdDevOnComplexCode() {
		testMinMaxAvgStdDev(complexCode, getStackWeighter(),
				complexCodeMinStack, complexCodeMaxStack);
	}
}
