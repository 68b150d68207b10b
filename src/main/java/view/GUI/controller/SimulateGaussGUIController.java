package view.GUI.controller;

import PBN.ParseProperty;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

import simulationMethod.GaussSeidelGUI;
import simulationMethod.SimulationMethod;

/**
 * Dialog computing the exact steady-state probability of each property with the Gauss-Seidel
 * method; MainGUIController builds the solver (the transition matrix) before opening it, and the
 * solver prints the probabilities.
 */
public class SimulateGaussGUIController extends SteadyStateDialogController {
	@FXML
	TextField txtTolerance;

	/**
	 * The solver the main window built, set to stop below the tolerance; the Jacobi dialog
	 * overrides this, the rest of the dialog is the same.
	 */
	SimulationMethod solver(double tolerance) {
		GaussSeidelGUI gauss = MainGUIController.getGauss();
		gauss.setTolerance(tolerance);
		return gauss;
	}

	@Override
	protected Job prepare() {
		String propertyFile = txtProperty.getText();
		// Double.MIN_VALUE as the lower bound rejects zero and negatives, so the tolerance lies in
		// (0, 1].
		double tolerance = number(txtTolerance, Double.MIN_VALUE, 1);
		return () -> {
			// The solver is fetched and set up on the worker thread when the job runs; only the
			// parsed values are captured.
			SimulationMethod solver = solver(tolerance);
			solver.setExpressions(ParseProperty.getProperties(pbn, propertyFile));
			solver.run(pbn);
		};
	}
}
