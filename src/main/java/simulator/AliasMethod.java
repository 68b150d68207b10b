package simulator;

import java.util.Random;

/**
 * Draws indices from a fixed discrete distribution in constant time with Walker's alias method:
 * each of the n columns holds a share of its own index and, in the rest, one other index (its
 * alias), and all columns have the same total weight 1/n.
 */
public class AliasMethod {

	// chance of keeping the column's own index
	private final double[] prob;
	private final int[] alias;

	/**
	 * @param p
	 *            weights of the indices 0..p.length-1, not negative and not all 0; they are
	 *            rescaled to sum to 1
	 */
	public AliasMethod(double[] p) {
		int n = p.length;
		prob = new double[n];
		alias = new int[n];
		double sum = 0;
		for (double x : p) {
			sum += x;
		}
		// Columns below and above the mean weight, kept as two stacks of indices.
		double[] scaled = new double[n];
		int[] small = new int[n], large = new int[n];
		int ns = 0, nl = 0;
		for (int i = 0; i < n; i++) {
			// Scaled so that the mean column is 1. For example, weights 1 and 3 over n 2 give 0.5
			// and 1.5.
			scaled[i] = p[i] * n / sum;
			if (scaled[i] < 1) {
				small[ns++] = i;
			} else {
				large[nl++] = i;
			}
		}
		// Each small column is topped up from a large one, which may then become small itself.
		while (ns > 0 && nl > 0) {
			int s = small[--ns], l = large[--nl];
			prob[s] = scaled[s];
			alias[s] = l;
			// The large column gives up what fills s to 1. For example, 1.5 - (1 - 0.5) leaves 1.
			scaled[l] -= 1 - scaled[s];
			if (scaled[l] < 1) {
				small[ns++] = l;
			} else {
				large[nl++] = l;
			}
		}
		// What is left is full up to rounding errors.
		while (nl > 0) {
			prob[large[--nl]] = 1;
		}
		while (ns > 0) {
			prob[small[--ns]] = 1;
		}
	}

	/**
	 * Draws one index. It takes exactly one number from r, whatever the outcome, so that chains
	 * fed the same seeded Random stay coupled.
	 *
	 * @param r
	 *            source of randomness
	 * @return an index, with the probability of its weight
	 */
	public int next(Random r) {
		double u = r.nextDouble() * prob.length;
		// The product can round up to the length for very long tables.
		int column = Math.min((int) u, prob.length - 1);
		// The fractional part of u is the uniform draw within the column.
		return u - column < prob[column] ? column : alias[column];
	}
}
