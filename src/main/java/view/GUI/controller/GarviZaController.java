package view.GUI.controller;

import PBN.BitSetPBNIO;
import PBN.ContextPBN;
import PBN.PBN_2;

import functionLib.ParametersGUI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import garviZa.Estimate;
import garviZa.differentialEvolution.DifferentialEvolutionEstimate;
import garviZa.particleSwarm.contexSensitive.ParticleSwarmEstimateContext;
import garviZa.particleSwarm.estiPBN.ParticleSwarmEstimate;

import view.GUI.MainGUI;
import view.GUI.etc.AssaGUI;

/**
 * Parameter estimation (type 0, GarviZa.fxml) and the identifiability-analysis chooser (type 1,
 * IDAnalysis.fxml). Estimation fits the selection probabilities of the nodes in the parameter
 * file to the measurement file over the listed perturbed PBNs (the current model when none is
 * listed), then shows fitted against measured values and the heat map of the errors.
 */
public class GarviZaController extends TaskDialogController {
	/**
	 * The order matters: index 1 selects Differential Evolution in prepare.
	 */
	private static final String[] PE_METHODS = {"Particle Swarm", "Differential Evolution"};
	/**
	 * Index 0 or 1 is passed to openAnalysis as which and also picks the window title.
	 */
	private static final String[] ANALYSES = {"Fit score sensitivity", "One-parameter profile likelihood"};

	@FXML
	private TableView<PBNFile> PBNFiles;
	@FXML
	private TextField parameters, property, txtPrecision, txtConfidence, txtParticles, txtIterations,
			txtNumberCores;
	@FXML
	private CheckBox cbParallel, cbStartPolicy, cbAdaptiveUpdate;
	@FXML
	private ChoiceBox<String> cbMethod, firstOrMean, cbAnalysis;

	/**
	 * Set by initData; left at 0 (estimation) unless the two-argument initData is called.
	 */
	private int type;

	/**
	 * @param mainGUIController the main window's controller
	 * @param type 0 for parameter estimation, 1 for identifiability analysis
	 */
	public void initData(MainGUIController mainGUIController, int type) {
		initData(mainGUIController);
		this.type = type;
		if (type == 1) {
			cbAnalysis.getItems().addAll(ANALYSES);
			cbAnalysis.getSelectionModel().select(0);
			return;
		}
		cbMethod.getItems().addAll(PE_METHODS);
		cbMethod.getSelectionModel().select(0);
		firstOrMean.getItems().addAll("First", "Mean");
		firstOrMean.getSelectionModel().select(0);
	}

	@Override
	protected Job prepare() {
		// Type 1 opens the chosen window at once and returns null instead of a job.
		if (type == 1) {
			openAnalysis(cbAnalysis.getSelectionModel().getSelectedIndex());
			return null;
		}
		// Every field is read here, before the job exists, so the job touches no controls. Text
		// that does not parse throws NumberFormatException out of prepare.
		double precision = Double.parseDouble(txtPrecision.getText().trim());
		double confidence = Double.parseDouble(txtConfidence.getText().trim());
		int particles = Integer.parseInt(txtParticles.getText().trim());
		int iterations = Integer.parseInt(txtIterations.getText().trim());
		boolean parallel = cbParallel.isSelected();
		// The core count is read only when parallel is on; otherwise the field is ignored and 0 is
		// passed.
		int cores = parallel ? Integer.parseInt(txtNumberCores.getText().trim()) : 0;
		// Same meaning as in IdentifiabilityController: 1 puts one particle at the current values.
		int startPolicy = cbStartPolicy.isSelected() ? 0 : 1;
		boolean adaptive = cbAdaptiveUpdate.isSelected();
		// Only "Mean" gives 1; "First" or no choice gives 0.
		int measurement = "Mean".equals(firstOrMean.getValue()) ? 1 : 0;
		boolean de = cbMethod.getSelectionModel().getSelectedIndex() == 1;
		String parameterFile = parameters.getText().trim();
		String measurementFile = property.getText().trim();
		// Paths are copied out of the table now; the job receives only this list.
		List<String> files = new ArrayList<String>();
		for (PBNFile file : PBNFiles.getItems()) {
			files.add(file.getFilePath());
		}
		if (files.isEmpty()) {
			if (pbn == null) {
				throw new NumberFormatException("no PBN to fit");
			}
			// The estimators write each evaluated position into the PBN's c(i,j): the loaded
			// model's file is read again, so the loaded model keeps its values.
			files.add(AssaGUI.getInstance().getModelFullName());
		}
		return () -> {
			List<PBN_2> pbns = new ArrayList<PBN_2>();
			BitSetPBNIO io = new BitSetPBNIO(assalog);
			for (String file : files) {
				pbns.add(io.loadPBN(file));
			}
			Estimate est;
			// Only the first PBN's type decides the estimator, and for a context-sensitive PBN the
			// method choice is ignored.
			if (pbns.get(0) instanceof ContextPBN) {
				// Context-sensitive PBNs fit the constituent networks' selection probabilities by PSO.
				est = new ParticleSwarmEstimateContext(assalog, 0, measurement);
			} else if (de) {
				est = new DifferentialEvolutionEstimate(assalog, 0, measurement);
			} else {
				est = new ParticleSwarmEstimate(assalog, 0, measurement);
			}
			// Steady states by the multiple-property two-state method, as IdentifiabilityController.
			double fit = est.run(pbns, parameterFile, measurementFile, precision, confidence, 3, cores, parallel, 0,
					particles, iterations, startPolicy, adaptive);
			// The fit score is logged before any window opens; a failure in the windows below does
			// not stop this line.
			assalog.println("Parameter estimation finished, fit score " + fit + ".");
			List<Double>[] best = est.getBestFittedData();
			List<Double>[] measured = est.getMeasurementData();
			// Windows must be built on the FX thread, so both result windows are queued; best and
			// measured are captured as they are after the run.
			Platform.runLater(() -> {
				try {
					FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/GUI/FittedMeasure.fxml"));
					Stage stage = stage(loader.load(), "Fitted versus Measured");
					((FittedMeasureController) loader.getController()).initData(best, measured);
					stage.show();
				} catch (IOException ex) {
					assalog.println("Error: " + ex.getMessage());
				}
				// The heat map shows each squared error as a share of their total, not of the
				// mean fit score.
				double total = 0;
				// Sums over every PBN i and measurement j: best {0.5, 0.2} against measured {0.4,
				// 0.4} gives 0.01 + 0.04 = 0.05.
				for (int i = 0; i < best.length; i++) {
					for (int j = 0; j < best[i].size(); j++) {
						total += Math.pow(best[i].get(j) - measured[i].get(j), 2);
					}
				}
				try {
					// Caught separately, so a failing heat map does not hide the
					// fitted-versus-measured window opened above.
					new HeatMapController().initData(best, measured, total);
				} catch (RuntimeException ex) {
					// The heat map is a grid: it needs the same number of measurements for every PBN.
					assalog.println("Error: no heat map (" + ex.getMessage() + ").");
				}
			});
		};
	}

	/**
	 * Opens the chosen identifiability window with the existing controllers.
	 *
	 * @param which 0 fit score sensitivity, 1 profile likelihood
	 */
	private void openAnalysis(int which) {
		// Checked before anything is loaded, so no window opens without a model.
		if (pbn == null) {
			// Both windows list the current model's nodes.
			assalog.println("Error: load a model first.");
			return;
		}
		// which 0 loads FitScoreSensitivity.fxml and 1 loads Identifiability.fxml; the title comes
		// from ANALYSES at the same index.
		String name = which == 0 ? "FitScoreSensitivity" : "Identifiability";
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/GUI/" + name + ".fxml"));
			Stage stage = stage(loader.load(), ANALYSES[which]);
			// Application modal: the other windows take no input until this one is closed.
			stage.initModality(Modality.APPLICATION_MODAL);
			if (which == 0) {
				((FitScoreSensitivityController) loader.getController()).initData(mainGUIController);
			} else {
				((IdentifiabilityController) loader.getController()).initData(mainGUIController);
			}
			stage.show();
		} catch (IOException ex) {
			assalog.println("Error: " + ex.getMessage());
		}
	}

	/**
	 * @return a new window with the program's icon showing the root
	 */
	private static Stage stage(Parent root, String title) {
		Stage stage = new Stage();
		// Same icon lookup as the main window, so every dialog carries the program logo.
		stage.getIcons().add(new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));
		stage.setTitle(title);
		stage.setScene(new Scene(root));
		return stage;
	}

	/**
	 * Add button of the perturbed-PBN table.
	 *
	 * @param e the button's event
	 */
	@FXML
	protected void loadPBNFile(ActionEvent e) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle("Load Perturbed PBN File");
		// The start folder is shared with the other file choosers through
		// ParametersGUI.lastDirectory.
		chooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));
		// Returns null when the dialog is cancelled; the table and the remembered folder then stay
		// unchanged.
		List<File> chosen = chooser.showOpenMultipleDialog(((Node) e.getSource()).getScene().getWindow());
		if (chosen != null) {
			// Remembers the folder of the last chosen file.
			ParametersGUI.lastDirectory = chosen.get(chosen.size() - 1).getParent();
			for (File f : chosen) {
				PBNFiles.getItems().add(new PBNFile(f.getAbsolutePath(), f.getName()));
			}
		}
	}

	/**
	 * Remove button: drops the selected rows.
	 *
	 * @param e the button's event
	 */
	@FXML
	protected void removePBNFile(ActionEvent e) {
		// A copy, as removing rows changes the live selection.
		PBNFiles.getItems().removeAll(new ArrayList<PBNFile>(PBNFiles.getSelectionModel().getSelectedItems()));
	}

	/**
	 * Browse button of the measurement file.
	 *
	 * @param e the button's event
	 */
	@FXML
	protected void loadPropertyFile(ActionEvent e) {
		browse(e, property, "Load Measurement File", false);
	}

	/**
	 * Browse button of the parameter file.
	 *
	 * @param e the button's event
	 */
	@FXML
	protected void loadParameterFile(ActionEvent e) {
		browse(e, parameters, "Load Parameter File", false);
	}

	/**
	 * Parallel check box: the core count is editable only when on, and starts at the machine's.
	 *
	 * @param e the check box's event
	 */
	@FXML
	protected void setParallel(ActionEvent e) {
		// The field is editable only while parallel is on, which matches prepare reading it only
		// then.
		txtNumberCores.setDisable(!cbParallel.isSelected());
		if (cbParallel.isSelected()) {
			// Each tick overwrites any earlier value with the processor count.
			txtNumberCores.setText(Runtime.getRuntime().availableProcessors() + "");
		}
	}
}
