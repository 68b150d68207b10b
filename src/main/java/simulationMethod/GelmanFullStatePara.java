package simulationMethod;

import userInterface.AssaLog;

/**
 * Gelman and Rubin's method built without a PBN: it uses the PBN handed to run (or setPBN).
 */
public class GelmanFullStatePara extends GelmanFullStateParallel {

	/**
	 * @param assalog
	 *            where runs print.
	 */
	public GelmanFullStatePara(AssaLog assalog) {
		// With no PBN here, each run takes its PBN from run or setPBN.
		super(null, assalog);
	}
}
