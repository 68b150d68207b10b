/*
 * Checks four jobs of the main window controller: filling the overview tree from a loaded model,
 * clearing the selected tab, enabling menu items by model type, and leaving common-pool work
 * running on cancel. Models come from three text fixtures written to the temporary directory and
 * loaded with BitSetPBNIO; GenerateSimulateTest reuses load. Private controls are read by
 * reflection. Each UI access goes through GuiTestSupport.fx so it runs on the FX thread.
 */
package view.GUI.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static view.GUI.controller.GuiTestSupport.fx;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;

import PBN.BitSetPBNIO;
import PBN.PBN_2;
import userInterface.AssaConsoleLog;
import view.GUI.etc.AssaGUI;

/** Jobs of the main window: overview, Clear, menu states. */
class MainGUIControllerTest {
	/**
	 * Node 0 has two predictor functions (nf=2), which loadFillsOverview expects as "num. of
	 * predictor functions 2".
	 */
	static final String LOW = "n=3\nperturbation=0.001\nnf=2 1 1\nnv=2 1 1 2\nF=0111 10 01 0110\n"
			+ "varF=0,1 2 0 1,2\ncij=0.7,0.3 1 1\nnpNode=2\n";
	/**
	 * Node v1 has two functions, matching the expected overview line; load puts a type line in
	 * front.
	 */
	static final String HIGH = "n=3\nperturbation=0.001\nnodeNames\nv1\nv2\nv3\nendNodeNames\n"
			+ "node v1\n\tv2 & !v3 : 0.6\n\tv3 : 0.4\nendNode\nnode v2\n\tv1 | v3 : 1\nendNode\n"
			+ "node v3\n\t!v1 : 1\nendNode\n";

	@TempDir
	Path dir;

	/**
	 * "low" gives LOW, "high" an instantaneous HIGH; any other value gives a context-sensitive
	 * HIGH with switch probability 0.1. The file is named after the type so loads in one directory
	 * don't clash.
	 */
	static PBN_2 load(Path dir, String type) throws Exception {
		String text = type.equals("low") ? LOW
				: (type.equals("high") ? "type=instantaneous\n" : "type=context-sensitive\nswitchprob=0.1\n") + HIGH;
		Path f = dir.resolve(type + ".pbn");
		Files.writeString(f, text);
		return new BitSetPBNIO(new AssaConsoleLog()).loadPBN(f.toString());
	}

	/** Loading fills the overview as loadModel does after its chooser. */
	@ParameterizedTest
	@CsvSource({ "low,Node 0 (num. of predictor functions 2),3", "high,Node v1 (num. of predictor functions 2),3",
			"context,'BN 0, switch pro. ',2" })
	void loadFillsOverview(String type, String first, int items) throws Exception {
		MainGUIController main = GuiTestSupport.mainWindow();
		PBN_2 pbn = load(dir, type);
		// Setting the model and building the overview happen together on the FX thread before the
		// children are read.
		List<TreeItem<String>> tree = fx(() -> {
			AssaGUI.getInstance().setPBN(pbn);
			main.loadOverview();
			return main.getRoot().getChildren();
		});
		// Tree layout: item 0 node count, 1 density, 2 update scheme, 3 perturbation, 4 functions.
		assertEquals("3", tree.get(0).getChildren().get(0).getValue());
		assertEquals("Network density", tree.get(1).getValue());
		assertTrue(tree.get(2).getChildren().get(0).getValue().startsWith("synchronous\t"));
		assertEquals("0.001", tree.get(3).getChildren().get(0).getValue());
		List<TreeItem<String>> functions = tree.get(4).getChildren();
		// The context-sensitive model lists 2 items, one per BN ("BN 0, switch pro."), instead of
		// 3 nodes.
		assertEquals(items, functions.size());
		assertTrue(functions.get(0).getValue().startsWith(first), functions.get(0).getValue());
	}

	@Test
	void clearEmptiesTheSelectedTab() throws Exception {
		MainGUIController main = GuiTestSupport.mainWindow();
		// Tab 1 is the file tab and tab 0 the analysis tab.
		String[] left = fx(() -> {
			TabPane tabs = (TabPane) field(main, "rightTab");
			TextArea file = (TextArea) field(main, "txtAreaFile");
			main.txtAreaAnalysis.setText("analysis");
			main.setFileTextField("file", false);
			tabs.getSelectionModel().select(1);
			main.clearTab();
			String afterFile = main.txtAreaAnalysis.getText() + "|" + file.getText();
			tabs.getSelectionModel().select(0);
			main.clearTab();
			return new String[] { afterFile, main.txtAreaAnalysis.getText() };
		});
		// Clearing tab 1 emptied only the file text, leaving "analysis|".
		assertEquals("analysis|", left[0]);
		assertEquals("", left[1]);
	}

	/** A private control of the main window. */
	static Object field(MainGUIController main, String id) throws Exception {
		// getDeclaredField sees only fields declared in MainGUIController itself, not inherited
		// ones.
		Field f = MainGUIController.class.getDeclaredField(id);
		f.setAccessible(true);
		return f.get(main);
	}

	/** Enabled (1) or not (0) after checkStatus: Simulate, Gauss, Load. */
	static String menus(MainGUIController main) throws Exception {
		// checkStatus runs first so the flags reflect the current model; the digits follow the id
		// order below.
		return fx(() -> {
			main.checkStatus();
			String s = "";
			for (String id : new String[] { "mmSimulate", "mmSimulateGauss", "mmLoad" }) {
				s += ((MenuItem) field(main, id)).isDisable() ? "0" : "1";
			}
			return s;
		});
	}

	@Test
	void checkStatusEnablesMenusPerModelType() throws Exception {
		MainGUIController main = GuiTestSupport.mainWindow();
		// With no model only Load is enabled.
		assertEquals("001", menus(main));
		AssaGUI.getInstance().setPBN(load(dir, "low"));
		assertEquals("111", menus(main));
		// a context-sensitive model after an instantaneous one keeps none of its items
		AssaGUI.getInstance().setPBN(load(dir, "context"));
		// A context-sensitive model turns off Gauss but keeps Simulate and Load.
		assertEquals("101", menus(main));
		for (String id : new String[] { "mmSimulateJacobi", "mmLongRun", "mmLongRunFunction", "mmLongRunSensitivityNode",
				"mmLongRunSensitivityPerturbation", "mmLongRunSensitivityProbabilityPerturbation", "mmIdentifiability" }) {
			assertTrue(((MenuItem) field(main, id)).isDisable(), id);
		}
		// After disableFunction, checkStatus in menus still leaves all three disabled.
		main.disableFunction();
		assertEquals("000", menus(main));
	}

	/** Cancel stops the program's own pools only: work of the shared common pool finishes. */
	@Test
	void cancelLeavesTheCommonPool() throws Exception {
		MainGUIController main = GuiTestSupport.mainWindow();
		// The shared task signals started and then blocks on release until cancelComputation has
		// run. shared.get with a 10 s limit then asserts that it still completes.
		CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
		CompletableFuture<Void> shared = CompletableFuture.runAsync(() -> {
			started.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		});
		started.await();
		// An unstarted no-op thread, so cancelComputation has a current task to act on.
		AssaGUI.getInstance().setTask(new Thread(() -> {
		}));
		fx(() -> {
			main.cancelComputation();
			return null;
		});
		release.countDown();
		shared.get(10, TimeUnit.SECONDS);
	}
}
