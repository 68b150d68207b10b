package view.GUI.controller;

import PBN.BitSetPBN;

import functionLib.Parameters;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.BitSet;
import java.util.Random;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;

/**
 * Dialog that simulates the current model under a chosen update scheme and writes the trajectory,
 * one state a line as 0/1 digits, node 0 first.
 */
public class SimulateModelGUIController extends TaskDialogController {
	@FXML
	private ToggleGroup schemes;
	@FXML
	private TextField txtSteps, txtOutput;

	/**
	 * Lets the user pick the output file.
	 *
	 * @param e the button event
	 */
	@FXML
	protected void browseOutput(ActionEvent e) {
		browse(e, txtOutput, "Save Trajectory", true);
	}

	@Override
	protected Job prepare() {
		// The scheme index is the radio button's userData, put in the loader's namespace by
		// MainGUIController.simulate; valueOf accepts it as Integer or as text.
		int mode = Integer.parseInt(String.valueOf(schemes.getSelectedToggle().getUserData()));
		int steps = Integer.parseInt(txtSteps.getText().trim());
		String output = txtOutput.getText().trim();
		// A negative step count or an empty path counts as a format error, so the dialog shows its
		// alert and stays open.
		if (steps < 0 || output.isEmpty()) {
			throw new NumberFormatException("out of range");
		}
		return () -> {
			try (BufferedWriter out = new BufferedWriter(new FileWriter(output))) {
				// Every loaded or generated model is a BitSetPBN (or a subclass), which owns nextState.
				BitSetPBN model = (BitSetPBN) pbn;
				int n = model.getN();
				model.setUpdateMode(mode);
				Random r = new Random();
				BitSet state = model.randomState(r);
				// One buffer is reused for every line, and each state overwrites all n characters.
				char[] line = new char[n];
				// s runs up to steps inclusive, so the file holds steps + 1 lines: the random
				// start state, then one per step. With steps = 0 only the start state is written.
				for (int s = 0; s <= steps; s++) {
					// Only bits below n are nodes; a context-sensitive PBN keeps its BN index above.
					for (int i = 0; i < n; i++) {
						line[i] = state.get(i) ? '1' : '0';
					}
					out.write(line);
					out.newLine();
					state = model.nextState(state, r);
				}
			}
			// This runs only after the writer has closed, so a failed write skips this message and
			// reaches the log as an error.
			assalog.println("Trajectory of " + steps + " steps (" + Parameters.UPDATE_SCHEME_NAMES[mode]
					+ ") written to " + output + ".");
			// The update mode is part of the overview, which now shows the scheme just used.
			Platform.runLater(() -> {
				try {
					mainGUIController.loadOverview();
				} catch (Exception ex) {
					assalog.println("Error: " + ex.getMessage());
				}
			});
		};
	}
}
