package simulationMethod;

import java.util.Collections;
import java.util.List;

import PBN.BitSetPBN;
import PBN.Property;
import userInterface.AssaLog;

/**
 * The two-state Markov chain approach (Raftery and Lewis) for one property at a time: each
 * property is estimated on a trajectory of its own.
 */
public class TwoStateBitSet extends TwoState {

	/**
	 * Precision 0.01, confidence 0.95, burn-in accuracy Parameters.epsilon, thinning from 1 up.
	 */
	public TwoStateBitSet(AssaLog assalog) {
		super(assalog);
	}

	/**
	 * @param epsilon
	 *            accuracy of the burn-in.
	 * @param k
	 *            the smallest thinning tried: one sample every k steps.
	 */
	public TwoStateBitSet(AssaLog assalog, double precision, double confidence, double epsilon, int k) {
		super(assalog);
		this.precision = precision;
		this.confidence = confidence;
		this.epsilon = epsilon;
		// Beyond being the smallest thinning, k also scales the first run length and the cap.
		this.k = k;
	}

	@Override
	protected double[][] estimate(BitSetPBN pbn, List<Property> props) {
		double[][] result = new double[3][props.size()];
		for (int p = 0; p < props.size(); p++) {
			// Each call builds fresh chains, so every property runs on a trajectory of its own.
			double[][] one = super.estimate(pbn, Collections.singletonList(props.get(p)));
			for (int row = 0; row < 3; row++) {
				result[row][p] = one[row][0];
			}
		}
		return result;
	}
}
