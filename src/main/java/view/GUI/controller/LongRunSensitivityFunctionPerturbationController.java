package view.GUI.controller;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * Long-run sensitivity to one truth-table entry: the copy has entry k of the chosen function
 * flipped (entry k is the output when input t has the value of bit t of k).
 */
public class LongRunSensitivityFunctionPerturbationController extends LongRunSensitivityController {
	@FXML
	private TextField txtEntry;

	@Override
	protected Change readChange() {
		int f = chosenFunction();
		int entry = integer(txtEntry, 0);
		// integer(txtEntry, 0) already refuses negatives; the upper bound is the table length,
		// 2^inputs.
		if (entry >= pbn.getF().get(f).length) {
			throw new NumberFormatException("no such truth-table entry");
		}
		return new Change("entry " + entry + " of function " + cbFunction.getSelectionModel().getSelectedIndex()
				+ " of node " + cbNode.getValue() + " flipped", copy -> {
					boolean[] table = copy.getF().get(f);
					// Flips the copy's table only; f is a valid index because the copy has the
					// original's structure.
					table[entry] = !table[entry];
				});
	}
}
