package simulationMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.distribution.TDistribution;

import PBN.BitSetPBN;
import PBN.PBN_2;
import PBN.Property;
import userInterface.AssaLog;

/**
 * Gelman and Rubin's method: several chains start from random states and run on threads; their
 * length doubles until, over the second halves, the potential scale reduction factor of every
 * property indicator is below 1.01 and the confidence interval from the chain means has a
 * half-width within the precision. The estimate is the mean over the second halves.
 */
public class GelmanFullStateParallel extends SimulationMethod {
	/** Length of the first half of the chains in the first round. */
	private static final long INITIAL = 1000;
	/** The factor every property must get below. */
	private static final double PSRF_LIMIT = 1.01;

	/**
	 * @param pbn
	 *            the PBN, or null to take it from run or setPBN.
	 */
	public GelmanFullStateParallel(PBN_2 pbn, AssaLog assalog) {
		super(assalog);
		this.pbn = pbn;
	}

	@Override
	public double[][] run(PBN_2 pbn, boolean all) {
		return timed(pbn, all, this::gelman);
	}

	/**
	 * Potential scale reduction factor of chains of equal length n: sqrt(V / W) with W the mean
	 * within-chain variance, B / n the variance of the chain means and
	 * V = (n-1)/n W + (1 + 1/chains) B / n. Chains that are all constant and equal give 1.
	 */
	static double psrf(double[] means, double[] variances, long n) {
		int c = means.length;
		double w = 0, mean = 0, varMeans = 0;
		for (int i = 0; i < c; i++) {
			w += variances[i] / c;
			mean += means[i] / c;
		}
		for (double m : means) {
			// Divides by c - 1; gelman always uses at least 8 chains.
			varMeans += (m - mean) * (m - mean) / (c - 1);
		}
		if (w == 0) {
			// Constant chains that disagree give infinity, so that property never passes.
			return varMeans == 0 ? 1 : Double.POSITIVE_INFINITY;
		}
		// varMeans is B / n.
		double v = (n - 1.0) / n * w + (1 + 1.0 / c) * varMeans;
		return Math.sqrt(v / w);
	}

	private double[][] gelman(BitSetPBN pbn, List<Property> props) {
		int threads = Runtime.getRuntime().availableProcessors();
		// At least 8 chains, so that the spread of their means gives a usable interval.
		int c = Math.max(8, threads), np = props.size();
		// The two-sided t quantile with c - 1 degrees of freedom, e.g. the 0.975 quantile at
		// confidence 0.95.
		double t = new TDistribution(c - 1).inverseCumulativeProbability((1 + confidence) / 2);
		BitSet[] states = new BitSet[c];
		Random[] rs = new Random[c];
		long[][] ones = new long[c][np];
		for (int i = 0; i < c; i++) {
			// Each chain has its own Random, so no thread shares one.
			rs[i] = new Random();
			states[i] = pbn.randomState(rs[i]);
		}
		double[][] result = new double[2][np];
		// The first half of the first round is burn-in and not counted. After a round of length
		// len the chains are 2 len long; doubling them makes the next 2 len steps the second half.
		walk(pbn, props, states, rs, ones, INITIAL, false, threads);
		for (long len = INITIAL;; len *= 2) {
			// walk clears the counts first, so ones holds only this round's len steps, the second
			// half.
			walk(pbn, props, states, rs, ones, len, true, threads);
			boolean done = true;
			for (int p = 0; p < np; p++) {
				double[] means = new double[c], vars = new double[c];
				double mean = 0, spread = 0;
				for (int i = 0; i < c; i++) {
					means[i] = (double) ones[i][p] / len;
					// The sample variance of an indicator follows from its mean.
					vars[i] = means[i] * (1 - means[i]) * len / (len - 1);
					mean += means[i] / c;
				}
				for (double m : means) {
					spread += (m - mean) * (m - mean) / (c - 1);
				}
				result[0][p] = mean;
				// The number of counted steps over all chains.
				result[1][p] = c * len;
				// Every property must meet both tests; if any fails, the next round doubles len.
				done &= psrf(means, vars, len) < PSRF_LIMIT && t * Math.sqrt(spread / c) <= precision;
			}
			if (done) {
				return result;
			}
		}
	}

	/**
	 * Run every chain len steps on the threads, counting (afresh) the steps where each property
	 * holds when count is set.
	 */
	private static void walk(BitSetPBN pbn, List<Property> props, BitSet[] states, Random[] rs, long[][] ones,
			long len, boolean count, int threads) {
		List<Runnable> tasks = new ArrayList<Runnable>();
		for (int c = 0; c < states.length; c++) {
			// A final copy of the index for the lambda.
			int i = c;
			tasks.add(() -> {
				long[] o = ones[i];
				Arrays.fill(o, 0);
				for (long s = 0; s < len; s++) {
					// Task i touches only states[i], rs[i] and ones[i], so the tasks share no
					// written data.
					states[i] = pbn.nextState(states[i], rs[i]);
					for (int p = 0; count && p < o.length; p++) {
						o[p] += props.get(p).holds(states[i]) ? 1 : 0;
					}
				}
			});
		}
		inParallel(threads, tasks);
	}
}
