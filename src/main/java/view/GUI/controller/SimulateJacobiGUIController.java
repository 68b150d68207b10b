package view.GUI.controller;

import simulationMethod.JacobGUI;
import simulationMethod.SimulationMethod;

/**
 * Dialog computing the exact steady-state probability of each property with the Jacobi method;
 * it differs from the Gauss-Seidel dialog only in the solver.
 */
public class SimulateJacobiGUIController extends SimulateGaussGUIController {

	@Override
	SimulationMethod solver(double tolerance) {
		// This sets the tolerance the same way as the Gauss-Seidel solver, so the parent dialog's
		// range check applies unchanged.
		JacobGUI jacobi = MainGUIController.getJacobi();
		jacobi.setTolerance(tolerance);
		return jacobi;
	}
}
