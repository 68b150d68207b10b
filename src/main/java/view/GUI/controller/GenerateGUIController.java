package view.GUI.controller;

import PBN.BitSetPBN;
import PBN.BitSetPBNIO;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;

import view.GUI.etc.AssaGUI;

/**
 * Dialog that makes a random low-level PBN, writes it to a file and makes it the current model.
 */
public class GenerateGUIController extends TaskDialogController {
	@FXML
	private TextField txtNodes, txtMaxFunctions, txtMaxInputs, txtPerturbation, txtOutput;

	/**
	 * Lets the user pick the output file.
	 *
	 * @param e the button event
	 */
	@FXML
	protected void browseOutput(ActionEvent e) {
		browse(e, txtOutput, "Save Generated Model", true);
	}

	@Override
	protected Job prepare() {
		// A parse failure throws the same NumberFormatException as the range check below.
		int n = Integer.parseInt(txtNodes.getText().trim());
		int maxFunctions = Integer.parseInt(txtMaxFunctions.getText().trim());
		int maxInputs = Integer.parseInt(txtMaxInputs.getText().trim());
		double perturbation = Double.parseDouble(txtPerturbation.getText().trim());
		String output = txtOutput.getText().trim();
		// Values that parse but make no network are wrong input as well; the same alert keeps
		// the dialog open for correction.
		if (n < 1 || maxFunctions < 1 || maxInputs < 1 || perturbation < 0 || perturbation > 1
				|| output.isEmpty()) {
			throw new NumberFormatException("out of range");
		}
		return () -> {
			// The Random is unseeded, so every run gives a different network.
			BitSetPBN pbn = randomPBN(new Random(), n, maxFunctions, maxInputs, perturbation);
			// The file is written on the worker thread before the model is switched; if the write
			// fails, the current model stays.
			new BitSetPBNIO(assalog).exportPBN(pbn, output);
			// The overview is a scene-graph tree, so the model is switched and shown on the FX thread.
			Platform.runLater(() -> {
				AssaGUI.getInstance().setPBN(pbn);
				AssaGUI.getInstance().setModelFullName(output);
				try {
					mainGUIController.loadOverview();
				} catch (Exception ex) {
					assalog.println("Error: " + ex.getMessage());
				}
			});
			// Can appear before the queued overview reload above has run.
			assalog.println("Random PBN with " + n + " nodes written to " + output + ".");
		};
	}

	/**
	 * Each node gets 1..maxFunctions functions; each function 1..maxInputs distinct inputs (at
	 * most n), a random truth table and a random positive weight, the weights of a node scaled to
	 * sum 1.
	 */
	private static BitSetPBN randomPBN(Random r, int n, int maxFunctions, int maxInputs, double perturbation) {
		int[] nf = new int[n];
		List<Integer> nv = new ArrayList<Integer>();
		List<boolean[]> F = new ArrayList<boolean[]>();
		List<int[]> varF = new ArrayList<int[]>();
		List<double[]> cij = new ArrayList<double[]>();
		for (int i = 0; i < n; i++) {
			// nextInt(m) gives 0..m-1, so each node has 1..maxFunctions functions.
			nf[i] = 1 + r.nextInt(maxFunctions);
			double[] c = new double[nf[i]];
			double sum = 0;
			for (int j = 0; j < nf[i]; j++) {
				// Capped at n because only n distinct nodes exist; above that, distinct().limit(k)
				// on the endless stream would never finish.
				int k = 1 + r.nextInt(Math.min(maxInputs, n));
				// Inputs are kept ascending, so the file lists them in the order of the node indices.
				int[] inputs = r.ints(0, n).distinct().limit(k).sorted().toArray();
				// One entry per input combination: k = 3 gives 8 entries.
				boolean[] table = new boolean[1 << k];
				for (int t = 0; t < table.length; t++) {
					table[t] = r.nextBoolean();
				}
				nv.add(k);
				varF.add(inputs);
				F.add(table);
				// 1 - nextDouble lies in (0, 1], so no function gets probability 0.
				c[j] = 1 - r.nextDouble();
				sum += c[j];
			}
			for (int j = 0; j < nf[i]; j++) {
				// Weights 0.2 and 0.6 sum to 0.8 and become 0.25 and 0.75.
				c[j] /= sum;
			}
			cij.add(c);
		}
		return new BitSetPBN(n, nf, nv, F, varF, cij, perturbation, new ArrayList<Integer>());
	}
}
