package view.GUI.controller;

import PBN.BitSetPBN;

import java.util.BitSet;
import java.util.List;
import java.util.Random;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * Long-run influence at gene level: the influence of node j on node i is the mean, over states
 * sampled from one trajectory after a burn-in, of sum_k c(i,k) * [f_ik(x) != f_ik(x with bit j
 * flipped)]. FunctionLongRunController shares the sampling and only reports per function.
 */
public class LongRunController extends TaskDialogController {
	@FXML
	private TextField txtBurnIn;
	@FXML
	private TextField txtSamples;

	@Override
	protected Job prepare() {
		int burnIn = Integer.parseInt(txtBurnIn.getText().trim());
		int samples = Integer.parseInt(txtSamples.getText().trim());
		// samples >= 1 also keeps the division in sample from dividing by zero.
		if (burnIn < 0 || samples < 1) {
			throw new NumberFormatException("burn-in must be >= 0 and samples >= 1");
		}
		BitSetPBN net = (BitSetPBN) pbn;
		return () -> {
			assalog.println("Long-run influence from " + samples + " states after a burn-in of " + burnIn
					+ " steps (rows: influenced node or function, columns: influencing node j).");
			report(net, sample(net, burnIn, samples));
		};
	}

	/**
	 * Runs the chain and counts, per function and node, how often flipping the node changes the
	 * function's output.
	 *
	 * @param net the PBN
	 * @param burnIn steps dropped before sampling
	 * @param samples states sampled, one per step after the burn-in
	 * @return share[f][j], the fraction of sampled states in which flipping node j changes
	 *         function f (flat index)
	 */
	static double[][] sample(BitSetPBN net, int burnIn, int samples) {
		List<boolean[]> tables = net.getF();
		List<int[]> inputs = net.getVarFInt();
		double[][] share = new double[tables.size()][net.getN()];
		Random r = new Random();
		BitSet x = net.randomState(r);
		// Burn-in states are discarded to move the chain away from its random start.
		for (int s = 0; s < burnIn; s++) {
			x = net.nextState(x, r);
		}
		for (int s = 0; s < samples; s++) {
			// Steps before reading, so the first sample is one step past the burn-in; with burnIn
			// 0 the random start itself is never sampled.
			x = net.nextState(x, r);
			for (int f = 0; f < tables.size(); f++) {
				int[] in = inputs.get(f);
				boolean[] table = tables.get(f);
				// The truth-table index of f in state x; bit t holds the value of input t.
				int k = net.entry(f, x);
				// Only inputs can change the output; flipping node in[t] flips bit t of the entry.
				for (int t = 0; t < in.length; t++) {
					// k ^ (1 << t) is the entry with input t flipped: k = 5, t = 1 gives 7.
					if (table[k] != table[k ^ (1 << t)]) {
						share[f][in[t]]++;
					}
				}
			}
		}
		for (double[] row : share) {
			for (int j = 0; j < row.length; j++) {
				// Counts become fractions in [0, 1].
				row[j] /= samples;
			}
		}
		return share;
	}

	/**
	 * Prints the gene-level table: row i, column j, each function weighted by its c(i,k).
	 *
	 * @param net the PBN
	 * @param share the result of {@link #sample}
	 */
	protected void report(BitSetPBN net, double[][] share) {
		List<String> names = nodeNames();
		int[] cum = net.buildCumNf();
		assalog.println(header(names));
		for (int i = 0; i < net.getN(); i++) {
			StringBuilder row = new StringBuilder(names.get(i));
			double[] c = net.getCij().get(i);
			for (int j = 0; j < net.getN(); j++) {
				double sum = 0;
				for (int k = 0; k < c.length; k++) {
					// Functions are weighted by c(i,k): c = {0.3, 0.7} with shares 1 and 0 gives
					// 0.3.
					sum += c[k] * share[cum[i] + k][j];
				}
				row.append('\t').append(fmt(sum));
			}
			assalog.println(row.toString());
		}
	}

	/**
	 * @param names node labels
	 * @return the column header line, tab-separated
	 */
	protected static String header(List<String> names) {
		// The leading tab leaves the row-label column empty, so the names line up over the values.
		return "\t" + String.join("\t", names);
	}
}
