package view.GUI.controller;

import PBN.PBN_2;

import functionLib.ParametersGUI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import userInterface.AssaLog;

import view.GUI.etc.AssaGUI;

/**
 * Base of the analysis dialogs written after IdentifiabilityController: Run parses every field
 * first (a bad number shows the "Format Error" alert and keeps the dialog open), then hides the
 * dialog, marks the main window as running and does the work in a TS_Task on a daemon thread,
 * which prints to the main log and always gives the main window its Ready state back.
 */
public abstract class TaskDialogController {
	protected MainGUIController mainGUIController;
	protected AssaLog assalog;
	/** The current model when the dialog was opened. */
	protected PBN_2 pbn;

	/**
	 * The work of one run, made by {@link #prepare()} from the parsed field values, so the worker
	 * thread never touches a control.
	 */
	protected interface Job {
		/**
		 * Does the work and prints the results to the log.
		 *
		 * @throws Exception any failure, printed to the log as "Error: ..."
		 */
		void run() throws Exception;
	}

	/**
	 * Runs one job on the worker thread.
	 */
	class TS_Task implements Runnable {
		private final Job job;

		TS_Task(Job job) {
			this.job = job;
		}

		@Override
		public void run() {
			try {
				job.run();
			} catch (Exception | OutOfMemoryError ex) {
				// The dialog is already hidden, so the log is the one place left to report to; a
				// model too large for an exact or perfect method runs out of memory here.
				assalog.println("Error: " + (ex.getMessage() != null ? ex.getMessage() : ex));
			}
			// This runs after success and failure alike, and on the FX thread, since the worker
			// thread must not touch controls.
			Platform.runLater(() -> {
				mainGUIController.enableFunction();
				mainGUIController.getCircle().setFill(Color.GREENYELLOW);
				mainGUIController.getStatus().setText(" Ready");
				mainGUIController.btnCancel.setVisible(false);
			});
		}
	}

	/**
	 * Joins the dialog to the main window and takes the current model.
	 *
	 * @param mainGUIController the main window's controller
	 */
	public void initData(MainGUIController mainGUIController) {
		this.mainGUIController = mainGUIController;
		this.assalog = mainGUIController.getAssaLog();
		// The model is read once here; loading another model later does not change this dialog's
		// pbn.
		this.pbn = AssaGUI.getInstance().getPBN();
	}

	/**
	 * Reads and checks the dialog's fields on the FX thread.
	 *
	 * @return the work to run, or null when nothing is to run in the background
	 * @throws NumberFormatException if a field does not hold a valid value
	 */
	protected abstract Job prepare();

	/**
	 * Run button: parse, hide, start the task.
	 *
	 * @param e the button's event
	 */
	@FXML
	protected void calculate(ActionEvent e) {
		Job job;
		try {
			// Only format errors are caught, and then the alert is shown and the dialog stays open
			// so the user can correct a field.
			job = prepare();
		} catch (NumberFormatException ex) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Format Error");
			alert.setHeaderText("Error. Wrong input.");
			alert.setContentText("Please fill out all fields correctly");
			alert.showAndWait();
			return;
		}
		((Node) e.getSource()).getScene().getWindow().hide();
		if (job == null) {
			return;
		}
		// The main window is marked as running before the thread starts, so the Ready state that
		// TS_Task posts always comes after this.
		mainGUIController.disableFunction();
		mainGUIController.btnCancel.setVisible(true);
		mainGUIController.getCircle().setFill(Color.RED);
		mainGUIController.getStatus().setText(" Running..");
		Thread thread = new Thread(new TS_Task(job));
		// A daemon thread does not keep the program alive once the main window is closed.
		thread.setDaemon(true);
		// Stored in the shared AssaGUI instance so other code can reach the running thread.
		AssaGUI.getInstance().setTask(thread);
		thread.start();
	}

	/**
	 * Cancel button: closes the dialog.
	 *
	 * @param e the button's event
	 */
	@FXML
	protected void cancelAction(ActionEvent e) {
		((Node) e.getSource()).getScene().getWindow().hide();
	}

	/**
	 * Lets the user pick a file, starting in the last used folder, and writes its path into the
	 * field.
	 *
	 * @param e the Browse button's event
	 * @param field the field that receives the path
	 * @param title title of the file chooser
	 * @param save true for a file to write, false for one to read
	 */
	protected void browse(ActionEvent e, TextField field, String title, boolean save) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(title);
		// The folder is updated only when the user actually picks a file; cancelling keeps the
		// previous one.
		chooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));
		Window window = ((Node) e.getSource()).getScene().getWindow();
		File file = save ? chooser.showSaveDialog(window) : chooser.showOpenDialog(window);
		if (file != null) {
			ParametersGUI.lastDirectory = file.getParent();
			field.setText(file.getAbsolutePath());
		}
	}

	/**
	 * @return a label per node: the model's names for a high-level model, else the indices
	 */
	protected List<String> nodeNames() {
		// High-level models carry names; otherwise node i is labelled with its index as text, for
		// example "0", "1", "2" for n = 3.
		if (pbn.getModel() != null) {
			return pbn.getModel().getNames();
		}
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < pbn.getN(); i++) {
			names.add(i + "");
		}
		return names;
	}

	/**
	 * Formats a probability the same way whatever the user's locale, so tables line up.
	 *
	 * @param value the number
	 * @return the number with four decimals
	 */
	protected static String fmt(double value) {
		// Locale.ROOT always uses a dot, so 0.5 gives 0.5000 even where the locale would write
		// 0,5000.
		return String.format(Locale.ROOT, "%.4f", value);
	}
}
