package simulationMethod;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.distribution.NormalDistribution;

import PBN.BitSetPBN;
import PBN.PBN_2;
import PBN.Property;
import functionLib.Parameters;
import userInterface.AssaLog;

/**
 * The two-state Markov chain approach of Raftery and Lewis, shared by its three engines. The
 * indicator of a property, thinned by k, is taken as a two-state Markov chain, k chosen so that
 * the thinned series is first-order; alpha = P(0->1) and beta = P(1->0) are estimated from the
 * thinned series and give the burn-in m and the sample size N. The run is extended and the
 * estimates renewed until it covers (m + N) k steps; the estimate is the share of 1s in the
 * last N samples, one every k steps. With several chains (the parallel engine) the transition
 * counts are pooled, each chain drops its own burn-in and supplies N / chains of the sample.
 */
abstract class TwoState extends SimulationMethod {
	/** First length of each chain, in samples of the smallest thinning, before any estimate. */
	private static final int INITIAL = 1000;

	/** Accuracy of the burn-in: distance to the stationary law it leaves. */
	protected double epsilon = Parameters.epsilon;
	/** Smallest thinning tried: one sample every k steps. */
	protected int k = 1;
	/** Number of chains, each on its own thread. */
	protected int chains = 1;

	TwoState(AssaLog assalog) {
		super(assalog);
	}

	@Override
	public double[][] run(PBN_2 pbn, boolean all) {
		return timed(pbn, all, this::estimate);
	}

	/**
	 * Burn-in of a two-state chain: m = log(eps (a+b) / max(a,b)) / log|1-a-b|, rounded up. A
	 * chain that forgets its start in one step (a+b = 1) needs none.
	 */
	static long burnIn(double a, double b, double eps) {
		double lambda = Math.abs(1 - a - b);
		// For example, a 0.1, b 0.2 and eps 0.001 give lambda 0.7 and m = ln(0.0015) / ln(0.7),
		// about 18.2, so 19.
		double m = Math.log(eps * (a + b) / Math.max(a, b)) / Math.log(lambda);
		// NaN or a non-positive m (lambda 0 or 1) means no burn-in.
		return m > 0 && lambda < 1 ? (long) Math.ceil(m) : 0;
	}

	/**
	 * Sample size of a two-state chain: N = a b (2-a-b) / (a+b)^3 (z / precision)^2, rounded up,
	 * at least 1.
	 */
	static long sampleSize(double a, double b, double precision, double z) {
		// For example, a 0.1, b 0.2, precision 0.01 and z 1.96 give 0.034 / 0.027 * 38416, about
		// 48376.
		double n = a * b * (2 - a - b) / Math.pow(a + b, 3) * (z / precision) * (z / precision);
		return Math.max(1, (long) Math.ceil(n));
	}

	/**
	 * Counts of consecutive triples (i, j, l) of the series taken every k steps, ending at step
	 * len - 1, pooled over the series; the triple's index is 4i + 2j + l.
	 */
	static long[] triples(List<BitSet> series, long len, int k) {
		long[] t = new long[8];
		for (BitSet s : series) {
			// x starts at the first value at or after 2k that is congruent to len - 1 mod k, so
			// the last triple ends at len - 1. For example, len 10 and k 3 give x = 6, 9.
			for (int x = (int) ((len - 1) % k + 2 * k); x < len; x += k) {
				t[(s.get(x - 2 * k) ? 4 : 0) + (s.get(x - k) ? 2 : 0) + (s.get(x) ? 1 : 0)]++;
			}
		}
		return t;
	}

	/**
	 * The thinning of Raftery and Lewis: from k upward, the smallest k for which the series taken
	 * every k steps is better fitted by a first-order than by a second-order Markov chain, that
	 * is BIC = G^2 - 2 ln(n - 2) < 0, G^2 the likelihood-ratio statistic of the two fits and n
	 * the thinned length. The largest k that leaves triples ends the search.
	 */
	static int thinning(List<BitSet> series, long len, int k) {
		// A k is tested only while (len - 1) / (k + 1) is at least 2; otherwise it is returned
		// untested.
		for (; (len - 1) / (k + 1) >= 2; k++) {
			long[] t = triples(series, len, k);
			double g2 = 0;
			long count = 0;
			for (int x = 0; x < 8; x++) {
				count += t[x];
				if (t[x] > 0) {
					// the first-order fit of the triple: n(i,j) n(j,l) / n(j)
					int j = x & 2;
					long ij = t[x & 6] + t[x & 6 | 1], jl = t[x & 3] + t[x & 3 | 4];
					long nj = t[j] + t[j | 1] + t[j | 4] + t[j | 5];
					// ij, jl and nj each include t[x], so none of them is zero here.
					g2 += 2 * t[x] * Math.log((double) t[x] * nj / ((double) ij * jl));
				}
			}
			// count is the pooled number of triples, the n - 2 of the BIC.
			if (g2 - 2 * Math.log(count) < 0) {
				break;
			}
		}
		return k;
	}

	/**
	 * Estimate all properties on the same chains. Each property gets its own thinning; burn-in
	 * and sample size are worked out on the thinned series and reported in steps.
	 * 
	 * @return row 0 the estimates, row 1 the sample sizes in steps, row 2 the thinning k of the
	 *         properties.
	 */
	protected double[][] estimate(BitSetPBN pbn, List<Property> props) {
		int np = props.size();
		double z = new NormalDistribution().inverseCumulativeProbability((1 + confidence) / 2);
		// A property seen never to change gets the i.i.d. worst-case sample before it is taken
		// as constant.
		long cap = (long) Math.ceil(0.25 * (z / precision) * (z / precision) / chains) * k;
		List<Chain> cs = new ArrayList<Chain>();
		for (int c = 0; c < chains; c++) {
			cs.add(new Chain(pbn, props));
		}
		long[] size = new long[np];
		int[] thin = new int[np];
		// len is counted in steps and is shared by all chains.
		long len = (long) INITIAL * k;
		while (true) {
			extend(cs, len);
			long need = 0;
			for (int p = 0; p < np; p++) {
				List<BitSet> series = new ArrayList<BitSet>();
				for (Chain c : cs) {
					series.add(c.series[p]);
				}
				// The thinning is worked out again on every longer run, so it can change as the
				// series grows.
				thin[p] = thinning(series, len, k);
				long[] t = triples(series, len, thin[p]);
				// transitions j -> l of the thinned series: 0 -> 1, from 0, 1 -> 0, from 1
				long n01 = t[1] + t[5], from0 = n01 + t[0] + t[4];
				long n10 = t[2] + t[6], from1 = n10 + t[3] + t[7];
				if (n01 == 0 || n10 == 0) {
					// No estimate of a or b yet: double the run, up to the cap.
					size[p] = len / thin[p] * chains;
					// Doubling stops at the cap. Once len reaches the cap, this property asks for
					// no more steps.
					need = Math.max(need, len < cap ? Math.min(2 * len, cap) : len);
				} else {
					double a = (double) n01 / from0, b = (double) n10 / from1;
					size[p] = sampleSize(a, b, precision, z);
					// Each chain needs its burn-in plus its share of N, rounded up, in thinned
					// samples; times the thinning gives steps.
					need = Math.max(need, (burnIn(a, b, epsilon) + (size[p] + chains - 1) / chains) * thin[p]);
				}
			}
			if (need <= len) {
				break;
			}
			// Chains index their series by int.
			if (need >= Integer.MAX_VALUE) {
				throw new IllegalStateException("The required sample is too large for the chains' memory.");
			}
			len = need;
		}
		double[][] result = new double[3][np];
		for (int p = 0; p < np; p++) {
			// the sample is taken every k steps, ending at the last step
			long per = Math.min(len / thin[p], (size[p] + chains - 1) / chains);
			long ones = 0;
			for (Chain c : cs) {
				for (long i = 0; i < per; i++) {
					// The samples are read backwards from the last step, so the burn-in at the
					// start is never used.
					ones += c.series[p].get((int) (len - 1 - i * thin[p])) ? 1 : 0;
				}
			}
			result[0][p] = (double) ones / (per * chains);
			result[1][p] = per * chains * thin[p];
			result[2][p] = thin[p];
		}
		return result;
	}

	/**
	 * Bring every chain to len thinned samples, each chain on a thread of its own.
	 */
	private void extend(List<Chain> cs, long len) {
		List<Runnable> tasks = new ArrayList<Runnable>();
		for (Chain c : cs) {
			tasks.add(() -> c.extend((int) len));
		}
		inParallel(chains, tasks);
	}

	/**
	 * One trajectory with the indicator series of each property, one entry a step.
	 */
	private final class Chain {
		private final BitSetPBN pbn;
		private final List<Property> props;
		/**
		 * Each chain has its own Random, so chains on different threads share no generator.
		 */
		private final Random r = new Random();
		private BitSet state;
		private int length;
		final BitSet[] series;

		Chain(BitSetPBN pbn, List<Property> props) {
			this.pbn = pbn;
			this.props = props;
			series = new BitSet[props.size()];
			for (int p = 0; p < series.length; p++) {
				series[p] = new BitSet();
			}
			state = pbn.randomState(r);
		}

		void extend(int to) {
			// Only the steps past length are drawn; the earlier ones are kept.
			for (; length < to; length++) {
				state = pbn.nextState(state, r);
				for (int p = 0; p < series.length; p++) {
					series[p].set(length, props.get(p).holds(state));
				}
			}
		}
	}
}
