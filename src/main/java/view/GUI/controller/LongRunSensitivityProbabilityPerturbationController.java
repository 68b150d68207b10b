package view.GUI.controller;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * Long-run sensitivity to a selection probability: the copy gets a new c(i,k) and the node's
 * other probabilities are rescaled proportionally so they still sum to 1.
 */
public class LongRunSensitivityProbabilityPerturbationController extends LongRunSensitivityController {
	@FXML
	private TextField txtProbability;

	@Override
	protected Change readChange() {
		int node = cbNode.getSelectionModel().getSelectedIndex();
		int k = cbFunction.getSelectionModel().getSelectedIndex();
		double[] c = pbn.getCij().get(node);
		// A node with one function must keep c = 1.
		double value = number(txtProbability, c.length == 1 ? 1 : 0, 1);
		return new Change("c(i,j) of function " + k + " of node " + cbNode.getValue() + " changed from " + c[k]
				+ " to " + value, copy -> {
					double[] cij = copy.getCij().get(node);
					// Taken before cij[k] is overwritten; it is the old total of the other
					// functions.
					double rest = 1 - cij[k];
					for (int j = 0; j < cij.length; j++) {
						if (j != k) {
							// Others that had no share at all split the remainder evenly.
							cij[j] = rest > 0 ? cij[j] * (1 - value) / rest : (1 - value) / (cij.length - 1);
						}
					}
					cij[k] = value;
				});
	}
}
