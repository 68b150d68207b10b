package view.GUI.controller;

import simulationMethod.SimulationMethod;
import simulationMethod.SkartPBN;
import simulationMethod.SkartPBNLarge;
import simulationMethod.SkartPBNParallel;

/**
 * Dialog estimating steady-state probabilities with the Skart batch-means procedure: the plain,
 * large-model or parallel variant (smProvider ids 4, 5, 6).
 */
public class SimulateSkartGUIController extends StatisticalDialogController {

	/**
	 * Lists the three Skart variants.
	 */
	public SimulateSkartGUIController() {
		// Index 2 of the list, the parallel variant, is the only one whose cores field is enabled.
		super(new String[] { "Skart", "Skart (large models)", "Skart (parallel)" }, new int[] { 4, 5, 6 }, 2);
	}

	@Override
	void configure(int id, SimulationMethod sm, int cores) {
		// Ids 4 and 5 go into the main window's static holders; id 6 takes the number of cores
		// instead.
		if (id == 4) {
			MainGUIController.setSkart((SkartPBN) sm);
		} else if (id == 5) {
			MainGUIController.setSkartL((SkartPBNLarge) sm);
		} else {
			((SkartPBNParallel) sm).setM(cores);
		}
	}
}
