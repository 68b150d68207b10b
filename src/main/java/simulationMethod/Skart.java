package simulationMethod;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Random;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.TDistribution;

import PBN.BitSetPBN;
import PBN.PBN_2;
import PBN.Property;
import userInterface.AssaLog;

/**
 * The Skart sequential batch-means procedure (Tafazzoli, Steiger and Wilson), shared by its three
 * engines and run on the indicator of each property in turn, on a trajectory of its own. The
 * batch size grows until the batch means pass von Neumann's randomness test; the interval from
 * the batch means is widened for their lag-1 autocorrelation and corrected for their skewness;
 * the batches grow until its half-width is within the precision. The engines differ only in
 * where the batches come from.
 */
abstract class Skart extends SimulationMethod {
	/** Batch count of Skart's first sample. */
	static final int K = 1280;
	/** Size of the randomness test, as in Skart. */
	private static final double ALPHA_RAN = 0.2;

	/**
	 * pbn may be null; the PBN handed to run, or the one from setPBN, takes its place.
	 */
	Skart(PBN_2 pbn, AssaLog assalog) {
		super(assalog);
		this.pbn = pbn;
	}

	/**
	 * The batches of one property's indicator on a fresh trajectory. The first batch of every
	 * trajectory is its warm-up and is never handed out, so the warm-up grows with the batches.
	 */
	interface Batches {
		/**
		 * Make the batch size at least m.
		 * 
		 * @return the batch size now used.
		 */
		long resize(long m);

		/**
		 * Simulate as far as needed for about k batches after the warm-up.
		 * 
		 * @return their means.
		 */
		double[] means(int k);
	}

	/**
	 * @return the batches of property p on a new trajectory of the PBN.
	 */
	protected abstract Batches batches(BitSetPBN pbn, Property p);

	@Override
	public double[][] run(PBN_2 pbn, boolean all) {
		return timed(pbn, all, (b, props) -> {
			double[][] result = new double[2][props.size()];
			for (int p = 0; p < props.size(); p++) {
				// Each property gets fresh batches on a new trajectory, so properties share no
				// samples.
				double[] r = skart(batches(b, props.get(p)));
				result[0][p] = r[0];
				result[1][p] = r[1];
			}
			return result;
		});
	}

	/**
	 * @return {estimate, observations in the batches used}.
	 */
	private double[] skart(Batches src) {
		// the i.i.d. worst case 0.25 (z / precision)^2, what TwoState gives a property never seen
		// to change
		double z = new NormalDistribution().inverseCumulativeProbability((1 + confidence) / 2);
		// At confidence 0.95, z is about 1.96. With precision 0.01, cap is 0.25 * 196^2 = 9604
		// observations.
		double cap = 0.25 * (z / precision) * (z / precision);
		long m = src.resize(1);
		double[] y = src.means(K);
		while (!independent(y)) {
			// Rounded up, sizes go 1, 2, 3, 5, 8; Merged raises each one to a power of two.
			m = src.resize((long) Math.ceil(m * Math.sqrt(2)));
			y = src.means(K);
		}
		while (true) {
			int k = y.length;
			double mean = 0, ss = 0, lag = 0, cube = 0;
			for (double v : y) {
				mean += v / k;
			}
			for (int j = 0; j < k; j++) {
				double d = y[j] - mean;
				ss += d * d;
				cube += d * d * d;
				lag += j + 1 < k ? d * (y[j + 1] - mean) : 0;
			}
			double half = 0;
			if (ss > 0) {
				// Only reached when ss > 0. k is at least K, so k - 1 and k - 2 are positive.
				double s2 = ss / (k - 1);
				// Lag-1 autocorrelation of the batch means.
				double phi = lag / ss;
				// Positive correlation left between batches widens the interval.
				double a = phi > 0 ? (1 + phi) / (1 - phi) : 1;
				double skew = k / ((k - 1.0) * (k - 2.0)) * cube / Math.pow(s2, 1.5);
				double t = new TDistribution(k - 1).inverseCumulativeProbability((1 + confidence) / 2);
				double se = Math.sqrt(a * s2 / k);
				// The interval is [mean - G(t) se, mean - G(-t) se]; G is Willink's skewness
				// correction, so the two sides differ and the wider counts.
				double beta = skew / (6 * Math.sqrt(k));
				half = Math.max(willink(t, beta), -willink(-t, beta)) * se;
			}
			// Constant batch means are accepted only once the observations reach the cap; until
			// then the batches double.
			if (half <= precision && (ss > 0 || (double) k * m >= cap)) {
				// The observations counted are k batches of m steps; the warm-up batch is not
				// counted.
				return new double[] { mean, (double) k * m };
			}
			// The half-width falls as one over the root of the batch size.
			double grow = ss > 0 ? Math.max(half * half / (precision * precision), 1.1) : 2;
			// For example, half 0.02 with precision 0.01 gives grow 4. The 1.1 floor keeps a near
			// miss growing, and constant means double.
			m = src.resize((long) Math.ceil(m * grow));
			y = src.means(K);
		}
	}

	/**
	 * Willink's skewness-adjusted quantile G(z) = ((1 + 6 beta (z - beta))^(1/3) - 1) / (2 beta).
	 */
	private static double willink(double z, double beta) {
		// Near beta 0 the formula becomes 0/0; its limit is z itself.
		return Math.abs(beta) < 1e-12 ? z : (Math.cbrt(1 + 6 * beta * (z - beta)) - 1) / (2 * beta);
	}

	/**
	 * Von Neumann's test of the batch means against positive serial correlation: the statistic
	 * 1 - sum of squared successive differences / (2 sum of squares) is about normal with mean 0
	 * and variance (k-2) / ((k-1)(k+1)) when they are independent. Constant means pass.
	 */
	static boolean independent(double[] y) {
		int k = y.length;
		double mean = Arrays.stream(y).average().orElse(0), ss = 0, diff = 0;
		for (int j = 0; j < k; j++) {
			ss += (y[j] - mean) * (y[j] - mean);
			diff += j + 1 < k ? (y[j + 1] - y[j]) * (y[j + 1] - y[j]) : 0;
		}
		// All-equal means would divide by zero below, so they count as independent.
		if (ss == 0) {
			return true;
		}
		double c = 1 - diff / (2 * ss);
		double z = new NormalDistribution().inverseCumulativeProbability(1 - ALPHA_RAN);
		// The test is one-sided, so only a large c fails. At k = 1280 the bound is about 0.8416 *
		// 0.0279, roughly 0.0235.
		return c <= z * Math.sqrt((k - 2.0) / ((k - 1.0) * (k + 1.0)));
	}

	/**
	 * Batches that keep only their sums, so a trajectory of any length fits: the batch size grows
	 * by powers of two, merging neighbouring batches.
	 */
	static final class Merged implements Batches {
		private final BitSetPBN pbn;
		private final Property p;
		private final Random r = new Random();
		private BitSet state;
		/**
		 * partSum and partLen belong to the batch still being filled.
		 */
		private long m = 1, partSum, partLen;
		private long[] sums = new long[0];
		private int full;

		Merged(BitSetPBN pbn, Property p) {
			this.pbn = pbn;
			this.p = p;
			state = pbn.randomState(r);
		}

		@Override
		public long resize(long size) {
			int f = 1;
			// f is the smallest power of two with m f at least size, so m stays a power of two.
			// For example, m 4 and size 6 give f 2 and m 8.
			while (m * f < size) {
				f *= 2;
			}
			if (f > 1) {
				int merged = 0;
				// Each group of f complete batches becomes one. Writing in place works because
				// merged never passes j.
				for (int j = 0; j + f <= full; j += f, merged++) {
					long sum = 0;
					for (int l = 0; l < f; l++) {
						sum += sums[j + l];
					}
					sums[merged] = sum;
				}
				// The complete batches left over join the batch being filled.
				for (int j = merged * f; j < full; j++) {
					partSum += sums[j];
					// The leftovers are fewer than f old batches plus the partial one, so partLen
					// stays below the new m.
					partLen += m;
				}
				full = merged;
				m *= f;
			}
			return m;
		}

		@Override
		public double[] means(int k) {
			// The array needs k + 1 slots because slot 0 holds the warm-up batch.
			if (sums.length < k + 1) {
				sums = Arrays.copyOf(sums, k + 1);
			}
			// Steps are drawn only until k batches beyond the warm-up are complete; earlier
			// batches are reused, not redrawn.
			while (full < k + 1) {
				state = pbn.nextState(state, r);
				partSum += p.holds(state) ? 1 : 0;
				if (++partLen == m) {
					sums[full++] = partSum;
					partSum = partLen = 0;
				}
			}
			double[] y = new double[k];
			for (int j = 0; j < k; j++) {
				// sums[0] is the warm-up and is skipped; batches past k + 1 go unused.
				y[j] = (double) sums[j + 1] / m;
			}
			return y;
		}
	}
}
