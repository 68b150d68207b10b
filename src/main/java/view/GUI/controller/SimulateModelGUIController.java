package view.GUI.controller;

import PBN.BitSetPBN;

import functionLib.Parameters;
import functionLib.ParametersGUI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.BitSet;
import java.util.Random;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import userInterface.AssaLog;

import view.GUI.etc.AssaGUI;

/**
 * Dialog that simulates the current model under a chosen update scheme and writes the trajectory,
 * one state a line as 0/1 digits, node 0 first.
 */
public class SimulateModelGUIController {
	private AssaLog assalog;
	private MainGUIController mainGUIController;

	@FXML
	private ToggleGroup schemes;
	@FXML
	private TextField txtSteps, txtOutput;

	/**
	 * Walks the chain from a random state and writes every visited state.
	 */
	class TS_Task implements Runnable {
		private final int mode, steps;
		private final String output;

		TS_Task(int mode, int steps, String output) {
			this.mode = mode;
			this.steps = steps;
			this.output = output;
		}

		@Override
		public void run() {
			try (BufferedWriter out = new BufferedWriter(new FileWriter(output))) {
				// Every loaded or generated model is a BitSetPBN (or a subclass), which owns nextState.
				BitSetPBN pbn = (BitSetPBN) AssaGUI.getInstance().getPBN();
				int n = pbn.getN();
				pbn.setUpdateMode(mode);
				Random r = new Random();
				BitSet state = pbn.randomState(r);
				char[] line = new char[n];
				for (int s = 0; s <= steps; s++) {
					// Only bits below n are nodes; a context-sensitive PBN keeps its BN index above.
					for (int i = 0; i < n; i++) {
						line[i] = state.get(i) ? '1' : '0';
					}
					out.write(line);
					out.newLine();
					state = pbn.nextState(state, r);
				}
				assalog.println("Trajectory of " + steps + " steps (" + Parameters.UPDATE_SCHEME_NAMES[mode]
						+ ") written to " + output + ".");
			} catch (Exception ex) {
				assalog.println("Error: " + ex.getMessage());
			}
			Platform.runLater(() -> {
				// The update mode is part of the overview, which now shows the scheme just used.
				try {
					mainGUIController.loadOverview();
				} catch (Exception ex) {
					assalog.println("Error: " + ex.getMessage());
				}
				mainGUIController.enableFunction();
				mainGUIController.getCircle().setFill(Color.GREENYELLOW);
				mainGUIController.getStatus().setText(" Ready");
				mainGUIController.btnCancel.setVisible(false);
			});
		}
	}

	/**
	 * Stores the main window's controller and its log.
	 *
	 * @param mainGUIController the main window
	 */
	public void initData(MainGUIController mainGUIController) {
		this.mainGUIController = mainGUIController;
		this.assalog = mainGUIController.getAssaLog();
	}

	/**
	 * Lets the user pick the output file.
	 *
	 * @param e the button event
	 */
	@FXML
	protected void browseOutput(ActionEvent e) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save Trajectory");
		fileChooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));
		File file = fileChooser.showSaveDialog(((Node) e.getSource()).getScene().getWindow());
		if (file != null) {
			ParametersGUI.lastDirectory = file.getParent();
			txtOutput.setText(file.getAbsolutePath());
		}
	}

	/**
	 * Reads the fields, then simulates on a daemon thread.
	 *
	 * @param e the Run button event
	 */
	@FXML
	protected void calculate(ActionEvent e) {
		try {
			// The scheme index is the radio button's userData, put in the loader's namespace by
			// MainGUIController.simulate; valueOf accepts it as Integer or as text.
			int mode = Integer.parseInt(String.valueOf(schemes.getSelectedToggle().getUserData()));
			int steps = Integer.parseInt(txtSteps.getText().trim());
			String output = txtOutput.getText().trim();
			if (steps < 0 || output.isEmpty()) {
				throw new NumberFormatException("out of range");
			}
			((Node) e.getSource()).getScene().getWindow().hide();
			mainGUIController.disableFunction();
			mainGUIController.btnCancel.setVisible(true);
			mainGUIController.getCircle().setFill(Color.RED);
			mainGUIController.getStatus().setText(" Running..");
			AssaGUI.getInstance().setTask(new Thread(new TS_Task(mode, steps, output)));
			AssaGUI.getInstance().getTask().setDaemon(true);
			AssaGUI.getInstance().getTask().start();
		} catch (NumberFormatException ex) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Format Error");
			alert.setHeaderText("Error. Wrong input.");
			alert.setContentText("Please fill out all fields correctly");
			alert.showAndWait();
		}
	}

	/**
	 * Closes the dialog.
	 *
	 * @param e the Cancel button event
	 */
	@FXML
	protected void cancelAction(ActionEvent e) {
		((Node) e.getSource()).getScene().getWindow().hide();
	}
}
