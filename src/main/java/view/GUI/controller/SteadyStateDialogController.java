package view.GUI.controller;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * What the steady-state dialogs share beyond TaskDialogController: the property file field and
 * reading number fields whose values must lie in a range.
 */
abstract class SteadyStateDialogController extends TaskDialogController {
	@FXML
	TextField txtProperty;

	@FXML
	protected void loadPropertyFile(ActionEvent e) {
		browse(e, txtProperty, "Load Property File", false);
	}

	/**
	 * Reads a number field; a value outside [min, max] is a format error too, so that it never
	 * reaches an engine.
	 */
	static double number(TextField field, double min, double max) {
		double v = Double.parseDouble(field.getText().trim());
		// Written as a negated range test so that NaN, which fails every comparison, is rejected
		// too.
		if (!(v >= min && v <= max)) {
			throw new NumberFormatException(field.getText());
		}
		return v;
	}

	/**
	 * Reads an integer field of at least min.
	 */
	static int integer(TextField field, int min) {
		// parseInt already throws NumberFormatException for text or overflow, so both end in the
		// same alert as a value below min.
		int v = Integer.parseInt(field.getText().trim());
		if (v < min) {
			throw new NumberFormatException(field.getText());
		}
		return v;
	}
}
