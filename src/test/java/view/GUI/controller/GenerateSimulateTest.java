/*
 * Drives the Generate Model and Simulate Model dialogs the way the main window's menu handlers
 * open them. Each dialog is found by its window title, its text fields are filled and Run is
 * fired, all on the FX thread through GuiTestSupport.fx. Background work is awaited by polling the
 * main window's Cancel button. The results are then checked in the shared AssaGUI instance, in the
 * written file and in the overview tree. The last test checks that an empty node count is refused
 * without starting a task.
 */
package view.GUI.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static view.GUI.controller.GuiTestSupport.fx;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import functionLib.Parameters;
import view.GUI.etc.AssaGUI;

/** Generate Model and Simulate Model, opened through the main window's menu handlers. */
class GenerateSimulateTest {
	@TempDir
	Path dir;

	/** The showing window with this title, as its root. */
	static Parent window(String title) throws Exception {
		// Runs on the FX thread because the window list belongs to it; get() throws if no showing
		// window has this title.
		return fx(() -> Window.getWindows().stream()
				.filter(w -> w.isShowing() && title.equals(((Stage) w).getTitle())).findFirst().get()
				.getScene().getRoot());
	}

	/**
	 * Wraps the Runnable as a Callable returning null, so the caller blocks until it has run on
	 * the FX thread.
	 */
	static void on(Runnable r) throws Exception {
		fx(() -> {
			r.run();
			return null;
		});
	}

	static void type(Parent root, String id, String text) throws Exception {
		on(() -> ((TextField) root.lookup("#" + id)).setText(text));
	}

	@Test
	void generateWritesAndLoadsRandomNetwork() throws Exception {
		MainGUIController main = GuiTestSupport.mainWindow();
		on(() -> main.generateModel(null));
		Parent d = window("Generate Model");
		type(d, "txtNodes", "6");
		type(d, "txtOutput", dir.resolve("g.pbn").toString());
		on(() -> ((Button) d.lookup("#btnRun")).fire());
		// mainWindow cleared the PBN, so a non-null PBN shows the generated model was loaded, not
		// just that Cancel is hidden.
		GuiTestSupport.waitFor(() -> main.btnCancel.isVisible() == false && AssaGUI.getInstance().getPBN() != null, 20000);
		assertEquals(6, AssaGUI.getInstance().getPBN().getN());
		// Reloads the written file on its own, so the file is checked and not only the model held
		// in memory.
		assertEquals(6, new PBN.BitSetPBNIO(new userInterface.AssaConsoleLog()).loadPBN(dir.resolve("g.pbn").toString()).getN());
		// The first child of the overview's first item holds the node count as text.
		assertEquals("6", fx(() -> main.getRoot().getChildren().get(0).getChildren().get(0).getValue()));
	}

	/** One scheme through the dialog, the last (fixed order); BitSetPBNTest covers the schemes. */
	@Test
	void simulateWritesTrajectoryUnderChosenScheme() throws Exception {
		// Toggles are reached through rbSynchronous's group, so index 6 must line up with
		// Parameters.UPDATE_SCHEME_NAMES[6], as the label check below asserts.
		int mode = 6;
		MainGUIController main = GuiTestSupport.mainWindow();
		// The "low" fixture has 3 nodes, so each trajectory line is three 0/1 characters.
		AssaGUI.getInstance().setPBN(MainGUIControllerTest.load(dir, "low"));
		on(() -> main.simulate(null));
		Parent d = window("Simulate Model");
		Path out = dir.resolve("t.txt");
		String label = fx(() -> {
			RadioButton rb = (RadioButton) ((RadioButton) d.lookup("#rbSynchronous")).getToggleGroup().getToggles()
					.get(mode);
			rb.setSelected(true);
			return rb.getText();
		});
		assertEquals(Parameters.UPDATE_SCHEME_NAMES[mode], label);
		type(d, "txtSteps", "20");
		type(d, "txtOutput", out.toString());
		on(() -> ((Button) d.lookup("#btnRun")).fire());
		GuiTestSupport.waitFor(() -> !main.btnCancel.isVisible(), 20000);
		List<String> lines = Files.readAllLines(out);
		// 20 steps give 21 lines: the start state plus one per step.
		assertEquals(21, lines.size());
		assertTrue(lines.stream().allMatch(l -> l.matches("[01]{3}")), lines.toString());
		// Running also stores the chosen scheme in the model.
		assertEquals(mode, AssaGUI.getInstance().getPBN().getUpdateMode());
	}

	@Test
	void emptyNumberShowsFormatErrorAndKeepsDialog() throws Exception {
		MainGUIController main = GuiTestSupport.mainWindow();
		// Cleared first so the assertNull below shows that Run started no task.
		AssaGUI.getInstance().setTask(null);
		on(() -> main.generateModel(null));
		Parent d = window("Generate Model");
		type(d, "txtNodes", "");
		type(d, "txtOutput", dir.resolve("e.pbn").toString());
		// Fires Run, presses OK on the alert and returns its title.
		String title = GuiTestSupport.runAndDismissAlert(d);
		assertTrue(fx(() -> d.getScene().getWindow().isShowing()));
		assertEquals("Format Error", title);
		assertNull(AssaGUI.getInstance().getTask());
		assertTrue(Files.notExists(dir.resolve("e.pbn")));
		// Closes the dialog so a later title lookup cannot pick this leftover window.
		on(() -> ((Button) d.lookup("#btnCancelDialog")).fire());
	}
}
