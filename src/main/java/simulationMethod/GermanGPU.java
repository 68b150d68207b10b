// Stand-in: the GPU device of the original program is not rebuilt. This engine runs the same
// Gelman-Rubin chains on the CPU threads.
package simulationMethod;

import userInterface.AssaLog;

/**
 * Stands in for the GPU engine of Gelman and Rubin's method: the chains run on the CPU, as in
 * GelmanFullStateParallel.
 */
public class GermanGPU extends GelmanFullStateParallel {

	/**
	 * @param assalog
	 *            where runs print; the PBN comes from setPBN or run.
	 */
	public GermanGPU(AssaLog assalog) {
		// The PBN is left null here; setPBN or the PBN handed to run supplies it.
		super(null, assalog);
	}
}
