package view.GUI.controller;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * Long-run sensitivity to the perturbation rate: the copy gets a new rate.
 */
public class LongRunSensitivityPerturbationController extends LongRunSensitivityController {
	@FXML
	private TextField txtPerturbation;

	@Override
	protected Change readChange() {
		// Any rate from 0 to 1 is accepted; the old rate in the log text is taken from the
		// original.
		double rate = number(txtPerturbation, 0, 1);
		return new Change("perturbation rate " + pbn.getPerturbation() + " changed to " + rate,
				copy -> copy.setPerturbation(rate));
	}
}
