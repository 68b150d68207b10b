/*
 * Checks that BitSetPBNIO reads a low-level text model, a high-level model and a context-sensitive
 * example into the expected network arrays. It also checks that a broken file fails with a message
 * naming the fault, and that an exported model loads again unchanged, with the Matlab and graph
 * exports spot-checked on the same small network.
 */
package PBN;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import SCC.Digraph;
import SCC.In;
import userInterface.AssaConsoleLog;

class BitSetPBNIOTest {
	/**
	 * Three nodes and four functions: node 0 has two and nodes 1 and 2 one each. Each truth table
	 * has 2^nv entries (4, 2, 2, 4), varF lists each function's inputs, and cij gives one
	 * probability per function of a node.
	 */
	static final String LOW = "n=3\nperturbation=0.001\nnf=2 1 1\nnv=2 1 1 2\nF=0111 10 01 0110\n"
			+ "varF=0,1 2 0 1,2\ncij=0.7,0.3 1 1\nnpNode=2\n";
	final BitSetPBNIO io = new BitSetPBNIO(new AssaConsoleLog());
	@TempDir
	Path dir;

	String write(String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	/**
	 * Compares the loaded network field by field, so a round trip that drops or reorders any of
	 * these arrays fails here.
	 */
	static void assertSameNetwork(PBN_2 a, PBN_2 b) {
		assertEquals(a.getN(), b.getN());
		assertArrayEquals(a.getNf(), b.getNf());
		assertEquals(a.getNv(), b.getNv());
		assertArrayEquals(a.getF().toArray(), b.getF().toArray());
		assertArrayEquals(a.getVarFInt().toArray(), b.getVarFInt().toArray());
		assertArrayEquals(a.getCij().toArray(), b.getCij().toArray());
		assertEquals(a.getPerturbation(), b.getPerturbation());
		assertEquals(a.npNode(), b.npNode());
	}

	@Test
	void loadsEachKind() throws Exception {
		PBN_2 low = io.loadPBN(write("low.pbn", LOW));
		assertEquals(BitSetPBN.class, low.getClass());
		assertArrayEquals(new int[] { 2, 1, 1 }, low.getNf());
		assertArrayEquals(new boolean[] { false, true, true, true }, low.getF().get(0));
		assertArrayEquals(new int[] { 1, 2 }, low.getVarFInt().get(3));
		assertArrayEquals(new double[] { 0.7, 0.3 }, low.getCij().get(0));
		assertEquals(List.of(2, 3), low.npNode());
		// The expected 2.0 equals the six function inputs (2+1+1+2) divided by the three nodes.
		assertEquals(2.0, low.density());

		PBN_2 high = io.loadPBN("model/highLevel.pbn");
		assertEquals(BDDPBN.class, high.getClass());
		assertEquals(4, high.getN());
		assertArrayEquals(new int[] { 2, 1, 2, 1 }, high.getNf());
		// v2 & !v3: input 0 is v2 (bit 0 of the entry), input 1 is v3
		assertArrayEquals(new boolean[] { false, true, false, false }, high.getF().get(0));
		assertArrayEquals(new double[] { 0.6, 0.4 }, high.getCij().get(0));

		ContextPBN ctx = (ContextPBN) io.loadPBN("examples/example-context-sensitive-highlevel.pbn");
		assertEquals(3, ctx.getN());
		assertArrayEquals(new int[] { 2, 1, 2 }, ctx.getNf());
		assertEquals(4, ctx.getNb());
		assertEquals(0.1, ctx.getP_swi());
	}

	@Test
	void malformedFileSaysWhatIsWrong() {
		// Each case breaks one field of LOW and gives text the error message must contain, e.g. a
		// three-entry truth table where two inputs call for four.
		String[][] cases = { { LOW.replace("nf=2 1 1\n", ""), "missing nf= line" },
				{ LOW.replace("nv=2 1 1 2", "nv=2 1 1"), "nv= line has 3 entries" },
				{ LOW.replace("0.7,0.3", "0.7,x"), "bad number 'x'" },
				{ LOW.replace("F=0111", "F=011"), "truth table '011'" } };
		for (String[] c : cases) {
			Exception e = assertThrows(Exception.class, () -> io.loadPBN(write("bad.pbn", c[0])));
			assertTrue(e.getMessage().contains(c[1]), e.getMessage());
		}
	}

	@Test
	void exportsLoadAgain() throws Exception {
		String out = dir.resolve("out.pbn").toString();
		PBN_2 low = io.loadPBN(write("low.pbn", LOW));
		io.exportPBN(low, out);
		assertSameNetwork(low, io.loadPBN(out));
		PBN_2 high = io.loadPBN("model/highLevel.pbn");
		io.exportPBN(high, out);
		PBN_2 again = io.loadPBN(out);
		assertSameNetwork(high, again);
		assertEquals(high.getModel().toString(), again.getModel().toString());

		String m = dir.resolve("out.m").toString();
		io.exportPBNtoMatlab((BitSetPBN) low, m);
		String text = Files.readString(Path.of(m));
		// The Matlab text lists each function as a column. Inputs are 1-based and padded with -1
		// to two rows, so the last function, reading nodes 1 and 2, becomes 2 over 3. cij pads the
		// single-function nodes the same way, and F's first row holds entry 0 of each table.
		for (String s : new String[] { "n=3;", "nf=[2 1 1];", "F=[0 1 0 0;",
				"varF=[1 3 1 2;\n2 -1 -1 3];", "cij=[0.7 1.0 1.0;\n0.3 -1 -1];", "p=0.001;" }) {
			assertTrue(text.contains(s), s);
		}

		String g = dir.resolve("out.gra").toString();
		io.exportPBNtoGraph((BitSetPBN) low, g);
		Digraph graph = new Digraph(new In(g));
		assertEquals(3, graph.V());
		int edges = 0, children = 0;
		for (int v = 0; v < 3; v++) {
			for (int w : graph.adj(v)) {
				edges++;
			}
		}
		// Six edges: one for each function input in LOW (2+1+1+2).
		assertEquals(6, edges);
		for (int w : graph.adj(2)) {
			children += 1 << w;
		}
		assertEquals(0b101, children); // node 2 feeds nodes 0 and 2
	}
}
