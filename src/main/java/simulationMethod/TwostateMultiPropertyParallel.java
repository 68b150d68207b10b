package simulationMethod;

import PBN.PBN_2;
import userInterface.AssaLog;

/**
 * The two-state Markov chain approach for all properties on M trajectories run on M threads:
 * their transition counts are pooled and each supplies an M-th of every sample.
 */
public class TwostateMultiPropertyParallel extends TwoState {

	/**
	 * @param pbn
	 *            the PBN, or null to take it from run or setPBN. M starts at the number of
	 *            processors.
	 */
	public TwostateMultiPropertyParallel(PBN_2 pbn, AssaLog assalog) {
		super(assalog);
		this.pbn = pbn;
		// One chain per processor; chains is also the thread count passed to inParallel.
		this.chains = Runtime.getRuntime().availableProcessors();
	}

	/**
	 * @param m
	 *            the number of trajectories and threads (at least 1).
	 */
	public void setM(int m) {
		// Values below 1 become 1, and one chain runs on the calling thread without a pool.
		this.chains = Math.max(1, m);
	}
}
