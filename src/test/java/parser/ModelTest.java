/*
 * Loads small high-level PBN files written to a temporary directory and checks the Model read from
 * them. This covers node names, functions per node, selection probabilities and perturbation, and,
 * for context-sensitive models, the enumerated BNs, their probabilities and the switch
 * probability. Printing a model and loading the text again must give the same model, and malformed
 * files must raise an Error naming the problem.
 */
package parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import userInterface.AssaConsoleLog;

class ModelTest {

	/**
	 * v1 has two functions (0.6 and 0.4), v2 one and v3 two (0.5 each). v2's block comes first in
	 * the file, yet node order follows the nodeNames list.
	 */
	private static final String BODY = "nodeNames\nv1\nv2\nv3\nendNodeNames\n"
			+ "// v2 first: blocks may come in any order\nnode v2\n\tv1 | v3 : 1\nendNode\n"
			+ "node v1\n\tv2 & !v3 : 0.6\n\tv3 : 0.4\nendNode\nnode v3\n\t!v1 : 0.5\n\t1 : 0.5\nendNode\n";

	@TempDir
	Path dir;

	private Model load(String text) throws Exception {
		// The hash makes each distinct text its own file, so loading a printed model does not
		// overwrite the file it came from.
		Path file = dir.resolve("m" + text.hashCode() + ".pbn");
		Files.writeString(file, text);
		Model m = new Model(new AssaConsoleLog());
		m.loadModel(file.toString());
		return m;
	}

	@Test
	void loadsInstantaneousModel() throws Exception {
		Model m = load("type=instantaneous\nn=3\nperturbation=0.001\n\n" + BODY);
		assertEquals(3, m.getN());
		assertEquals(List.of("v1", "v2", "v3"), m.getNames());
		// Counts follow nodeNames order v1, v2, v3, not the order of the node blocks.
		assertArrayEquals(new int[] { 2, 1, 2 }, m.getNf());
		assertArrayEquals(new double[] { 0.6, 0.4 }, m.getCij().get(0));
		assertEquals("v1 | v3", m.getFunction("v2", 0).toString());
		assertEquals(0.001, m.getPerturbation());
		assertTrue(!m.isContextSensitive());
	}

	@Test
	void contextSensitiveBNsVaryNodeZeroFastest() throws Exception {
		Model m = load("type=context-sensitive\nn=3\nperturbation=0.01\nswitchprob=0.2\n" + BODY);
		assertTrue(m.isContextSensitive());
		assertEquals(0.2, m.getSwitchProb());
		List<int[]> bn = m.getBN_FunctionIndex();
		// 2 × 1 × 2 = 4 combinations of one function per node.
		assertEquals(4, bn.size());
		// Functions are numbered across nodes, 0 and 1 for v1, 2 for v2, 3 and 4 for v3. BN 1
		// takes v1's second function and v3's first, and BN 2 takes v1's first and v3's second, so
		// v1 changes fastest.
		assertArrayEquals(new int[] { 1, 2, 3 }, bn.get(1));
		assertArrayEquals(new int[] { 0, 2, 4 }, bn.get(2));
		// Each BN's probability is the product of its functions' selection probabilities:
		// 0.6·1·0.5 = 0.3, 0.4·1·0.5 = 0.2, 0.3 and 0.2.
		assertArrayEquals(new double[] { 0.3, 0.2, 0.3, 0.2 }, m.getSwi(), 1e-12);
	}

	@Test
	void toStringLoadsAgainToTheSameModel() throws Exception {
		// One head has no type line; the other is context-sensitive and has no perturbation line.
		for (String head : List.of("n=3\nperturbation=0.001\n", "type=context-sensitive\nn=3\nswitchprob=0.2\n")) {
			Model m = load(head + BODY);
			Model again = load(m.toString());
			// Equal printed text shows that printing then loading reproduces the model.
			assertEquals(m.toString(), again.toString());
			assertEquals(m.getNames(), again.getNames());
			assertArrayEquals(m.getSwi(), again.getSwi());
		}
	}

	@Test
	void malformedFileNamesTheProblem() {
		// x is not among the node names.
		Error e = assertThrows(Error.class, () -> load("n=3\n" + BODY.replace("v1 | v3", "v1 | x")));
		assertTrue(e.getMessage().contains("unknown node name 'x' in function of node v2"), e.getMessage());
		// The file has every part except the n= line.
		e = assertThrows(Error.class, () -> load("perturbation=0.1\n" + BODY));
		assertTrue(e.getMessage().contains("missing n= line"), e.getMessage());
	}
}
