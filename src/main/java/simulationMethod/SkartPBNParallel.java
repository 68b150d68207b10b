package simulationMethod;

import java.util.ArrayList;
import java.util.List;

import PBN.BitSetPBN;
import PBN.PBN_2;
import PBN.Property;
import userInterface.AssaLog;

/**
 * The Skart procedure with the batches coming from M trajectories on M threads: each supplies an
 * M-th of the batches, after a warm-up of its own, and keeps only their sums.
 */
public class SkartPBNParallel extends Skart {
	private int m = Runtime.getRuntime().availableProcessors();

	/**
	 * @param pbn
	 *            the PBN, or null to take it from run or setPBN. M starts at the number of
	 *            processors.
	 */
	public SkartPBNParallel(PBN_2 pbn, AssaLog assalog) {
		super(pbn, assalog);
	}

	/**
	 * @param m
	 *            the number of trajectories and threads (at least 1).
	 */
	public void setM(int m) {
		this.m = Math.max(1, m);
	}

	@Override
	protected Batches batches(BitSetPBN pbn, Property p) {
		// threads stays fixed for these batches even if setM is called later.
		int threads = m;
		Merged[] chains = new Merged[threads];
		for (int c = 0; c < threads; c++) {
			chains[c] = new Merged(pbn, p);
		}
		return new Batches() {
			@Override
			public long resize(long size) {
				long got = size;
				for (Merged c : chains) {
					// All chains start at size 1 and get the same requests, so they return the
					// same size.
					got = c.resize(size);
				}
				return got;
			}

			@Override
			public double[] means(int k) {
				// Rounded up so that every chain gives the same count. For example, k 1280 on 3
				// threads gives 427 each, 1281 means in all.
				int each = (k + threads - 1) / threads;
				double[] y = new double[each * threads];
				List<Runnable> tasks = new ArrayList<Runnable>();
				for (int c = 0; c < threads; c++) {
					int from = c * each;
					Merged chain = chains[c];
					// Each task writes only its own slice of y.
					tasks.add(() -> System.arraycopy(chain.means(each), 0, y, from, each));
				}
				inParallel(threads, tasks);
				return y;
			}
		};
	}
}
