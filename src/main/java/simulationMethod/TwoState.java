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
 * indicator of a property, thinned by k, is taken as a two-state Markov chain; alpha = P(0->1)
 * and beta = P(1->0) are estimated from the trajectory and give the burn-in m and the sample
 * size N. The run is extended and the estimates renewed until it covers m + N; the estimate is
 * the share of 1s in the last N. With several chains (the parallel engine) the transition counts
 * are pooled, each chain drops its own burn-in and supplies N / chains of the sample.
 */
abstract class TwoState extends SimulationMethod {
	/** First length of each chain, in thinned samples, before any estimate. */
	private static final int INITIAL = 1000;

	/** Accuracy of the burn-in: distance to the stationary law it leaves. */
	protected double epsilon = Parameters.epsilon;
	/** Thinning: one sample every k steps. */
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
		double m = Math.log(eps * (a + b) / Math.max(a, b)) / Math.log(lambda);
		// NaN or a non-positive m (lambda 0 or 1) means no burn-in.
		return m > 0 && lambda < 1 ? (long) Math.ceil(m) : 0;
	}

	/**
	 * Sample size of a two-state chain: N = a b (2-a-b) / (a+b)^3 (z / precision)^2, rounded up,
	 * at least 1.
	 */
	static long sampleSize(double a, double b, double precision, double z) {
		double n = a * b * (2 - a - b) / Math.pow(a + b, 3) * (z / precision) * (z / precision);
		return Math.max(1, (long) Math.ceil(n));
	}

	/**
	 * Estimate all properties on the same chains.
	 * 
	 * @return row 0 the estimates, row 1 the sample sizes of the properties.
	 */
	protected double[][] estimate(BitSetPBN pbn, List<Property> props) {
		int np = props.size();
		double z = new NormalDistribution().inverseCumulativeProbability((1 + confidence) / 2);
		// A property seen never to change gets the i.i.d. worst-case sample before it is taken
		// as constant.
		long cap = (long) Math.ceil(0.25 * (z / precision) * (z / precision) / chains);
		List<Chain> cs = new ArrayList<Chain>();
		for (int c = 0; c < chains; c++) {
			cs.add(new Chain(pbn, props));
		}
		long[] size = new long[np];
		long len = INITIAL;
		while (true) {
			extend(cs, len);
			long need = 0;
			for (int p = 0; p < np; p++) {
				long n01 = 0, from0 = 0, n10 = 0, from1 = 0;
				for (Chain c : cs) {
					n01 += c.n01[p];
					from0 += c.from0[p];
					n10 += c.n10[p];
					from1 += c.from1[p];
				}
				if (n01 == 0 || n10 == 0) {
					// No estimate of a or b yet: double the run, up to the cap.
					size[p] = len * chains;
					need = Math.max(need, len < cap ? Math.min(2 * len, cap) : len);
				} else {
					double a = (double) n01 / from0, b = (double) n10 / from1;
					size[p] = sampleSize(a, b, precision, z);
					need = Math.max(need, burnIn(a, b, epsilon) + (size[p] + chains - 1) / chains);
				}
			}
			if (need <= len) {
				break;
			}
			if (need >= Integer.MAX_VALUE) {
				throw new IllegalStateException("The required sample is too large for the chains' memory.");
			}
			len = need;
		}
		double[][] result = new double[2][np];
		for (int p = 0; p < np; p++) {
			long per = Math.min(len, (size[p] + chains - 1) / chains);
			long ones = 0;
			for (Chain c : cs) {
				ones += c.series[p].get((int) (len - per), (int) len).cardinality();
			}
			result[0][p] = (double) ones / (per * chains);
			result[1][p] = per * chains;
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
	 * One trajectory with the thinned indicator series of each property and its transition
	 * counts, kept up to date as the series grows.
	 */
	private final class Chain {
		private final BitSetPBN pbn;
		private final List<Property> props;
		private final Random r = new Random();
		private BitSet state;
		private int length;
		final BitSet[] series;
		final long[] n01, from0, n10, from1;

		Chain(BitSetPBN pbn, List<Property> props) {
			this.pbn = pbn;
			this.props = props;
			int np = props.size();
			series = new BitSet[np];
			for (int p = 0; p < np; p++) {
				series[p] = new BitSet();
			}
			n01 = new long[np];
			from0 = new long[np];
			n10 = new long[np];
			from1 = new long[np];
			state = pbn.randomState(r);
		}

		void extend(int to) {
			for (; length < to; length++) {
				for (int s = 0; s < k; s++) {
					state = pbn.nextState(state, r);
				}
				for (int p = 0; p < series.length; p++) {
					boolean now = props.get(p).holds(state);
					if (length > 0) {
						if (series[p].get(length - 1)) {
							from1[p]++;
							n10[p] += now ? 0 : 1;
						} else {
							from0[p]++;
							n01[p] += now ? 1 : 0;
						}
					}
					series[p].set(length, now);
				}
			}
		}
	}
}
