package view.GUI.controller;

import simulationMethod.SimulationMethod;
import simulationMethod.TwoStateBitSet;
import simulationMethod.TwostateMultiPropertyParallel;

/**
 * Dialog estimating steady-state probabilities with the two-state Markov chain approach (one
 * property at a time, all properties on one trajectory, or on several threads) or with the
 * Gelman-Rubin method (smProvider ids 0, 3, 2, 1, 8 and the GPU stand-in 7).
 */
public class SimulateTwoStateGUIController extends StatisticalDialogController {

	/**
	 * Lists the methods in the order of the choice box.
	 */
	public SimulateTwoStateGUIController() {
		// The parallel two-state method is at index 2 of the list, so only it enables the cores
		// field.
		super(new String[] { "Two-state Markov chain", "Two-state, multiple properties",
				"Two-state, multiple properties (parallel)", "Gelman-Rubin (parallel)", "Gelman-Rubin",
				"Gelman-Rubin (GPU stand-in)" }, new int[] { 0, 3, 2, 1, 8, 7 }, 2);
	}

	@Override
	void configure(int id, SimulationMethod sm, int cores) {
		// Only id 0 has a static holder here and only id 2 takes cores; the other ids need no
		// setup.
		if (id == 0) {
			MainGUIController.setTs((TwoStateBitSet) sm);
		} else if (id == 2) {
			((TwostateMultiPropertyParallel) sm).setM(cores);
		}
	}
}
