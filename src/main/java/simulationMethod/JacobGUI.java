package simulationMethod;

import PBN.BitSetPBN;
import userInterface.AssaLog;

/**
 * Jacobi-style iteration to the stationary vector: every state's new probability is computed
 * from the previous vector alone (pi becomes pi P).
 */
public class JacobGUI extends Exact {

	/**
	 * Build the transition matrix of the PBN.
	 * 
	 * @throws OutOfMemoryError
	 *             when the model is too large for it.
	 */
	public JacobGUI(BitSetPBN pbn, AssaLog assalog) {
		super(pbn, assalog, false);
	}

	@Override
	protected double sweep() {
		// work is filled by perturbed first, so the loop below adds keep times pi P onto it, one
		// sparse row of the matrix at a time.
		perturbed(pi, work);
		for (int x = 0; x < pi.length; x++) {
			double w = keep * pi[x];
			for (int e = start[x]; e < start[x + 1]; e++) {
				work[col[e]] += w * val[e];
			}
		}
		// Largest change of any one entry between the old and new vector.
		double change = 0;
		for (int x = 0; x < pi.length; x++) {
			change = Math.max(change, Math.abs(work[x] - pi[x]));
		}
		// Swap rather than copy: the old vector is reused as the next work buffer.
		double[] t = pi;
		pi = work;
		work = t;
		return change;
	}
}
