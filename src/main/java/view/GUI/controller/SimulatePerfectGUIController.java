package view.GUI.controller;

import PBN.BitSetPBN;
import PBN.ContextPBN;
import PBN.PBN_2;
import PBN.ParseProperty;
import PBN.Property;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * Dialog estimating steady-state probabilities by perfect simulation: coupling from the past
 * over all states. nextState draws the same random numbers whatever the state, so feeding every
 * state the same seed for a step moves them all by one common random map; once all states have
 * met at time 0 the state there is an exact sample of the stationary distribution.
 */
public class SimulatePerfectGUIController extends SteadyStateDialogController {
	/** Larger models are not enumerated: the state set alone would fill the memory. */
	static final int MAX_N = 20;
	/** Longest look back before giving up: some networks never couple under this coupling. */
	static final int MAX_T = 1 << 20;

	@FXML
	TextField txtSamples;

	@Override
	protected Job prepare() {
		String propertyFile = txtProperty.getText();
		int samples = integer(txtSamples, 1);
		return () -> {
			// The size is checked on the worker thread, so a model that is too large is reported
			// in the log and not by the format alert.
			if (pbn.getN() > MAX_N) {
				throw new IllegalArgumentException("perfect simulation enumerates all states; at most "
						+ MAX_N + " nodes, the model has " + pbn.getN() + ".");
			}
			List<Property> properties = ParseProperty.getProperties(pbn, propertyFile);
			long t0 = System.nanoTime();
			// Built once and reused as the starting set of every sample.
			long[] all = allStates(pbn);
			Random seeds = new Random();
			int[] holds = new int[properties.size()];
			for (int s = 0; s < samples; s++) {
				BitSet x = sample((BitSetPBN) pbn, all, seeds);
				if (x == null) {
					throw new IllegalStateException("the states did not couple within " + MAX_T + " steps.");
				}
				for (int i = 0; i < holds.length; i++) {
					holds[i] += properties.get(i).holds(x) ? 1 : 0;
				}
			}
			// printed as the steady-state engines print theirs
			assalog.println("Perfect simulation: steady-state probabilities");
			for (int i = 0; i < holds.length; i++) {
				// Each estimate is the share of exact samples in which the property holds; for
				// example, 37 of 100 gives 0.370000.
				assalog.println(String.format(Locale.ROOT, "property %d: estimate %.6f, sample size %d", i + 1,
						(double) holds[i] / samples, samples));
			}
			assalog.println(String.format(Locale.ROOT, "time: %.3f s", (System.nanoTime() - t0) / 1e9));
		};
	}

	/**
	 * Every state as a bit code; for a context-sensitive PBN every node state with every current
	 * BN, whose index sits in binary in the bits from n upward.
	 */
	static long[] allStates(PBN_2 pbn) {
		int n = pbn.getN();
		int nb = pbn instanceof ContextPBN ? ((ContextPBN) pbn).getNb() : 1;
		// There are nb << n codes; for example, n = 3 and nb = 4 give 32. A plain PBN has nb = 1,
		// so just 2^n.
		long[] all = new long[nb << n];
		for (int k = 0; k < nb; k++) {
			for (int x = 0; x < 1 << n; x++) {
				// With n = 3, BN 2 and nodes 101 give 0b10101 = 21.
				all[(k << n) | x] = ((long) k << n) | x;
			}
		}
		return all;
	}

	/**
	 * One exact sample: look back T = 1, 2, 4, .. steps, reusing the seeds of the steps already
	 * drawn (step -(t+1) always uses the seed at index t), until all states meet at time 0.
	 *
	 * @return the common state at time 0, or null if T passed MAX_T
	 */
	static BitSet sample(BitSetPBN pbn, long[] all, Random seeds) {
		long[] seed = new long[1];
		int drawn = 0;
		Random r = new Random();
		// Doubling gives at most 21 tries (T = 1 up to 1 << 20) before giving up.
		for (int T = 1; T <= MAX_T; T *= 2) {
			// copyOf keeps the seeds already drawn and appends zeros for the loop to fill, so only
			// the newly added, older steps get fresh seeds.
			seed = Arrays.copyOf(seed, T);
			for (; drawn < T; drawn++) {
				seed[drawn] = seeds.nextLong();
			}
			long[] states = all;
			// Runs from step -T up to step -1, each step with the same seed it had in every
			// earlier try.
			for (int t = T - 1; t >= 0; t--) {
				states = step(pbn, states, seed[t], r);
			}
			// One state left means every starting state has met; any BN index bits above n are
			// part of the returned BitSet.
			if (states.length == 1) {
				return BitSet.valueOf(states);
			}
		}
		return null;
	}

	/**
	 * Moves every state one step with the same seed and keeps the distinct results, so states
	 * that met travel together from then on.
	 */
	private static long[] step(BitSetPBN pbn, long[] states, long seed, Random r) {
		long[] next = new long[states.length];
		for (int i = 0; i < states.length; i++) {
			// Reseeding before every state gives all of them the same draws for this step, which
			// is the common random map.
			r.setSeed(seed);
			long[] bits = pbn.nextState(BitSet.valueOf(new long[] { states[i] }), r).toLongArray();
			// toLongArray is empty for the all-zero state, which maps to 0; otherwise only the
			// first word is read, as in the codes allStates builds.
			next[i] = bits.length == 0 ? 0 : bits[0];
		}
		// Sorting puts equal codes side by side, so the loop below keeps one of each, compacted at
		// the front.
		Arrays.sort(next);
		int m = 0;
		for (int i = 0; i < next.length; i++) {
			if (i == 0 || next[i] != next[i - 1]) {
				next[m++] = next[i];
			}
		}
		return Arrays.copyOf(next, m);
	}
}
