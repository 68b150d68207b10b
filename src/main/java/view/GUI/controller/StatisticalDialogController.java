package view.GUI.controller;

import PBN.ParseProperty;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;

import simulationMethod.SimulationMethod;

/**
 * The Skart and two-state dialogs, which differ only in their list of statistical methods:
 * property file, precision, confidence, a method from MainGUIController.smProvider and the cores
 * of the one parallel method. The method prints its estimates.
 */
abstract class StatisticalDialogController extends SteadyStateDialogController {
	@FXML
	TextField txtPrecision, txtConfidence, txtNumberCores;
	@FXML
	ChoiceBox<String> cbMethod;

	private final String[] names;
	private final int[] ids;
	private final int parallelIndex;

	/**
	 * @param names the methods as the choice box lists them
	 * @param ids their smProvider ids, in the same order
	 * @param parallelIndex the position of the method that takes a number of cores
	 */
	StatisticalDialogController(String[] names, int[] ids, int parallelIndex) {
		this.names = names;
		this.ids = ids;
		this.parallelIndex = parallelIndex;
	}

	/**
	 * Also fills the method list; the cores field is only open for the parallel method.
	 */
	@Override
	public void initData(MainGUIController mainGUIController) {
		super.initData(mainGUIController);
		cbMethod.getItems().setAll(names);
		cbMethod.getSelectionModel().select(0);
		txtNumberCores.setText(Runtime.getRuntime().availableProcessors() + "");
		// The field is bound, not set once, so it follows every change of the selected method.
		txtNumberCores.disableProperty().bind(
				cbMethod.getSelectionModel().selectedIndexProperty().isNotEqualTo(parallelIndex));
	}

	/**
	 * Hands the new method to the main window's static holder where it has one, and gives the
	 * parallel method its cores.
	 */
	abstract void configure(int id, SimulationMethod sm, int cores);

	@Override
	protected Job prepare() {
		String propertyFile = txtProperty.getText();
		// With no selection the index is -1; that falls back to the first method rather than
		// indexing ids out of range.
		int index = Math.max(0, cbMethod.getSelectionModel().getSelectedIndex());
		double precision = number(txtPrecision, Double.MIN_VALUE, 1);
		// Math.nextDown(1.0) keeps the confidence strictly below 1, and Double.MIN_VALUE keeps
		// both values above 0.
		double confidence = number(txtConfidence, Double.MIN_VALUE, Math.nextDown(1.0));
		// The cores field is read only for the parallel method, so text in the disabled field
		// never blocks the other methods.
		int cores = index == parallelIndex ? integer(txtNumberCores, 1) : 1;
		return () -> {
			// The method is created on the worker thread on every run, from the captured index, so
			// no control is read here.
			SimulationMethod sm = mainGUIController.smProvider(ids[index]);
			configure(ids[index], sm, cores);
			sm.setPBN(pbn);
			sm.setParameters(new double[] { precision, confidence });
			sm.setExpressions(ParseProperty.getProperties(pbn, propertyFile));
			sm.run(pbn, true);
		};
	}
}
