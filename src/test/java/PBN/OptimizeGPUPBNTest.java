package PBN;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import userInterface.AssaConsoleLog;

class OptimizeGPUPBNTest {
	final BitSetPBNIO io = new BitSetPBNIO(new AssaConsoleLog());
	final OptimizeGPUPBN opt = new OptimizeGPUPBN(new AssaConsoleLog());
	@TempDir
	Path dir;
	String model, property;
	PBN_2 original;

	@BeforeEach
	void copyModel() throws Exception {
		// Copied into the temp folder because the optimizer writes its result files next to the
		// model and the property file.
		model = Files.copy(Path.of("model/PBN_400_dis_5_between_le2.0.pbn"), dir.resolve("m.pbn")).toString();
		property = Files.copy(Path.of("model/property_1.txt"), dir.resolve("p.txt")).toString();
		opt.setPropertyFile(property);
		original = io.loadPBN(model);
	}

	/** Node names of a high-level file, in node order. */
	List<String> names(String file) throws Exception {
		return io.loadPBN(file).getModel().getNames();
	}

	/** The reloaded file holds the original's nodes under the same names, in any order. */
	void assertRenumbered(String file) throws Exception {
		PBN_2 p = io.loadPBN(file);
		for (String name : p.getModel().getNames()) {
			// Nodes are matched by name, not by index, since the optimizer renumbers them.
			int i = p.getModel().getNodeID(name), o = original.getModel().getNodeID(name);
			assertEquals(original.getNf()[o], p.getNf()[i]);
			assertArrayEquals(original.getCij().get(o), p.getCij().get(i));
			for (int j = 0; j < p.getNf()[i]; j++) {
				assertEquals(original.getModel().getFunction(name, j).toString(),
						p.getModel().getFunction(name, j).toString());
			}
		}
	}

	@Test
	void reordersHighLevelModels() throws Exception {
		opt.reArrange(model);
		// The two-function nodes v1, v3 and v6 come first in their original order, then the rest.
		assertEquals(List.of("v1", "v3", "v6", "v2", "v4", "v5", "v7"), names(opt.getNewPBNFile()));
		assertRenumbered(opt.getNewPBNFile());
		Property p = ParseProperty.getProperties(io.loadPBN(opt.getNewPBNFile()), opt.getNewPropertyFile()).get(0);
		// The property v1 on, v3 off follows the renumbering: v1 stays at 0 and v3 moves to 1.
		assertEquals(List.of(0), p.getPositiveIndex());
		assertEquals(List.of(1), p.getNegativeIndex());

		String out = opt.runReorder(model);
		assertEquals(7, names(out).size());
		assertRenumbered(out);
		p = ParseProperty.getProperties(io.loadPBN(out), opt.getNewPropertyFile()).get(0);
		assertEquals("v1", names(out).get(p.getPositiveIndex().get(0)));
		assertEquals("v3", names(out).get(p.getNegativeIndex().get(0)));

		// an empty list is written as -1, so the lists do not shift when the file loads again
		Files.writeString(Path.of(property), "refer=name\n-1\nv3\n");
		opt.reArrange(model);
		p = ParseProperty.getProperties(io.loadPBN(opt.getNewPBNFile()), opt.getNewPropertyFile()).get(0);
		assertEquals(List.of(), p.getPositiveIndex());
		assertEquals(List.of(1), p.getNegativeIndex());
	}

	/**
	 * The model as a low-level file with the useless v5 first, v3 and v4 never perturbed, and the
	 * property v1 on, v3 off by ID.
	 */
	String lowLevelWithNeverPerturbed() throws Exception {
		String high = dir.resolve("high.pbn").toString(), low = dir.resolve("low.pbn").toString();
		// The order puts v5 at index 0, so v1 to v4 become indices 1 to 4.
		io.exportHighlevelModel(original.getModel(), high, new int[] { 4, 0, 1, 2, 3, 5, 6 });
		io.exportPBN(new BitSetPBN((BitSetPBN) io.loadPBN(high)), low);
		// Appended after the export: indices 3 and 4 are v3 and v4 in the new order.
		Files.writeString(Path.of(low), "npNode=3 4\n", StandardOpenOption.APPEND);
		// A property by ID: index 1 on and index 3 off, which are v1 and v3 in the new order.
		Files.writeString(Path.of(property), "1\n3\n");
		return low;
	}

	@Test
	void removesUselessNodesAndLeaves() throws Exception {
		opt.detectUselessNodes(model);
		// Three nodes are dropped, matching getNumLeaves.
		assertEquals(List.of("v1", "v2", "v3", "v4"), names(opt.getNewPBNFile()));
		assertEquals(3, opt.getNumLeaves());
		assertRenumbered(opt.getNewPBNFile());
		Property p = ParseProperty.getProperties(io.loadPBN(opt.getNewPBNFile()), opt.getNewPropertyFile()).get(0);
		assertEquals(List.of(0), p.getPositiveIndex());
		assertEquals(List.of(2), p.getNegativeIndex());

		// the same network without names: only v7 has no child
		opt.detectLeaves(model);
		assertEquals(List.of("v1", "v2", "v3", "v4", "v5", "v6"), names(model + "_removeLeaves.pbn"));

		opt.detectUselessNodes(lowLevelWithNeverPerturbed());
		PBN_2 reduced = io.loadPBN(opt.getNewPBNFile());
		assertEquals(4, reduced.getN());
		assertEquals(List.of(2, 3, 4), reduced.npNode());
		// v1 to v4 have six functions (2 + 1 + 2 + 1) and are the original's first four nodes, so
		// the reduced tables equal the original's first six entries.
		assertArrayEquals(original.getF().subList(0, 6).toArray(), reduced.getF().toArray());
		assertArrayEquals(original.getVarFInt().subList(0, 6).toArray(), reduced.getVarFInt().toArray());
		p = ParseProperty.getProperties(reduced, opt.getNewPropertyFile()).get(0);
		// The ID property is renumbered to v1 at 0 and v3 at 2.
		assertEquals(List.of(0), p.getPositiveIndex());
		assertEquals(List.of(2), p.getNegativeIndex());
	}

	@Test
	void sortsAndShufflesForTheGpu() throws Exception {
		opt.detectUselessNodes(model);
		opt.initialiseOrder();
		opt.sort();
		opt.shuffleCij();
		opt.exportNewProperty();
		PBN_2 pbn = opt.getPBN();
		// v1, v3, v6 have two functions and come first; v1 and v3 keep their order
		assertArrayEquals(new int[] { 2, 2, 2, 1, 1, 1, 1 }, pbn.getNf());
		// Cij moves with the nodes: v1 keeps 0.6 and 0.4, and v3, now second, brings 0.7 and 0.3.
		assertArrayEquals(new double[] { 0.6, 0.4 }, pbn.getCij().get(0));
		assertArrayEquals(new double[] { 0.7, 0.3 }, pbn.getCij().get(1));
		assertEquals(1, pbn.getVarFInt().get(0)[1]); // v2 & !v3 reads v3 at its new place
		Property p = ParseProperty.getProperties(pbn, opt.getPropertyFile()).get(0);
		assertEquals(List.of(0), p.getPositiveIndex());
		assertEquals(List.of(1), p.getNegativeIndex());
		// The new property file is named after the model file m.pbn.
		assertTrue(opt.getPropertyFile().endsWith("_m.pbn.txt"));

		// low level: reduced to v1..v4, then ordered v1, v3, v2, v4
		opt.setPropertyFile(property);
		opt.detectUselessNodes(lowLevelWithNeverPerturbed());
		opt.initialiseOrder();
		opt.sort();
		opt.shuffleCij();
		opt.exportNewProperty();
		p = ParseProperty.getProperties(opt.getPBN(), opt.getPropertyFile()).get(0);
		assertEquals(List.of(0), p.getPositiveIndex());
		assertEquals(List.of(1), p.getNegativeIndex());
		assertEquals(List.of(1, 3, 4), opt.getPBN().npNode());
	}
}
