package simulationMethod;

import java.util.BitSet;
import java.util.Random;

import PBN.BitSetPBN;
import PBN.PBN_2;
import PBN.Property;
import userInterface.AssaLog;

/**
 * The Skart procedure holding the whole indicator series of the property (a bit a step), so the
 * batch size can grow by any factor, sqrt(2) as in Skart. Series of up to 2^31 steps.
 */
public class SkartPBN extends Skart {

	/**
	 * @param pbn
	 *            the PBN, or null to take it from run or setPBN.
	 */
	public SkartPBN(PBN_2 pbn, AssaLog assalog) {
		super(pbn, assalog);
	}

	@Override
	protected Batches batches(BitSetPBN pbn, Property p) {
		Random r = new Random();
		BitSet series = new BitSet();
		return new Batches() {
			private BitSet state = pbn.randomState(r);
			private int length;
			private long m;

			@Override
			public long resize(long size) {
				// Any batch size is taken as given, so Skart's sqrt(2) growth is kept exactly.
				return m = size;
			}

			@Override
			public double[] means(int k) {
				// Each of the (k + 1) m steps is held as one bit, and BitSet takes int indexes
				// only.
				if ((k + 1) * m > Integer.MAX_VALUE) {
					throw new IllegalStateException("The series is too long to hold; use SkartPBNLarge.");
				}
				// The series only grows, so a larger batch size rereads the bits already drawn.
				for (; length < (k + 1) * m; length++) {
					state = pbn.nextState(state, r);
					series.set(length, p.holds(state));
				}
				double[] y = new double[k];
				for (int j = 0; j < k; j++) {
					// Batch j covers bits (j+1)m to (j+2)m; bits 0 to m are the warm-up.
					y[j] = (double) series.get((int) ((j + 1) * m), (int) ((j + 2) * m)).cardinality() / m;
				}
				return y;
			}
		};
	}
}
