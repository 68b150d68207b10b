/*
 * Drives the main window: menu actions open application-modal dialogs for generating, simulating
 * and analysing a model, and each dialog's controller receives this controller through initData so
 * it can reach the shared views. The current model is held by the AssaGUI singleton; loadModel and
 * exportModel move it to and from files through BitSetPBNIO, and loadOverview lays its structure
 * out in the tree. checkStatus enables or disables menu items from the disableFunction flag and
 * from the model's type, and cancelComputation stops the running task, clears the flag and resets
 * the status circle and label. Static fields keep simulation-method objects that other classes
 * reach through the static getters and setters. FXMLLoader injects the @FXML fields before calling
 * initialize, which creates the log on the analysis text area, so every other method depends on
 * initialize having run.
 */
package view.GUI.controller;

import PBN.BDDPBN;
import PBN.BitSetPBN;
import PBN.BitSetPBNIO;
import PBN.ContextPBN;
import PBN.PBN_2;

import functionLib.AssaException;
import functionLib.Parameters;
import functionLib.ParametersGUI;

import java.awt.Desktop;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.xml.stream.XMLStreamException;

import parser.Model;

import simulationMethod.GaussSeidelGUI;
import simulationMethod.GelmanFullStatePara;
import simulationMethod.GelmanFullStateParallel;
import simulationMethod.GermanGPU;
import simulationMethod.JacobGUI;
import simulationMethod.SimulationMethod;
import simulationMethod.SkartPBN;
import simulationMethod.SkartPBNLarge;
import simulationMethod.SkartPBNParallel;
import simulationMethod.TwoStateBitSet;
import simulationMethod.TwoStateMultiProperty;
import simulationMethod.TwostateMultiPropertyParallel;

import userInterface.AssaLog;
import userInterface.Version;

import view.GUI.MainGUI;
import view.GUI.etc.AssaGUI;

/**
 * Main controller
 *
 */
public class MainGUIController implements Initializable {
	
	/**
	 * Null until initialize builds it on txtAreaAnalysis; it is passed to BitSetPBNIO, every
	 * simulation object and most AssaGUI.getInstance calls, and setLog can replace it.
	 */
	AssaLog assalog;
	
	/**
	 * Assigned only in loadModel, to the absolute path of the file just loaded; exportModel
	 * updates the name held in AssaGUI but leaves this field unchanged.
	 */
	private String currentModelPath;

	class Task implements Runnable {
	

		@Override
		public void run() {
			
		}
	}

	/*
	 * A flag that controls whether clicking is disabled
	 */
	private boolean disableFunction = false;
	
	/*
	 * instances of the simulation methods
	 */
	private static GaussSeidelGUI gauss;
	/**
	 * Static like the fields around it, so all instances of this controller share one value;
	 * simulateJacobi replaces it with a new JacobGUI on every call.
	 */
	private static JacobGUI jacobi;
	/**
	 * Never assigned by any method of this class except setSkart, so it stays null until that
	 * setter is called.
	 */
	private static SkartPBN sk;
	/**
	 * Never assigned by any method of this class except setSkartL.
	 */
	private static SkartPBNLarge skL;
	/**
	 * Never assigned by any method of this class except setTs.
	 */
	private static TwoStateBitSet ts;

	/**
	 * Gets gauss 
	 *
	 * @return value of gauss 
	 */
	public static GaussSeidelGUI getGauss() {
		// Holds the object built by the latest simulateGauss call, or null once simulateJacobi has
		// cleared it.
		return gauss;
	}

	/**
	 * Gets jacobi 
	 *
	 * @return value of jacobi 
	 */
	public static JacobGUI getJacobi() {
		// simulateGauss never clears this field, so after a Jacobi run followed by a Gauss run
		// both getJacobi and getGauss return non-null objects.
		return jacobi;
	}

	/**
	 * Gets skart 
	 *
	 * @return value of skart 
	 */
	public static SkartPBN getSkart() {
		// Null until setSkart has been called, because nothing else in this class writes the
		// field.
		return sk;
	}

	/**
	 * Gets skartl 
	 *
	 * @return value of skartl 
	 */
	public static SkartPBNLarge getSkartL() {
		return skL;
	}

	/**
	 * Gets ts 
	 *
	 * @return value of ts 
	 */
	public static TwoStateBitSet getTs() {
		return ts;
	}

	/**
	 * Sets the value of gauss
	 *
	 * @param gauss the value of gauss
	 */
	public static void setGauss(GaussSeidelGUI gauss) {
		// Since the field is static, the new value is seen through getGauss by every caller, not
		// only by this controller instance.
		MainGUIController.gauss = gauss;
	}

	/**
	 * Sets the value of jacobi
	 *
	 * @param jacobi the value of jacobi
	 */
	public static void setJacobi(JacobGUI jacobi) {
		MainGUIController.jacobi = jacobi;
	}

	/**
	 * Sets the value of sk
	 *
	 * @param skartPBN the value of sk
	 */
	public static void setSkart(SkartPBN skartPBN) {
		MainGUIController.sk = skartPBN;
	}

	/**
	 * Sets the value of skL
	 *
	 * @param skartPBNL the value of skL
	 */
	public static void setSkartL(SkartPBNLarge skartPBNL) {
		MainGUIController.skL = skartPBNL;
	}

	/**
	 * Sets the value of ts
	 *
	 * @param ts the value of ts
	 */
	public static void setTs(TwoStateBitSet ts) {
		MainGUIController.ts = ts;
	}

	/**
	 * Returns the simulation object according to id
		 * 
		 * @param method
		 * @return 
	 */
	public SimulationMethod smProvider(int method) {
		// A new object is built on every call, never reused from the static fields; ids 0 to 8
		// select the cases below, and any other id, such as -1 or 9, falls to the default case and
		// gives the same TwoStateBitSet as id 0.
		SimulationMethod sm;
		switch (method) {
		case 0:
			sm = new TwoStateBitSet(assalog);
			break;
		case 1:
			// Built with null as its first argument, and no model is attached in this method, so
			// the returned object has no PBN from this call.
			sm = new GelmanFullStateParallel(null,assalog);
			break;
		case 2:
			sm = new TwostateMultiPropertyParallel(null,assalog);
			break;
		case 3:
			sm = new TwoStateMultiProperty(assalog);
			break;
		case 4:
			sm = new SkartPBN(null,assalog);
			break;
		case 5:
			sm = new SkartPBNLarge(null,assalog);
			break;
		case 6:
			sm = new SkartPBNParallel(null,assalog);
			break;
		case 7:
			sm = new GermanGPU(assalog);
			// Case 7 is the only one that attaches the current model here; it calls getInstance
			// without the log argument, unlike most other AssaGUI calls in this class.
			sm.setPBN(AssaGUI.getInstance().getPBN());
			break;
		case 8:
			sm = new GelmanFullStatePara(assalog);
			break;
		default:
			sm = new TwoStateBitSet(assalog);
			break;
		}
		return sm;
	}

	/**
	 * Check model and function status. Enable the corresponding menu
	 * accordingly.
	 */
	@FXML
	protected void checkStatus() {
		/*
		 * in case something is running
		 */
		if (disableFunction) {
			// While the flag is set, only these four items are disabled here; the simulation and
			// analysis items are disabled by the final else branch, which runs because the second
			// condition fails whenever the flag is true.
			mmLoad.setDisable(true);
			mmGenerate.setDisable(true);
			mmExport.setDisable(true);
			mmPE.setDisable(true);
		}
		/*
		 * enable functions only according to the model
		 */
		if (!disableFunction && AssaGUI.getInstance(assalog).getPBN() != null) {
			// The ContextPBN branch disables the Gauss, Jacobi, long-run, sensitivity and
			// identifiability items, so none stays enabled from an instantaneous model.
			if (AssaGUI.getInstance(assalog).getPBN() instanceof ContextPBN) {
				mmLoad.setDisable(false);
				mmGenerate.setDisable(false);
				mmExport.setDisable(false);
				mmPE.setDisable(false);
				mmSimulateTwoState.setDisable(false);
				mmSimulateSkart.setDisable(false);
				mmSimulatePerfect.setDisable(false);
				mmSimulate.setDisable(false);
				mmAttractor.setDisable(false);
				mmSimulateGauss.setDisable(true);
				mmSimulateJacobi.setDisable(true);
				mmLongRun.setDisable(true);
				mmLongRunFunction.setDisable(true);
				mmLongRunSensitivityPerturbation.setDisable(true);
				mmLongRunSensitivityProbabilityPerturbation.setDisable(true);
				mmLongRunSensitivityNode.setDisable(true);
				mmIdentifiability.setDisable(true);
			} else {
				// For a model that is not a ContextPBN, every item this method manages is enabled,
				// Gauss and Jacobi included.
				mmLoad.setDisable(false);
				mmGenerate.setDisable(false);
				mmExport.setDisable(false);
				mmPE.setDisable(false);
				mmSimulateGauss.setDisable(false);
				mmSimulateJacobi.setDisable(false);
				mmSimulateTwoState.setDisable(false);
				mmSimulateSkart.setDisable(false);
				mmSimulatePerfect.setDisable(false);
				mmSimulate.setDisable(false);
				mmLongRun.setDisable(false);
				mmLongRunFunction.setDisable(false);
				mmLongRunSensitivityPerturbation.setDisable(false);
				mmLongRunSensitivityProbabilityPerturbation.setDisable(false);
				mmLongRunSensitivityNode.setDisable(false);
				mmIdentifiability.setDisable(false);
				mmAttractor.setDisable(false);

			}
		} else {
			// Reached both while busy and when no model is loaded; with no model and the flag
			// clear, mmLoad, mmGenerate, mmExport and mmPE keep whatever state earlier calls left
			// them in.
			mmSimulateGauss.setDisable(true);
			mmSimulateJacobi.setDisable(true);
			mmSimulateTwoState.setDisable(true);
			mmSimulateSkart.setDisable(true);
			mmSimulatePerfect.setDisable(true);
			mmSimulate.setDisable(true);
			mmLongRun.setDisable(true);
			mmLongRunFunction.setDisable(true);
			mmLongRunSensitivityPerturbation.setDisable(true);
			mmLongRunSensitivityProbabilityPerturbation.setDisable(true);
			mmLongRunSensitivityNode.setDisable(true);
			mmIdentifiability.setDisable(true);
			mmAttractor.setDisable(true);
		}
	}

	/**
	 * Changes only the flag; the menu items change state on the next checkStatus call.
	 */
	public void disableFunction() {
		disableFunction = true;
	}

	/**
	 * Clears the flag without calling checkStatus, so menus stay as they are until checkStatus
	 * runs again.
	 */
	public void enableFunction() {
		disableFunction = false;
	}

	/**
	 * Clear the current tab
	 */
	@FXML
	protected void clearTab() {
		// Tab index 0 holds the analysis text and index 1 the file text, the index loadFile
		// selects; with any other tab selected nothing is cleared.
		if (rightTab.getSelectionModel().getSelectedIndex() == 0) {
			txtAreaAnalysis.setText("");
		} else if (rightTab.getSelectionModel().getSelectedIndex() == 1) {
			txtAreaFile.setText("");
		}

	}

	/**
	 * Exit the application.
	 *
	 * @param e
	 */
	@FXML
	protected void closeAction(ActionEvent e) {
		// Ends the JVM at once, background daemon threads included, with no confirmation and no
		// save of the current model.
		System.exit(0);
	}

	/**
	 * Export the current model as ASSA PBN or Matlab file.
	 *
	 * @param e
	 */
	@FXML
	protected void exportModel(ActionEvent e) throws XMLStreamException {
		// The dialog offers two filters, and the one the user picks in the dialog, not the typed
		// extension, decides the export format.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save Model");

		/*
		 * start in the last used directory
		 */
		fileChooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));

		/*
		 * define default file type
		 */
		FileChooser.ExtensionFilter filter1 = new FileChooser.ExtensionFilter(
				"ASSA PBN" + "(*.pbn)", "*.pbn");
		// The filter objects are kept in locals so the selected one can be compared by identity
		// below.
		fileChooser.getExtensionFilters().add(filter1);
		FileChooser.ExtensionFilter filter2 = new FileChooser.ExtensionFilter(
				"Matlab" + "(*.m)", "*.m");
		fileChooser.getExtensionFilters().add(filter2);
		// With a null owner the dialog is not tied to the main window; a null result means the
		// dialog was cancelled, and then nothing is written.
		File file = fileChooser.showSaveDialog(null);
		if (file != null) {
			/*
			 * export model
			 */
			try {
				// Saved before writing, so a failed export still moves the start directory of the
				// next dialog.
				ParametersGUI.lastDirectory = file.getParent();
				// A new exporter per call, built with the current log so its messages reach the
				// analysis tab.
				BitSetPBNIO exp = new BitSetPBNIO(assalog);
				// Reference comparison with the filter chosen in the dialog; a file named model.m
				// saved with the PBN filter selected is still written in ASSA PBN format.
				if (fileChooser.getSelectedExtensionFilter() == filter1) {
					/*
					 * export ASSA PBN
					 */
					exp.exportPBN(AssaGUI.getInstance(assalog).getPBN(), file + "");
					// the model now stands in the file just written; a MATLAB script is not
					// read back, so then the name stays
					AssaGUI.getInstance(assalog).setModelFullName(file + "");
				} else {
					/*
					 * export Matlab
					 */
					exp.exportPBNtoMatlab((BitSetPBN) AssaGUI.getInstance(assalog).getPBN(), file + "");
				}
			} catch (IOException ex) {
				// Only IOException is caught, and it is reported in the log rather than in an
				// alert.
				assalog.println("Error: export failed: " + ex.getMessage());
			}
		}
	}

	/**
	 * Generate PBN model, popup a new window to let user choose generating
	 * method and parameters
	 *
	 * @param e
	 */
	@FXML
	protected void generateModel(ActionEvent e) {
		// Same sequence as the other dialog handlers: load the FXML, build a modal stage with the
		// logo icon, fetch the controller, pass this controller to it, then show the stage.
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
					"/view/GUI/GenerateGUI.fxml"));
			Parent root1 = (Parent) fxmlLoader.load();
			Stage stage = new Stage();
			stage.getIcons().add(
					new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));
			// APPLICATION_MODAL blocks input to every other window of the application while this
			// one is open; show returns at once, so this handler ends before the dialog closes.
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("Generate Model");
			stage.setScene(new Scene(root1));
			// getController only returns the controller after load has run, so this cast has to
			// come after the load call.
			GenerateGUIController controller = (GenerateGUIController) fxmlLoader
					.getController();
			/*
			 * pass parameters to controller
			 */
			controller.initData(this);

			stage.show();

		} catch (IOException e1) {
			// A load failure only prints a stack trace to the console; no alert is shown to the
			// user.
			e1.printStackTrace();
		}
	}

	/**
	 * Compute long run influence, popup a new window for user to choose
	 * method.
	 *
	 * @param e
	 */
	@FXML
	protected void computeLongRunInfluence(ActionEvent e) {
		// Gene-level variant; computeLongRunFunctionInfluence opens the function-level dialog in
		// the same way.
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
					"/view/GUI/LongRunInfluence.fxml"));
			Parent root1 = (Parent) fxmlLoader.load();
			Stage stage = new Stage();
			stage.getIcons().add(
					new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));

			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("Compute Long Run Influence (Gene Level)");
			stage.setScene(new Scene(root1));
			// The cast must match the controller class named in LongRunInfluence.fxml, or a
			// ClassCastException leaves this handler uncaught.
			LongRunController controller = (LongRunController) fxmlLoader
					.getController();
			/*
			 * pass parameter to controller
			 */
			controller.initData(this);
			// Returns immediately; results come back only through whatever the dialog does with
			// the controller passed in initData.
			stage.show();

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Compute long run influence, popup a new window for user to choose
	 * method.
	 * 
	 * @param e
	 */
	@FXML
	protected void computeLongRunFunctionInfluence(ActionEvent e) {
		// Same load, stage, initData and show order as computeLongRunInfluence, with the
		// function-level FXML and controller.
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
					"/view/GUI/FunctionLongRunInfluence.fxml"));
			Parent root1 = (Parent) fxmlLoader.load();
			Stage stage = new Stage();
			stage.getIcons().add(
					new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));

			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("Compute Long Run Influence (Function Level)");
			stage.setScene(new Scene(root1));
			FunctionLongRunController controller = (FunctionLongRunController) fxmlLoader
					.getController();
			/*
			 * pass parameter to controller
			 */
			controller.initData(this);
			// As elsewhere, an IOException from loading is printed and the dialog simply does not
			// appear.
			stage.show();

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Compute long run sensitivity, popup a new window for user to choose
	 * method.
	 *
	 * @param e
	 */
	@FXML
	protected void computeLongRunSensitivityNode(ActionEvent e) {
		// Opens the node-level sensitivity dialog; its menu item mmLongRunSensitivityNode is
		// disabled by checkStatus for ContextPBN models.
		try {

			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
					"/view/GUI/LongRunSensitivityNode.fxml"));
			Parent root1 = (Parent) fxmlLoader.load();
			Stage stage = new Stage();
			stage.getIcons().add(
					new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));

			stage.initModality(Modality.APPLICATION_MODAL);
			// The three sensitivity dialogs share this window title, so the title alone does not
			// tell them apart.
			stage.setTitle("Compute Long Run Sensitivity");
			stage.setScene(new Scene(root1));
			LongRunSensitivityNodeController controller = (LongRunSensitivityNodeController) fxmlLoader
					.getController();
			/*
			 * pass parameter to controller
			 */
			controller.initData(this);
			stage.show();

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Compute long run sensitivity, popup a new window for user to choose
	 * method.
	 *
	 * @param e
	 */
	@FXML
	protected void computeLongRunSensitivityPerturbation(ActionEvent e) {
		// Perturbation-rate variant; its menu item mmLongRunSensitivityPerturbation follows the
		// same enabling rule as the node variant.
		try {

			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
					"/view/GUI/LongRunSensitivityPerturbation.fxml"));
			Parent root1 = (Parent) fxmlLoader.load();
			Stage stage = new Stage();
			stage.getIcons().add(
					new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));

			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("Compute Long Run Sensitivity");
			stage.setScene(new Scene(root1));
			LongRunSensitivityPerturbationController controller = (LongRunSensitivityPerturbationController) fxmlLoader
					.getController();
			/*
			 * pass parameter to controller
			 */
			controller.initData(this);
			stage.show();

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Compute long run sensitivity, popup a new window for user to choose
	 * method.
	 *
	 * @param e
	 */
	@FXML
	protected void computeLongRunSensitivityFunctionPerturbation(ActionEvent e) {
		// Function-perturbation variant, built in the same order as the other sensitivity
		// handlers.
		try {

			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
					"/view/GUI/LongRunSensitivityFunctionPerturbation.fxml"));
			Parent root1 = (Parent) fxmlLoader.load();
			Stage stage = new Stage();
			stage.getIcons().add(
					new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));

			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("Compute Long Run Sensitivity");
			stage.setScene(new Scene(root1));
			LongRunSensitivityFunctionPerturbationController controller = (LongRunSensitivityFunctionPerturbationController) fxmlLoader
					.getController();
			/*
			 * pass parameter to controller
			 */
			controller.initData(this);
			stage.show();

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Compute long run sensitivity, popup a new window for user to choose
	 * method.
	 *
	 * @param e
	 */
	@FXML
	protected void computeLongRunSensitivityProbabilityPerturbation(
			ActionEvent e) {
		// Probability-perturbation variant, tied to the
		// mmLongRunSensitivityProbabilityPerturbation item toggled in checkStatus.
		try {

			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
					"/view/GUI/LongRunSensitivityProbabilityPerturbation.fxml"));
			Parent root1 = (Parent) fxmlLoader.load();
			Stage stage = new Stage();
			stage.getIcons().add(
					new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));

			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("Compute Long Run Sensitivity");
			stage.setScene(new Scene(root1));
			LongRunSensitivityProbabilityPerturbationController controller = (LongRunSensitivityProbabilityPerturbationController) fxmlLoader
					.getController();
			/*
			 * pass parameter to controller
			 */
			controller.initData(this);
			stage.show();

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Detect attractors, popup a new window for user to choose method.
	 *
	 * @param e
	 */
	@FXML
	protected void detectAttractor(ActionEvent e) {
		// The attractor item is the one analysis item checkStatus enables for every loaded model,
		// ContextPBN or not.
		try {

			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
					"/view/GUI/AttractorDetection.fxml"));
			Parent root1 = (Parent) fxmlLoader.load();
			Stage stage = new Stage();
			stage.getIcons().add(
					new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));

			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("Attractor Detection");
			stage.setScene(new Scene(root1));
			AttractorDetectionController controller = (AttractorDetectionController) fxmlLoader
					.getController();
			// Unlike most other handlers, no comment marks the hand-over, but it is the same
			// initData(this) step.
			controller.initData(this);
			stage.show();

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	@FXML
	protected void cancelComputation() {
		// The button is hidden first, so it cannot be clicked again while the stop requests below
		// are being made.
		btnCancel.setVisible(false);
		// Precondition: AssaGUI must hold a task, since getTask is dereferenced without a null
		// check.
		AssaGUI.getInstance().getTask().stop();
		// Only the program's own pools (threads ForkJoinPool-<n>-worker-<m>) are stopped, never
		// the shared common pool; the extra warning is logged only when one was.
		boolean needStop = false;
		// A snapshot of the threads alive at this moment; worker threads started after it are not
		// seen by the loop.
		Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
		for (Thread t : threadSet) {
			if (t.getName().startsWith("ForkJoinPool-")) {
				t.stop();
				// Logged once for each matching thread, after the stop request for that thread has
				// been made.
				assalog.println("I am trying to stop the parallel thread " + t.getName() + ".");
				needStop = true;
			}
		}
		if(needStop){
			assalog.println("The status label will turn green and you may continue other operations.\n\t" +
					"However, it still needs some time to stop all the parallel threads.");
		}
		// The flag is cleared at once on this thread, and again by enableFunction inside runLater,
		// so checkStatus sees it cleared whichever runs first.
		disableFunction = false;
		// Queued on the JavaFX application thread; the menus themselves are not re-enabled here
		// but on the next checkStatus call.
		Platform.runLater(() -> {
			enableFunction();
			getCircle().setFill(Color.GREENYELLOW);
			getStatus().setText(" Ready");
		});
	}

	public Circle getCircle() {
		return statusCircle;
	}

	/**
	 * Returns the root field, which setRoot can replace; loadOverview clears children through this
	 * getter and adds them through the field, and both name the same object.
	 */
	public TreeItem<String> getRoot() {
		return root;

	}

	public Label getStatus() {
		return lblStatus;
	}

	public TableView<Map> getTableView() {
		return tblFunction;
	}

	@Override
	// This method is called by the FXMLLoader when initialization is complete
	public void initialize(URL location, ResourceBundle resources) {
		// Runs after FXMLLoader has injected the @FXML fields, so tblFunction and txtAreaAnalysis
		// are already set here.
		tblFunction.setPlaceholder(new Label("Choose predictor function.."));
		// From here on, every print through the log lands in the analysis tab, the same area
		// setAnalyseTextField clears.
		assalog = new AssaGUILog(txtAreaAnalysis);
		setLog(assalog);
		/*
		 * start background thread
		 */
		Thread t = new Thread(new Task());
		// As a daemon thread it does not keep the JVM running once the last window closes.
		t.setDaemon(true);
		t.start();
		/*
		 * make sure menu is triggered after main window is displayed
		 */
		Platform.runLater(new Runnable() {
			public void run() {
				checkStatus();
			}
		});
	}

	/**
	 * Display model file in File window.
	 */
	@FXML
	protected void loadFile() {
		/*
		 * file chooser instance
		 */
		FileChooser fileChooser = new FileChooser();
		// Shows a model file as plain text only; unlike loadModel, the model held in AssaGUI is
		// not changed.
		fileChooser.setTitle("Load Model File");

		/*
		 * start in the last used directory
		 */
		fileChooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));

		// Only the .txt filter is offered here, while loadModel sets no filter at all.
		fileChooser.getExtensionFilters().add(
				new FileChooser.ExtensionFilter("Text" + "(*.txt)", "*.txt"));

		File selectedFile = fileChooser.showOpenDialog(null);

		/*
		 * selected file:display in file text area
		 */
		if (selectedFile != null) {
			try {
				// Remembered before reading, so even a failed read moves the start directory of
				// the next dialog.
				ParametersGUI.lastDirectory = selectedFile.getParent();

				DataInputStream dis = new DataInputStream(
						new FileInputStream(selectedFile));
				// For a freshly opened FileInputStream, available() gives the bytes left in the
				// file, so a 1200-byte file gives a 1200-byte array that readFully then fills.
				byte[] datainBytes = new byte[dis.available()];
				try {
					dis.readFully(datainBytes);
				} finally {
					// Closed in finally, so the stream is released even when readFully throws.
					dis.close();
				}
				// Decoded with the platform's default charset, since no charset is named.
				String s = new String(datainBytes, 0, datainBytes.length);
				txtAreaFile.setText("");
				txtAreaFile.setText(s);
				/*
				 * switch to File tab after load model successfully
				 */
				SingleSelectionModel<Tab> selectionModel = rightTab
						.getSelectionModel();
				// Index 1 is the File tab, the same index clearTab clears.
				selectionModel.select(1);
				rightTab.setSelectionModel(selectionModel);
			} catch (Exception e1) {
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("Format Error");
				alert.setHeaderText("Error. Wrong file format.");
				alert.setContentText(e1.getMessage());
				alert.showAndWait();
			}
		}
	}

	/**
	 * Load model, popup a file choosing dialog and read the model file into
	 * PBN_2 object.
	 *
	 * @param e
	 */
	@FXML
	protected void loadModel(ActionEvent e) {
		// A new reader per call, tied to the current log.
		BitSetPBNIO pbnIO = new BitSetPBNIO(assalog);
		FileChooser fileChooser = new FileChooser();
		// No extension filter is added, so any file can be picked; whether it parses is left to
		// loadPBN.
		fileChooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));

		fileChooser.setTitle("Load Model File");
		File selectedFile = fileChooser.showOpenDialog(null);
		if (selectedFile != null) {
			try {
				ParametersGUI.lastDirectory = selectedFile.getParent();
				// If loadPBN throws, the previous model stays in AssaGUI and neither path field
				// changes.
				AssaGUI.getInstance(assalog).setPBN(pbnIO.loadPBN(selectedFile
						.getAbsolutePath()));
				
				// Kept here and, on the next line, in AssaGUI as the model's full name;
				// exportModel later changes only the AssaGUI copy.
				currentModelPath = selectedFile
						.getAbsolutePath();
				AssaGUI.getInstance(assalog).setModelFullName(
						currentModelPath);
				/*
				 * update models overview view
				 */
				loadOverview();
			} catch (Exception e1) {
				// An AssaException from loadOverview also ends here, after the new model and path
				// are already stored, so a model can be loaded while this alert still reports a
				// format error.
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("Format Error");
				alert.setHeaderText("Error. Wrong file format.");
				alert.setContentText(e1.getMessage());
				alert.showAndWait();
			}
		}
	}

	/**
	 * Read basic information about model into overview window.
	 *
	 * @throws AssaException
	 */
	public void loadOverview() throws AssaException {
		/*
		 * clear the root
		 */
		getRoot().getChildren().clear();

		/*
		 * parameters
		 */
		TreeItem<String> temp = new TreeItem<String>("Number of nodes");
		// Precondition: a model must be set in AssaGUI, because getN is called on it with no null
		// check; the root field must also be set through setRoot first.
		temp.getChildren().add(new TreeItem<String>(AssaGUI.getInstance(assalog).getPBN().getN() + ""));
		temp.setExpanded(true);
		root.getChildren().add(temp);

		/*
		 * network density
		 */
		temp = new TreeItem<String>("Network density");
		// Density alone is wrapped, so a failure shows the text null as its value instead of
		// stopping the rest of the overview.
		try {
			temp.getChildren().add(
					new TreeItem<String>(
							AssaGUI.getInstance(assalog).getPBN().density() + ""));
		} catch (Exception e) {
			temp.getChildren().add(new TreeItem<String>(null + ""));
		}
		temp.setExpanded(true);
		root.getChildren().add(temp);

		/*
		 * updating mode
		 */
		temp = new TreeItem<String>("Updating mode");
		try {
			
			String tstr = null;
			// ContextPBN models show TYPE[1] with their switch probability, every other model
			// shows TYPE[0].
			if(AssaGUI.getInstance().getPBN() instanceof ContextPBN){
				tstr = Parameters.TYPE[1] + ", switch prob. "
						+ ((ContextPBN)AssaGUI.getInstance().getPBN()).getP_swi();
			}else{
				tstr = Parameters.TYPE[0];
			}
			
			// getUpdateMode indexes UPDATE_SCHEME_NAMES directly; a mode outside the array throws
			// and is caught below, showing null.
			temp.getChildren().add(
					new TreeItem<String>(
							Parameters.UPDATE_SCHEME_NAMES[AssaGUI.getInstance()
									.getPBN().getUpdateMode()] + "\t" + tstr));
		} catch (Exception e) {
			temp.getChildren().add(new TreeItem<String>(null + ""));
		}
		temp.setExpanded(true);
		root.getChildren().add(temp);
		
		/*
		 * perturbation rate
		 */
		temp = new TreeItem<String>("Perturbation rate");
		// Not wrapped in try, unlike density and updating mode, so an exception here propagates to
		// the caller.
		temp.getChildren().add(new TreeItem<String>(AssaGUI.getInstance(assalog).getPBN().getPerturbation() + ""));
		temp.setExpanded(true);
		root.getChildren().add(temp);
		
		/*
		 * predictor function detail
		 */
		temp = new TreeItem<String>("Function details");
		// count is the flat index of node i's first function in getVarF and getNv; with getNf() =
		// {2, 3}, node 0 uses entries 0 and 1 and node 1 entries 2 to 4.
		int count = 0;
		PBN_2 pbn = AssaGUI.getInstance(assalog).getPBN();
		List<String> names = null;
		// BDDPBN models carry a Model with node names, so nodes and parents are shown by name in
		// this branch.
		if (pbn instanceof BDDPBN) {
			Model model = pbn.getModel();
			names = model.getNames();
			
			for (int i = 0; i < pbn.getN(); i++) {
				TreeItem<String> t = new TreeItem<String>("Node "
						+ names.get(i) + " (num. of predictor functions " + pbn.getNf()[i]
						+ ")");
				// j walks global function indices; j - count is the local index within node i,
				// used for getFunction and for the c(i,j) value in getCij().get(i).
				for (int j = count; j < count + pbn.getNf()[i]; j++) {
					// The #.### pattern keeps at most three decimals and drops trailing zeros, so
					// 0.33333 prints as 0.333 and 0.5 as 0.5.
					TreeItem<String> t1 = new TreeItem<String>(
							"Function " + (j - count) + ": " + model.getFunction(names.get(i), (j - count))
									.toString() + ", c(i,j)="
									+ new DecimalFormat("#.###").format(pbn.getCij().get(i)[j - count])
									+ ".");
					// Every true entry k of function j's parent list marks node k as a parent,
					// shown here as names.get(k).
					for (int k = 0; k < pbn.getVarF().get(j).size(); k++) {
						if (pbn.getVarF().get(j).get(k)) {
							t1.getChildren().add(
									new TreeItem<String>(
											"Parent node index <" + names.get(k)
													+ ">"));
						}
					}
					t.getChildren().add(t1);
				}
				temp.getChildren().add(t);
				// Advances the offset past node i's functions, so the next node starts at the
				// right global index.
				count += pbn.getNf()[i];
			}
			root.getChildren().add(temp);
		} else if (pbn instanceof ContextPBN) {
			Model model = pbn.getModel();
			names = model.getNames();
			// Each array describes one constituent network: its entry i indexes the function of
			// node i in getFunctions, and getSwi gives that network's switch probability at the
			// same position.
			List<int[]> BN = model.getBN_FunctionIndex();
			for (int num = 0; num < BN.size(); num++) {
				TreeItem<String> bns = new TreeItem<String>("BN "
						+ num
						+ ", switch pro. " + model.getSwi()[num]);
				// Every node is listed under every network, so a model with 2 networks and 3 nodes
				// adds 6 function entries.
				for (int i = 0; i < pbn.getN(); i++) {
					TreeItem<String> t = new TreeItem<String>("Function of Node "
							+ names.get(i) + ": "
							+ model.getFunctions().get(BN.get(num)[i]));
					bns.getChildren().add(t);
					count += pbn.getNf()[i];
				}
				temp.getChildren().add(bns);
			}
			root.getChildren().add(temp);
		} else {
			// Models of any other type keep names null, so nodes and parents are shown by index
			// instead of name.
			for (int i = 0; i < pbn.getN(); i++) {
				TreeItem<String> t = new TreeItem<String>("Node " + i
						+ " (num. of predictor functions " + pbn.getNf()[i]
						+ ")");
				for (int j = count; j < count + pbn.getNf()[i]; j++) {
					TreeItem<String> t1 = new TreeItem<String>(
							"Function " + (j - count)
									+ " (num. of parent nodes "
									+ pbn.getNv().get(j) + ", c(i,j) "
									+ new DecimalFormat("#.###").format(pbn.getCij().get(i)[j - count])
									+ ")");
					for (int k = 0; k < pbn.getVarF().get(j).size(); k++) {
						if (pbn.getVarF().get(j).get(k)) {
							t1.getChildren().add(
									new TreeItem<String>(
											"Parent node index <" + k + ">"));
						}
					}
					t.getChildren().add(t1);
				}
				temp.getChildren().add(t);
				count += pbn.getNf()[i];
			}
			root.getChildren().add(temp);	
		}

		// The section appears only when npNode has more than one entry, and both loops leave out
		// the last entry; a list of size 3 shows its first 2 values.
		if (pbn.npNode().size() > 1) {
			temp = new TreeItem<String>("Nodes without perturbation");
			// names is non-null only after the BDDPBN or ContextPBN branch, so other models list
			// node indices.
			if(names != null){
				for (int i = 0; i < pbn.npNode().size() - 1; i++) {
					TreeItem<String> t = new TreeItem<String>(
							names.get(pbn.npNode().get(i)));
					temp.getChildren().add(t);
				}
			}else{
				for (int i = 0; i < pbn.npNode().size() - 1; i++) {
					TreeItem<String> t = new TreeItem<String>(
							pbn.npNode().get(i) + "");
					temp.getChildren().add(t);
				}
			}
			

			root.getChildren().add(temp);
		}
	}

	/**
	 * Clear the analysis text area, or print the string to the log.
	 * 
	 * @param s
	 */
	public void setAnalyseTextFieldStart(String s, boolean reset) {
		// With reset true the area is cleared and s is ignored; otherwise s goes through the log,
		// which writes to this same area when initialize built it.
		if (reset) {
			txtAreaAnalysis.setText("");
		} else {
			assalog.print(s);
		}
	}

	/**
	 * Clear the analysis text area, or print the string to the log.
	 * 
	 * @param s
	 */
	public void setAnalyseTextField(String s, boolean reset) {
		// Behaves exactly like setAnalyseTextFieldStart, clearing on reset and otherwise printing
		// through the log.
		if (reset) {
			txtAreaAnalysis.setText("");
		} else {
			assalog.print(s);
		}
	}

	/**
	 * -set to the File Area
	 * 
	 * @param s
	 */
	public void setFileTextField(String s, boolean reset) {
		// With reset true the file area is cleared and s is ignored.
		if (reset) {
			txtAreaFile.setText("");
		} else {
			// Appending rebuilds the whole text on every call, so the cost grows with the text
			// already shown.
			txtAreaFile.setText(txtAreaFile.getText() + s);
		}
	}

	/**
	 * Replaces only the field; the root shown by modelTree is not changed here.
	 */
	public void setRoot(TreeItem<String> root) {
		this.root = root;

	}

	/**
	 * Pop up the simulation options window for user to choose.
	 *
	 * @param e
	 */
	@FXML
	protected void simulate(ActionEvent e) {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
					"/view/GUI/SimulateModel.fxml"));
			// Namespace entries are put before load so the FXML can refer to these keys while it
			// loads; the seven labels come from UPDATE_SCHEME_NAMES indices 0 to 6.
			fxmlLoader.getNamespace().put("synchronousLabel",
					Parameters.UPDATE_SCHEME_NAMES[0]);
			fxmlLoader.getNamespace().put("asynchronousrogLabel",
					Parameters.UPDATE_SCHEME_NAMES[1]);
			fxmlLoader.getNamespace().put("asynchronousrmgLabel",
					Parameters.UPDATE_SCHEME_NAMES[2]);
			fxmlLoader.getNamespace().put("asynchronousrmgrmLabel",
					Parameters.UPDATE_SCHEME_NAMES[3]);
			fxmlLoader.getNamespace().put("asynchronousrmgroLabel",
					Parameters.UPDATE_SCHEME_NAMES[4]);
			fxmlLoader.getNamespace().put("asynchronousrmgrormLabel",
					Parameters.UPDATE_SCHEME_NAMES[5]);
			fxmlLoader.getNamespace().put("asynchronousagroLabel",
					Parameters.UPDATE_SCHEME_NAMES[6]);
			
			// Each Access value is the index of the label with the same prefix, so
			// asynchronousrmgAccess is 2, matching UPDATE_SCHEME_NAMES[2].
			fxmlLoader.getNamespace().put("synchronousAccess",
					0);
			fxmlLoader.getNamespace().put("asynchronousrogAccess",
					1);
			fxmlLoader.getNamespace().put("asynchronousrmgAccess",
					2);
			fxmlLoader.getNamespace().put("asynchronousrmgrmAccess",
					3);
			fxmlLoader.getNamespace().put("asynchronousrmgroAccess",
					4);
			fxmlLoader.getNamespace().put("asynchronousrmgrormAccess",
					5);
			fxmlLoader.getNamespace().put("asynchronousagroAccess",
					6);
			
			// Loaded only after all fourteen namespace entries are in place.
			Parent root1 = (Parent) fxmlLoader.load();
			Stage stage = new Stage();
			stage.getIcons().add(
					new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("Simulate Model");
			stage.setScene(new Scene(root1));
			SimulateModelGUIController controller = (SimulateModelGUIController) fxmlLoader
					.getController();
			controller.initData(this);
			stage.show();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Estimate parameters.
	 *
	 * @param e
	 */
	@FXML
	protected void garviZa(ActionEvent e) {
		try {

			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
					"/view/GUI/GarviZa.fxml"));
			Parent root1 = (Parent) fxmlLoader.load();
			Stage stage = new Stage();
			stage.getIcons().add(
					new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));

			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("Paramter Estimation");
			stage.setScene(new Scene(root1));
			GarviZaController controller = (GarviZaController) fxmlLoader
					.getController();
			// The second argument selects the mode; this handler passes 0, and idAnalysis opens
			// IDAnalysis.fxml with the same controller class.
			controller.initData(this, 0);
			stage.show();

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Identifiability analysis.
	 *
	 * @param e
	 */
	@FXML
	protected void Identifiability(ActionEvent e) {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/view/GUI/Identifiability.fxml"));
			Parent root1 = (Parent) fxmlLoader.load();
			Stage stage = new Stage();
			stage.getIcons().add(new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("One-parameter Profile Likelihood");
			stage.setScene(new Scene(root1));
			// Separate from idAnalysis: it opens its own FXML and controller, and its menu item
			// mmIdentifiability is disabled by checkStatus for ContextPBN models.
			IdentifiabilityController controller = (IdentifiabilityController) fxmlLoader.getController();
			controller.initData(this);
			stage.show();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Identifiability analysis
	 *
	 * @param e
	 */
	@FXML
	protected void idAnalysis(ActionEvent e) {
		try {

			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
					"/view/GUI/IDAnalysis.fxml"));
			Parent root1 = (Parent) fxmlLoader.load();
			Stage stage = new Stage();
			stage.getIcons().add(
					new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));

			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("Parameter Identifiability Analysis");
			stage.setScene(new Scene(root1));
			GarviZaController controller = (GarviZaController) fxmlLoader
					.getController();
			// Passes 1, against the 0 passed by garviZa.
			controller.initData(this,1);
			stage.show();

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Simulates Gauss.
	 *
	 * @param e
	 */
	@FXML
	protected void simulateGauss(ActionEvent e) {
		try{	
			// The model check sits inside the OutOfMemoryError handler, so running out of memory
			// while building GaussSeidelGUI ends in an alert rather than an uncaught error.
			if (AssaGUI.getInstance(assalog).getPBN() != null) {
				// Built before the dialog opens and stored in the static field, so getGauss
				// returns it; the cast requires the current model to be a BitSetPBN.
				gauss = new GaussSeidelGUI(
						(BitSetPBN) AssaGUI.getInstance(assalog).getPBN(),assalog);
				try {
					FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
							"/view/GUI/SimulateGauss.fxml"));

					Parent root1 = (Parent) fxmlLoader.load();
					Stage stage = new Stage();
					stage.initModality(Modality.APPLICATION_MODAL);
					stage.getIcons().add(
							new Image(MainGUI.class.getResource(
									"/resources/logo.png").toExternalForm()));
					stage.setTitle("Compute steady-state probability(Gauss)");
					stage.setScene(new Scene(root1));
					SimulateGaussGUIController controller = (SimulateGaussGUIController) fxmlLoader
							.getController();
					controller.initData(this);
					stage.show();
				} catch (IOException e1) {
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setTitle("Format Error");
					alert.setHeaderText("Error. Wrong file format.");
					alert.setContentText(e1.getMessage());
					alert.showAndWait();
				}

			} else {
				Alert alert = new Alert(Alert.AlertType.WARNING);
				alert.setTitle("NO MODEL");
				alert.setHeaderText("Error. Generate a model first.");
				alert.setContentText("No model was found during execution.");
				alert.showAndWait();
			}
		}catch(OutOfMemoryError e1){
			// The alert is queued with runLater and shown after this handler has returned.
			Platform.runLater(() -> {Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Simulation Error");
			alert.setHeaderText("Error. Simulation not performed.");
			alert.setContentText("Out of memory. Model too big, please try statistical method or raise memory limit.");
			alert.showAndWait();});
		}
	}

	/**
	 * Simulates Jacobi.
	 *
	 * @param e
	 */
	@FXML
	protected void simulateJacobi(ActionEvent e) {
		try{
			if (AssaGUI.getInstance(assalog).getPBN() != null) {
				// Clears the Gauss object, so getGauss returns null after a Jacobi run, while
				// simulateGauss leaves jacobi unchanged.
				gauss = null;
				// Same cast as in simulateGauss: the current model must be a BitSetPBN.
				jacobi = new JacobGUI(
						(BitSetPBN) AssaGUI.getInstance(assalog).getPBN(),assalog);
				try {
					FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
							"/view/GUI/SimulateJacobi.fxml"));

					Parent root1 = (Parent) fxmlLoader.load();
					Stage stage = new Stage();
					stage.initModality(Modality.APPLICATION_MODAL);
					stage.getIcons().add(
							new Image(MainGUI.class.getResource(
									"/resources/logo.png").toExternalForm()));
					stage.setTitle("Compute steady-state probability(Jacobi)");
					stage.setScene(new Scene(root1));
					SimulateJacobiGUIController controller = (SimulateJacobiGUIController) fxmlLoader
							.getController();
					controller.initData(this);
					stage.show();
				} catch (IOException e1) {
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setTitle("Format Error");
					alert.setHeaderText("Error. Wrongg file format.");
					alert.setContentText(e1.getMessage());
					alert.showAndWait();
				}

			} else {
				Alert alert = new Alert(Alert.AlertType.WARNING);
				alert.setTitle("NO MODEL");
				alert.setHeaderText("Error. Generate a model first.");
				alert.setContentText("No model was found during execution.");
				alert.showAndWait();
			}
		}catch(OutOfMemoryError e1){
			Platform.runLater(() -> {Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Simulation Error");
			alert.setHeaderText("Error. Simulation not performed.");
			alert.setContentText("Out of memory. Model too big, please try statistical method or raise memory limit.");
			alert.showAndWait();});
		}
	}

	/**
	 * Simulates perfect.
	 *
	 * @param e
	 */
	@FXML
	protected void simulatePerfect(ActionEvent e) {
			// No simulation object is built before the dialog opens, and there is no
			// OutOfMemoryError handler, unlike Gauss and Jacobi.
			if (AssaGUI.getInstance(assalog).getPBN() != null) {
				try {
					FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
							"/view/GUI/SimulatePerfect.fxml"));

					Parent root1 = (Parent) fxmlLoader.load();
					Stage stage = new Stage();
					stage.initModality(Modality.APPLICATION_MODAL);
					stage.setTitle("Perfect Simulation");
					stage.setScene(new Scene(root1));
					stage.getIcons().add(
							new Image(MainGUI.class.getResource(
									"/resources/logo.png").toExternalForm()));
					SimulatePerfectGUIController controller = (SimulatePerfectGUIController) fxmlLoader
							.getController();
					controller.initData(this);
					stage.show();

				} catch (IOException e1) {
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setTitle("Format Error");
					alert.setHeaderText("Error. Wrong file format.");
					alert.setContentText(e1.getMessage());
					alert.showAndWait();
				}

			} else {
				Alert alert = new Alert(Alert.AlertType.WARNING);
				alert.setTitle("NO MODEL");
				alert.setHeaderText("Error. Generate a model first.");
				alert.setContentText("No model was found during execution.");
				alert.showAndWait();
			}
	}

	/**
	 * Simulates skart.
	 *
	 * @param e
	 */
	@FXML
	protected void simulateSkart(ActionEvent e) {
			// Same shape as simulatePerfect: checks for a model, then opens the dialog without
			// building anything first.
			if (AssaGUI.getInstance(assalog).getPBN() != null) {
				try {
					FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
							"/view/GUI/SimulateSkart.fxml"));

					Parent root1 = (Parent) fxmlLoader.load();
					Stage stage = new Stage();
					stage.initModality(Modality.APPLICATION_MODAL);
					stage.setTitle("Skart");
					stage.setScene(new Scene(root1));
					stage.getIcons().add(
							new Image(MainGUI.class.getResource(
									"/resources/logo.png").toExternalForm()));
					SimulateSkartGUIController controller = (SimulateSkartGUIController) fxmlLoader
							.getController();
					controller.initData(this);
					stage.show();

				} catch (IOException e1) {
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setTitle("Format Error");
					alert.setHeaderText("Error. Wrong file format.");
					alert.setContentText(e1.getMessage());
					alert.showAndWait();
				}

			} else {
				Alert alert = new Alert(Alert.AlertType.WARNING);
				alert.setTitle("NO MODEL");
				alert.setHeaderText("Error. Generate a model first.");
				alert.setContentText("No model was found during execution.");
				alert.showAndWait();
			}
	}

	/**
	 * Simulates two state.
	 *
	 * @param e
	 */
	@FXML
	protected void simulateTwoState(ActionEvent e) {
		// Unlike the other simulate handlers, it does not check for a model; the dialog opens
		// whether or not one is loaded.
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
					"/view/GUI/SimulateTwoState.fxml"));

			Parent root1 = (Parent) fxmlLoader.load();
			Stage stage = new Stage();
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("Two State Markov Chain");
			stage.getIcons()
					.add(new Image(MainGUI.class.getResource("/resources/logo.png")
							.toExternalForm()));
			stage.setScene(new Scene(root1));
			SimulateTwoStateGUIController controller = (SimulateTwoStateGUIController) fxmlLoader
					.getController();

			controller.initData(this);
			stage.show();
		} catch (IOException e1) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Format Error");
			alert.setHeaderText("Error. Wrong file format.");
			alert.setContentText(e1.getMessage());
			alert.showAndWait();
		}

	}

	@FXML
	protected void about(ActionEvent e) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setTitle("About ASSA-PBN.");
		// The header shows the version text given by Version; the alert has no body text.
		alert.setHeaderText(Version.getVersion());
		alert.showAndWait();
	}

	@FXML
	protected void userGuide(ActionEvent e) {
		try {
			// Desktop.browse hands the URI to the system's default browser; either checked failure
			// only prints a stack trace.
			Desktop.getDesktop().browse(new URI("http://docs.example/software/userguide.pdf"));
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Set to " Ready" by cancelComputation through getStatus.
	 */
	@FXML
	private Label lblStatus;

	@FXML
	private URL location;

	/**
	 * Public, so other classes can reach it directly; cancelComputation hides it.
	 */
	@FXML
	public Button btnCancel;

	/**
	 * This item and the menu items after it, except mmShowGraph, are enabled or disabled only by
	 * checkStatus.
	 */
	@FXML
	private MenuItem mmLoad;

	@FXML
	private MenuItem mmGenerate;

	@FXML
	private MenuItem mmExport;

	@FXML
	private MenuItem mmShowGraph;

	@FXML
	private MenuItem mmSimulate;

	@FXML
	private MenuItem mmSimulateGauss;

	@FXML
	private MenuItem mmSimulateJacobi;

	@FXML
	private MenuItem mmSimulatePerfect;

	@FXML
	private MenuItem mmSimulateSkart;

	@FXML
	private MenuItem mmLongRun;
	
	@FXML
	private MenuItem mmLongRunFunction;

	@FXML
	private MenuItem mmSimulateTwoState;
	
	@FXML
	private MenuItem mmLongRunSensitivityNode;
	
	@FXML
	private MenuItem mmLongRunSensitivityPerturbation;
	
	@FXML
	private MenuItem mmLongRunSensitivityProbabilityPerturbation;

	@FXML
	private MenuItem mmPE;
	
	@FXML
	private MenuItem mmIdentifiability;

	@FXML
	private MenuItem mmAttractor;

	@FXML
	TreeView<String> modelTree;

	@FXML
	private ResourceBundle resources;

	@FXML
	private TabPane rightTab;

	/**
	 * Not injected by FXML; it stays null until setRoot is called, and loadOverview needs it set.
	 */
	TreeItem<String> root;

	@FXML
	private Circle statusCircle;

	/**
	 * Its placeholder label is set in initialize and shows while the table has no rows.
	 */
	@FXML
	TableView<Map> tblFunction;

	/**
	 * The log built in initialize writes here, and clearTab clears it when tab 0 is selected.
	 */
	@FXML
	TextArea txtAreaAnalysis;

	/**
	 * Filled by loadFile and setFileTextField; clearTab clears it when tab 1 is selected.
	 */
	@FXML
	private TextArea txtAreaFile;

	@FXML
	private TextArea txtAreaLog;

	@FXML
	private TextArea txtAreaOverview;
	
	/**
	 * Also called from initialize; objects already built with the previous log keep their own
	 * reference to it.
	 */
	public void setLog(AssaLog assalog) {
		this.assalog = assalog;
	}
	
	/**
	 * Returns the log currently in use, null before initialize has run unless setLog was called
	 * first.
	 */
	public AssaLog getAssaLog() {
		return this.assalog;
	}
	
}
