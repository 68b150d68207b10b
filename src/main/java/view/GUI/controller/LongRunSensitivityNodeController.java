package view.GUI.controller;

import java.util.Arrays;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;

/**
 * Long-run sensitivity to fixing a node: in the copy every function of the node becomes the
 * constant 0 or 1.
 */
public class LongRunSensitivityNodeController extends LongRunSensitivityController {
	@FXML
	private ChoiceBox<String> cbValue;

	@Override
	public void initData(MainGUIController mainGUIController) {
		super.initData(mainGUIController);
		// Index 1 means the value 1, as readChange reads it.
		cbValue.getItems().addAll("0", "1");
		cbValue.getSelectionModel().select(0);
	}

	@Override
	protected Change readChange() {
		int node = cbNode.getSelectionModel().getSelectedIndex();
		boolean value = cbValue.getSelectionModel().getSelectedIndex() == 1;
		return new Change("node " + cbNode.getValue() + " fixed to " + (value ? 1 : 0), copy -> {
			// Index bounds come from the copy, whose function counts match the original's.
			int[] cum = copy.buildCumNf();
			// Every truth table of the node made constant: whichever function is chosen, the node
			// takes the value (perturbations still flip it for one step).
			for (int f = cum[node]; f < cum[node + 1]; f++) {
				// Every entry is set, so the node's output no longer depends on its inputs.
				Arrays.fill(copy.getF().get(f), value);
			}
		});
	}
}
