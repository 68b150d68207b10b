/*
 * Checks how BitSetPBN steps on a three-node shift network. It checks that each of the seven
 * update modes yields only states an allowed order of node updates gives, that modes 0 and 6 are
 * deterministic, and that nextState draws equally many random numbers from any state. It also
 * checks that perturbation replaces the whole step and that a context-sensitive PBN keeps or
 * switches its current BN by the given probabilities.
 */
package PBN;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import userInterface.AssaConsoleLog;

class BitSetPBNTest {
	@TempDir
	Path dir;

	/** x0' = x1, x1' = x2, x2' = !x0, one function a node. */
	static BitSetPBN shift(double p, List<Integer> np) {
		return new BitSetPBN(3, new int[] { 1, 1, 1 }, new ArrayList<>(List.of(1, 1, 1)),
				new ArrayList<>(List.of(new boolean[] { false, true }, new boolean[] { false, true },
						new boolean[] { true, false })),
				new ArrayList<>(List.of(new int[] { 1 }, new int[] { 2 }, new int[] { 0 })),
				new ArrayList<>(List.of(new double[] { 1 }, new double[] { 1 }, new double[] { 1 })), p, np);
	}

	/** The nodes of seq updated one after another, or all at once from s. */
	static BitSet apply(BitSet s, List<Integer> seq, boolean sync) {
		BitSet x = (BitSet) s.clone();
		for (int i : seq) {
			// Node i takes node i+1 mod 3, negated for node 2. sync reads the old state s,
			// otherwise the already updated x. From x0=1 with the rest 0, order 0,1,2 gives all
			// zeros in sync, but x2=1 in sequence, because x0 is already 0 by then.
			x.set(i, (sync ? s : x).get((i + 1) % 3) != (i == 2));
		}
		return x;
	}

	@Test
	void everySchemeUpdatesAsDefined() {
		BitSetPBN pbn = shift(0, null);
		List<List<Integer>> seqs = new ArrayList<>();
		// Builds every node sequence of length 1 to 3 (3 + 9 + 27 = 39), reading c in base 3 with
		// the lowest digit first.
		for (int len = 1, count = 3; len <= 3; len++, count *= 3) {
			for (int c = 0; c < count; c++) {
				List<Integer> q = new ArrayList<>();
				for (int t = 0, v = c; t < len; t++, v /= 3) {
					q.add(v % 3);
				}
				seqs.add(q);
			}
		}
		for (int mode = 0; mode < 7; mode++) {
			pbn.setUpdateMode(mode);
			Random r = new Random(mode);
			Map<BitSet, Set<BitSet>> outcomes = new HashMap<>();
			for (int k = 0; k < 400; k++) {
				BitSet s = pbn.randomState(r), before = (BitSet) s.clone();
				BitSet next = pbn.nextState(s, r);
				assertEquals(before, s);
				Set<BitSet> allowed = new HashSet<>();
				for (List<Integer> q : seqs) {
					boolean distinct = new HashSet<>(q).size() == q.size();
					// The sequences each mode may follow: modes 0 and 1 a permutation of all
					// nodes, 2 one node, 3 and 4 any distinct nodes, 5 any three picks with
					// repeats, 6 exactly 0,1,2. Modes 0 and 3 read the old state.
					boolean ok = switch (mode) {
					case 0, 1 -> q.size() == 3 && distinct;
					case 2 -> q.size() == 1;
					case 3, 4 -> distinct;
					case 5 -> q.size() == 3;
					default -> q.equals(List.of(0, 1, 2));
					};
					if (ok) {
						allowed.add(apply(s, q, mode == 0 || mode == 3));
					}
				}
				assertTrue(allowed.contains(next), "mode " + mode);
				outcomes.computeIfAbsent(s, x -> new HashSet<>()).add(next);
			}
			// schemes 0 and 6 allow one outcome, the others must show several
			int most = outcomes.values().stream().mapToInt(Set::size).max().getAsInt();
			assertEquals(mode == 0 || mode == 6, most == 1, "mode " + mode);
			// the same draws whatever the state, so states fed equal seeds stay coupled
			Random r1 = new Random(3), r2 = new Random(3);
			pbn.nextState(new BitSet(), r1);
			pbn.nextState(apply(new BitSet(), List.of(0, 1, 2), true), r2);
			// Equal next draws show that both calls used up the same number of random values,
			// starting from 000 and from 100.
			assertEquals(r1.nextLong(), r2.nextLong());
		}
	}

	@Test
	void perturbationIsTheWholeStep() {
		BitSetPBN pbn = shift(1, List.of(1));
		Random r = new Random(1);
		for (long v = 0; v < 8; v++) {
			BitSet s = BitSet.valueOf(new long[] { v });
			// With probability 1, every node outside the npNode list flips and node 1 keeps its
			// bit, so 0b011 becomes 0b110.
			assertEquals(BitSet.valueOf(new long[] { v ^ 0b101 }), pbn.nextState(s, r));
		}
	}

	@Test
	void contextSwitchesByItsProbabilities() throws Exception {
		String text = "type=context-sensitive\nn=2\nperturbation=0\nswitchprob=1\nnodeNames\na\nb\nendNodeNames\n"
				+ "node a\n\tb : 0.5\n\t!b : 0.5\nendNode\nnode b\n\ta : 0.5\n\t1 : 0.5\nendNode\n";
		BitSetPBNIO io = new BitSetPBNIO(new AssaConsoleLog());
		Path f = dir.resolve("c.pbn");
		ContextPBN pbn = (ContextPBN) io.loadPBN(Files.writeString(f, text).toString());
		pbn.setSwi(new double[] { 0, 0, 2, 0 });
		// The weights 0,0,2,0 come back scaled to sum to one behind a leading zero, so every
		// switch picks BN 2.
		assertArrayEquals(new double[] { 0, 0, 0, 1, 0 }, pbn.getSwi());
		Random r = new Random(5);
		// always BN 2 (a = b, b = 1), carried in bits 2.. as binary 10
		BitSet s = pbn.nextState(new BitSet(), r);
		assertEquals(BitSet.valueOf(new long[] { 0b1010 }), s);
		// From 0b1010, a copies b, which is 1, and b stays 1, so the nodes read 11 and BN 2 stays.
		assertEquals(BitSet.valueOf(new long[] { 0b1011 }), pbn.nextState(s, r));
		// Bits 2 and 3 of a random state hold its BN, which is also 2 under these weights.
		assertEquals(2, pbn.randomState(r).get(2, 4).toLongArray()[0]);

		// never switching keeps BN 1 (a = !b, b = a)
		pbn = (ContextPBN) io.loadPBN(Files.writeString(f, text.replace("switchprob=1", "switchprob=0")).toString());
		s = BitSet.valueOf(new long[] { 0b0100 });
		for (int k = 0; k < 3; k++) {
			s = pbn.nextState(s, r);
			// Bit 2 set and bit 3 clear is BN 1 in binary, unchanged after each step.
			assertTrue(s.get(2) && !s.get(3));
		}
	}
}
