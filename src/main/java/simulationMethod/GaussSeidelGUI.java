package simulationMethod;

import PBN.BitSetPBN;
import userInterface.AssaLog;

/**
 * Gauss-Seidel iteration to the stationary vector: the states are updated in order, each from
 * the newest probabilities of its predecessors, solving its own balance equation
 * pi(x) = sum over y != x of pi(y) P(y,x) / (1 - P(x,x)). The perturbation inflow, a sum over all
 * sets of flipped nodes, is taken from the vector at the start of the sweep: state by state it
 * would cost 2^n per state.
 */
public class GaussSeidelGUI extends Exact {

	/**
	 * Build the transition matrix of the PBN.
	 * 
	 * @throws OutOfMemoryError
	 *             when the model is too large for it.
	 */
	public GaussSeidelGUI(BitSetPBN pbn, AssaLog assalog) {
		// Groups entries by target, so the entries of state x are its predecessors.
		super(pbn, assalog, true);
	}

	@Override
	protected double sweep() {
		perturbed(pi, work);
		double change = 0;
		for (int x = 0; x < pi.length; x++) {
			// The perturbation inflow comes from the vector at the start of the sweep.
			double in = work[x], self = 0;
			for (int e = start[x]; e < start[x + 1]; e++) {
				if (col[e] == x) {
					self += keep * val[e];
				} else {
					in += keep * val[e] * pi[col[e]];
				}
			}
			// A state that keeps all its probability (no perturbation) cannot be solved for.
			double v = self < 1 - 1e-12 ? in / (1 - self) : in + self * pi[x];
			change = Math.max(change, Math.abs(v - pi[x]));
			pi[x] = v;
		}
		return change;
	}
}
