package simulationMethod;

import PBN.BitSetPBN;
import PBN.PBN_2;
import PBN.Property;
import userInterface.AssaLog;

/**
 * The Skart procedure for large models and long runs: only the batch sums are kept, not the
 * indicator series, and the batch size grows by powers of two.
 */
public class SkartPBNLarge extends Skart {

	/**
	 * @param pbn
	 *            the PBN, or null to take it from run or setPBN.
	 */
	public SkartPBNLarge(PBN_2 pbn, AssaLog assalog) {
		super(pbn, assalog);
	}

	@Override
	protected Batches batches(BitSetPBN pbn, Property p) {
		// Merged raises each requested batch size to a power of two.
		return new Merged(pbn, p);
	}
}
