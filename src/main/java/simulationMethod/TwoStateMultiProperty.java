package simulationMethod;

import userInterface.AssaLog;

/**
 * The two-state Markov chain approach for all properties on one trajectory, run until it covers
 * the burn-in and sample size of every property.
 */
public class TwoStateMultiProperty extends TwoState {

	/**
	 * Precision 0.01, confidence 0.95, burn-in accuracy Parameters.epsilon, thinning from 1 up.
	 */
	public TwoStateMultiProperty(AssaLog assalog) {
		// One chain by default, so all properties share one trajectory.
		super(assalog);
	}
}
