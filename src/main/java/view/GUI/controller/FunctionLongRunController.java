package view.GUI.controller;

import PBN.BitSetPBN;

import java.util.List;

/**
 * Long-run influence at function level: the same sampling as LongRunController, reported per
 * predictor function (i,k) without the selection probability c(i,k).
 */
public class FunctionLongRunController extends LongRunController {

	/**
	 * Prints one row per function, labelled f(i,k), one column per influencing node j.
	 */
	@Override
	protected void report(BitSetPBN net, double[][] share) {
		List<String> names = nodeNames();
		int[] cum = net.buildCumNf();
		assalog.println(header(names));
		for (int i = 0; i < net.getN(); i++) {
			for (int f = cum[i]; f < cum[i + 1]; f++) {
				// The label uses the node's local function index: the second function of node A is
				// f(A,1).
				StringBuilder row = new StringBuilder("f(" + names.get(i) + "," + (f - cum[i]) + ")");
				// share[f] is the raw fraction with no c(i,k) weight, so a function of probability
				// 0 still gets a full row.
				for (double value : share[f]) {
					row.append('\t').append(fmt(value));
				}
				assalog.println(row.toString());
			}
		}
	}
}
