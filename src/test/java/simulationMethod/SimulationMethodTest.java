package simulationMethod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import PBN.BitSetPBN;
import PBN.BitSetPBNIO;
import PBN.PBN_2;
import PBN.Property;
import userInterface.AssaLog;

class SimulationMethodTest {
	/** A log that keeps what is printed. */
	static class Log extends AssaLog {
		/**
		 * Collects the output so tests can check what each engine reports.
		 */
		final StringBuilder text = new StringBuilder();

		@Override
		public void print(String s) {
			text.append(s);
		}
	}

	/**
	 * x0' = x1 & x2 (0.6) or x2 (0.4); x1' = x0 | x2 (0.7) or !x0 (0.3); x2' = !x1; node 2 is
	 * never perturbed.
	 */
	static BitSetPBN pbn() {
		boolean t = true, f = false;
		// Functions are listed node by node: two for x0, two for x1, one for x2. Their input
		// counts are 2, 1, 2, 1 and 1, and each truth table has 2^count entries over the listed
		// inputs.
		return new BitSetPBN(3, new int[] { 2, 2, 1 }, List.of(2, 1, 2, 1, 1),
				List.of(new boolean[] { f, f, f, t }, new boolean[] { f, t }, new boolean[] { f, t, t, t },
						new boolean[] { t, f }, new boolean[] { t, f }),
				List.of(new int[] { 1, 2 }, new int[] { 2 }, new int[] { 0, 2 }, new int[] { 0 }, new int[] { 1 }),
				List.of(new double[] { 0.6, 0.4 }, new double[] { 0.7, 0.3 }, new double[] { 1 }), 0.05, List.of(2));
	}

	static Property property(List<Integer> positive, List<Integer> negative) {
		Property p = new Property();
		p.setExpressions(positive, negative);
		return p;
	}

	/** x0 = 1; x1 = 1 and x2 = 0. */
	static List<Property> properties() {
		// The second property puts x1 in the positive list and x2 in the negative one: x1 = 1 and
		// x2 = 0.
		return List.of(property(List.of(0), List.of()), property(List.of(1), List.of(2)));
	}

	static double[] exact(SimulationMethod sm, BitSetPBN pbn) {
		sm.setExpressions(properties());
		// Output is off because these runs only supply reference values.
		sm.setEnableOutput(false);
		return sm.run(pbn);
	}

	@Test
	void gaussSeidelAndJacobiAgree() {
		BitSetPBN pbn = pbn();
		GaussSeidelGUI gs = new GaussSeidelGUI(pbn, null);
		JacobGUI jacobi = new JacobGUI(pbn, null);
		// computed apart from the program, from the 8-state transition matrix
		assertArrayEquals(new double[] { 0.307924, 0.396429 }, exact(gs, pbn), 1e-6);
		// Both solvers must reach the same steady state to within 1e-8.
		assertArrayEquals(exact(gs, pbn), exact(jacobi, pbn), 1e-8);
	}

	static Stream<Function<AssaLog, SimulationMethod>> engines() {
		// Each supplier builds a fresh engine around the log the test passes in.
		return Stream.of(TwoStateBitSet::new, TwoStateMultiProperty::new, log -> {
			TwostateMultiPropertyParallel sm = new TwostateMultiPropertyParallel(null, log);
			sm.setM(2);
			return sm;
		}, log -> new GelmanFullStateParallel(null, log),
				log -> new SkartPBN(null, log), log -> new SkartPBNLarge(null, log), log -> {
					SkartPBNParallel sm = new SkartPBNParallel(null, log);
					sm.setM(3);
					return sm;
				});
	}

	/** Each engine lands within the precision of the exact values and reports what it did. */
	@ParameterizedTest
	@MethodSource("engines")
	void estimatesMatchExact(Function<AssaLog, SimulationMethod> engine) {
		BitSetPBN pbn = pbn();
		double[] exact = exact(new GaussSeidelGUI(pbn, null), pbn);
		Log log = new Log();
		SimulationMethod sm = engine.apply(log);
		// A high confidence keeps the chance of a miss over all engines small.
		sm.setParameters(new double[] { 0.02, 0.9999 });
		sm.setExpressions(properties());
		sm.setPBN(pbn);
		// Row 0 holds the estimates and row 1 the sample sizes. For TwoState engines, row 2 holds
		// the k values.
		double[][] r = sm.run(null, true);
		for (int p = 0; p < 2; p++) {
			// A tolerance of 0.02 equals the requested precision.
			assertEquals(exact[p], r[0][p], 0.02, sm.getClass().getSimpleName());
			assertTrue(r[1][p] > 0);
			// Locale.ROOT keeps a decimal point whatever the default locale is, and the log line
			// must match that form.
			assertTrue(log.text.toString().contains(String.format(Locale.ROOT, "property %d: estimate %.6f, sample size %d",
					p + 1, r[0][p], (long) r[1][p]) + (sm instanceof TwoState ? ", k " + (long) r[2][p] : "")),
					log.text.toString());
		}
		assertTrue(log.text.toString().contains("time: "));
	}

	@Test
	void exactMethodOnHugeModelRunsOutOfMemory() {
		// 40 nodes give 2^40 states, about 1.1e12, more than the exact method can hold.
		int n = 40;
		List<boolean[]> f = new ArrayList<boolean[]>(Collections.nCopies(n, new boolean[] { false }));
		List<int[]> in = new ArrayList<int[]>(Collections.nCopies(n, new int[0]));
		List<double[]> c = new ArrayList<double[]>(Collections.nCopies(n, new double[] { 1 }));
		int[] nf = new int[n];
		Arrays.fill(nf, 1);
		// Every node has one constant-false function with no inputs.
		BitSetPBN big = new BitSetPBN(n, nf, new ArrayList<Integer>(Collections.nCopies(n, 0)), f, in, c, 0.01, null);
		// The exact solver fails while being constructed, before any run.
		assertThrows(OutOfMemoryError.class, () -> new GaussSeidelGUI(big, null));
	}

	@Test
	void twoStateFormulas() {
		// m = log(1e-10 * 0.3 / 0.2) / log 0.7 = 63.4; N = 0.034 / 0.027 * 196^2 = 48375.7
		assertEquals(64, TwoState.burnIn(0.1, 0.2, 1e-10));
		assertEquals(48376, TwoState.sampleSize(0.1, 0.2, 0.01, 1.96));
		// 0101... is first-order as it is; 0011... is not, but taken every 2 steps it is 0101...
		BitSet alternating = new BitSet(), pairs = new BitSet();
		for (int i = 0; i < 400; i++) {
			alternating.set(i, i % 2 == 1);
			pairs.set(i, i % 4 >= 2);
		}
		assertEquals(1, TwoState.thinning(List.of(alternating), 400, 1));
		assertEquals(2, TwoState.thinning(List.of(pairs), 400, 1));
	}

	/**
	 * x' = x (0.99) or 0 (0.01), perturbation 0.0003: x = 1 has probability 0.0003 / 0.010597 =
	 * 0.0283 in long stretches, so about a third of runs never see it in Skart's first 1280 steps.
	 */
	@Test
	void skartTakesNoUnseenPropertyForZero() {
		boolean t = true, f = false;
		BitSetPBN pbn = new BitSetPBN(1, new int[] { 2 }, List.of(1, 0), List.of(new boolean[] { f, t },
				new boolean[] { f }), List.of(new int[] { 0 }, new int[0]), List.of(new double[] { 0.99, 0.01 }),
				0.0003, null);
		SkartPBN sm = new SkartPBN(null, null);
		sm.setParameters(new double[] { 0.01, 0.999 });
		sm.setExpressions(List.of(property(List.of(0), List.of())));
		for (int i = 0; i < 10; i++) {
			// All ten runs must give a positive estimate, including those where x = 1 never
			// appears early.
			assertTrue(sm.run(pbn)[0] > 0);
		}
	}

	@Test
	void gelmanRubinStatistic() {
		// W = 0.2, B/n = 0.02, V = 0.9 * 0.2 + 1.5 * 0.02 = 0.21
		assertEquals(Math.sqrt(1.05), GelmanFullStateParallel.psrf(new double[] { 0.2, 0.4 },
				new double[] { 0.16, 0.24 }, 10), 1e-12);
		// Equal constant chains have converged.
		assertEquals(1, GelmanFullStateParallel.psrf(new double[] { 1, 1 }, new double[] { 0, 0 }, 10));
	}

	/**
	 * a' = b or !b, b' = a: complementing both nodes maps the chain to itself, so each node is 1
	 * half the time. The BNs switch often, since the two-state approach takes the indicator as
	 * Markov and a BN kept for long stretches would break that.
	 */
	@Test
	void contextSensitivePBN(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("context.pbn");
		// A switch probability of 0.9 changes the BN on most steps.
		Files.writeString(file, "type=context-sensitive\nn=2\nperturbation=0.05\nswitchprob=0.9\nnodeNames\na\nb\n"
				+ "endNodeNames\nnode a\n\tb : 0.5\n\t!b : 0.5\nendNode\nnode b\n\ta : 1\nendNode\n");
		PBN_2 pbn = new BitSetPBNIO(new Log()).loadPBN(file.toString());
		// Precision 0.02 and confidence 0.999.
		TwoStateBitSet ts = new TwoStateBitSet(new Log(), 0.02, 0.999, 1e-10, 1);
		ts.setExpressions(List.of(property(List.of(0), List.of()), property(List.of(1), List.of())));
		// By symmetry both estimates are 0.5, and each must land within the precision.
		assertArrayEquals(new double[] { 0.5, 0.5 }, ts.run(pbn), 0.02);
	}
}
