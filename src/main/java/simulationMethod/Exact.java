package simulationMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import PBN.BitSetPBN;
import PBN.PBN_2;
import PBN.Property;
import userInterface.AssaLog;

/**
 * The exact methods: the synchronous chain of the PBN (update mode 0, whatever the PBN's own
 * mode) over all 2^n states, iterated to its stationary vector. The constructor builds the
 * transition matrix, so a model too large fails there, with OutOfMemoryError.
 * <p>
 * The matrix is kept in two exact parts. Perturbation flips each perturbable node with rate p;
 * its flows from every state to every other would make the matrix dense, but they are a product
 * of one 2x2 kernel per node, so they are applied node by node (n 2^n work). Only when no node
 * flips (probability keep) do the nodes update; each takes value 1 with the summed c(i,j) of its
 * functions giving 1 in the state, independently, which gives sparse rows: 2^r successors for r
 * nodes whose functions disagree.
 */
abstract class Exact extends SimulationMethod {
	/** Bound on the sweeps of a run, so that a chain that never settles still ends. */
	private static final int MAX_SWEEPS = 1000000;

	protected double tolerance = 1e-10;
	/** The current vector and a second one of the same size for the sweeps. */
	protected double[] pi, work;
	/** The update part in compressed form: entries start[x] to start[x+1]-1 belong to state x. */
	protected int[] start, col;
	protected double[] val;
	/** Probability that no node flips. */
	protected double keep;
	private double p;
	/**
	 * Nodes outside npNode; none at all when p is 0, and then keep is 1.
	 */
	private int[] flippable;
	/** True to group the entries by target state (col then holds the source), else by source. */
	private final boolean byTarget;
	/**
	 * The PBN the arrays were built for.
	 */
	private BitSetPBN built;

	Exact(BitSetPBN pbn, AssaLog assalog, boolean byTarget) {
		super(assalog);
		this.pbn = pbn;
		this.byTarget = byTarget;
		this.sizeName = "sweeps";
		build(pbn);
	}

	/**
	 * @param tolerance
	 *            a run stops when no state's probability changes by this much in a sweep.
	 */
	public void setTolerance(double tolerance) {
		this.tolerance = tolerance;
	}

	/**
	 * One sweep over the states, updating pi.
	 * 
	 * @return the largest change of an entry.
	 */
	protected abstract double sweep();

	@Override
	public double[][] run(PBN_2 pbn, boolean all) {
		return timed(pbn, all, this::solve);
	}

	private double[][] solve(BitSetPBN pbn, List<Property> props) {
		// A PBN other than the constructor's needs its own matrix.
		if (pbn != built) {
			build(pbn);
		}
		// A uniform start vector.
		Arrays.fill(pi, 1.0 / pi.length);
		int sweeps = 0;
		double change;
		do {
			change = sweep();
			// Renormalising each sweep keeps the total at 1 against round-off.
			double sum = Arrays.stream(pi).sum();
			for (int x = 0; x < pi.length; x++) {
				pi[x] /= sum;
			}
		} while (++sweeps < MAX_SWEEPS && change >= tolerance);
		double[][] result = new double[2][props.size()];
		for (int x = 0; x < pi.length; x++) {
			// Bit i of x is node i; x fits in one long since n is below 31.
			BitSet state = BitSet.valueOf(new long[] { x });
			for (int q = 0; q < props.size(); q++) {
				result[0][q] += props.get(q).holds(state) ? pi[x] : 0;
			}
		}
		// The second row holds the sweep count under every property.
		Arrays.fill(result[1], sweeps);
		return result;
	}

	/**
	 * Into dst, the probability that flows by perturbation from src into each state: src times
	 * the product of the nodes' kernels [[1-p, p], [p, 1-p]], less the share where no node flips.
	 */
	protected void perturbed(double[] src, double[] dst) {
		System.arraycopy(src, 0, dst, 0, src.length);
		for (int i : flippable) {
			int bit = 1 << i;
			for (int x = 0; x < dst.length; x++) {
				// Each pair (x, x | bit) is handled once, from its lower state.
				if ((x & bit) == 0) {
					double a = dst[x], b = dst[x | bit];
					dst[x] = (1 - p) * a + p * b;
					dst[x | bit] = p * a + (1 - p) * b;
				}
			}
		}
		for (int x = 0; x < dst.length; x++) {
			// The no-flip share, keep * src, goes through the update part instead; e.g. p = 0.1
			// with 2 flippable nodes gives keep = 0.81.
			dst[x] -= keep * src[x];
		}
	}

	private void build(BitSetPBN pbn) {
		int n = pbn.getN();
		// 2^31 entries pass the largest array Java has, whatever the memory.
		if (n >= 31) {
			throw new OutOfMemoryError("The 2^" + n + " states of the model do not fit in memory.");
		}
		// Drops the old arrays before the new ones are allocated, so the old can be reclaimed.
		pi = work = val = null;
		start = col = null;
		int size = 1 << n;
		pi = new double[size];
		work = new double[size];
		start = new int[size + 1];
		p = pbn.getPerturbation();
		List<Integer> flip = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) {
			if (p > 0 && !pbn.npNode().contains(i)) {
				flip.add(i);
			}
		}
		flippable = flip.stream().mapToInt(Integer::intValue).toArray();
		keep = Math.pow(1 - p, flippable.length);
		// Two passes over the transitions: count the entries of each state, then place them.
		long[] nnz = new long[1];
		transitions(pbn, (x, y, pr) -> {
			// Counted at index + 1 so that the prefix sums below give each state's start.
			start[(byTarget ? y : x) + 1]++;
			nnz[0]++;
		});
		// Stays below the largest array length the JVM allows.
		if (nnz[0] > Integer.MAX_VALUE - 8) {
			throw new OutOfMemoryError("The transition matrix has too many entries.");
		}
		for (int x = 0; x < size; x++) {
			start[x + 1] += start[x];
		}
		col = new int[(int) nnz[0]];
		val = new double[(int) nnz[0]];
		transitions(pbn, (x, y, pr) -> {
			// Each placement moves the group's start one entry on.
			int e = start[byTarget ? y : x]++;
			col[e] = byTarget ? x : y;
			val[e] = pr;
		});
		// Placing moved each start to the next one's; move them back.
		System.arraycopy(start, 0, start, 1, size);
		start[0] = 0;
		built = pbn;
	}

	/** Receives one entry of the update part. */
	private interface Entry {
		void add(int from, int to, double prob);
	}

	/**
	 * Every transition of the synchronous update without perturbation, from each state.
	 */
	private static void transitions(BitSetPBN pbn, Entry entry) {
		int n = pbn.getN();
		int[] cumNf = pbn.buildCumNf();
		int[] nodes = new int[n];
		double[] one = new double[n];
		int[] succ = new int[2];
		double[] prob = new double[2];
		for (int x = 0; x < 1 << n; x++) {
			int fixed = 0, r = 0;
			BitSet state = BitSet.valueOf(new long[] { x });
			for (int i = 0; i < n; i++) {
				double q1 = 0, q0 = 0;
				for (int f = cumNf[i]; f < cumNf[i + 1]; f++) {
					double c = pbn.getCij().get(i)[f - cumNf[i]];
					if (pbn.getF().get(f)[pbn.entry(f, state)]) {
						q1 += c;
					} else {
						q0 += c;
					}
				}
				// q0 == 0 sets the node to 1 for certain; q1 == 0 leaves its bit 0 with no branch.
				if (q0 == 0) {
					fixed |= 1 << i;
				} else if (q1 > 0) {
					// Dividing by the sum keeps the row stochastic when the c(i,j) round off.
					nodes[r] = i;
					one[r++] = q1 / (q0 + q1);
				}
			}
			// The buffers only grow, to 2^r entries.
			if (succ.length < 1 << r) {
				succ = new int[1 << r];
				prob = new double[1 << r];
			}
			succ[0] = fixed;
			prob[0] = 1;
			// For example, r = 2 with one = {0.5, 0.2} gives probabilities 0.4, 0.4, 0.1, 0.1 for
			// fixed, +node 0, +node 1, +both.
			for (int t = 0, count = 1; t < r; t++, count *= 2) {
				for (int e = 0; e < count; e++) {
					succ[e + count] = succ[e] | 1 << nodes[t];
					prob[e + count] = prob[e] * one[t];
					prob[e] *= 1 - one[t];
				}
			}
			for (int e = 0; e < 1 << r; e++) {
				entry.add(x, succ[e], prob[e]);
			}
		}
	}
}
