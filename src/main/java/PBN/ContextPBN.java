package PBN;

import java.util.BitSet;
import java.util.List;
import java.util.Random;

import parser.Model;

/**
 * A context-sensitive PBN. Its constituent BNs are all combinations of one function per node
 * (node 0's choice varies fastest); BN k has selection probability q_k. In each step the current
 * BN stays with probability 1 - p_swi, else a BN is drawn by q; then the step runs with that BN's
 * functions. The current BN is part of the Markov state, so it is carried in the state BitSet, in
 * binary, in the bits from n upward; properties read only the bits below n.
 */
public class ContextPBN extends BitSetPBN {
	private Model model;
	/** The switching probability p_swi. */
	private double pSwi;
	/** Per BN the flat function index of each node. */
	private List<int[]> bnFunctions;
	/** Selection probabilities of the BNs, summing to 1. */
	private double[] q;
	/** Number of state bits above n that hold the BN index. */
	private int bits;

	/**
	 * @param m
	 *            a loaded context-sensitive model.
	 */
	public ContextPBN(Model m) {
		super(m);
		this.model = m;
		this.pSwi = m.getSwitchProb();
		this.bnFunctions = m.getBN_FunctionIndex();
		this.q = m.getSwi().clone();
		// Enough bits for the largest BN index: 5 BNs need 3 bits, a single BN none, and it is
		// then always BN 0.
		while ((1 << bits) < bnFunctions.size()) {
			bits++;
		}
	}

	/**
	 * @return the model this PBN was built from.
	 */
	@Override
	public Model getModel() {
		return model;
	}

	/**
	 * @return the number of constituent BNs.
	 */
	public int getNb() {
		return bnFunctions.size();
	}

	/**
	 * @return the switching probability.
	 */
	public double getP_swi() {
		return pSwi;
	}

	/**
	 * @return {1-p_swi, p_swi*q_1, .., p_swi*q_Nb}: staying, then switching to each BN.
	 */
	public double[] getSwi() {
		double[] swi = new double[q.length + 1];
		swi[0] = 1 - pSwi;
		for (int k = 0; k < q.length; k++) {
			swi[k + 1] = pSwi * q[k];
		}
		return swi;
	}

	/**
	 * Set the selection probabilities of the BNs. They are copied and rescaled to sum 1, since a
	 * particle's position only keeps its sum at most 1; an all-zero vector gives equal
	 * probabilities instead of a division by zero.
	 * 
	 * @param q
	 *            one entry per BN.
	 */
	public void setSwi(double[] q) {
		if (q.length != this.q.length) {
			throw new IllegalArgumentException(
					"Expected " + this.q.length + " selection probabilities, got " + q.length + ".");
		}
		double sum = 0;
		for (double v : q) {
			sum += v;
		}
		for (int k = 0; k < q.length; k++) {
			// {1, 3} becomes {0.25, 0.75}; {0, 0} becomes {0.5, 0.5}.
			this.q[k] = sum > 0 ? q[k] / sum : 1.0 / q.length;
		}
	}

	/**
	 * One step: the context draw (two draws, always taken so that the count does not depend on
	 * the state), then the perturbation or the update with the current BN's functions.
	 */
	@Override
	public BitSet nextState(BitSet state, Random r) {
		int bn = 0;
		for (int b = 0; b < bits; b++) {
			// Bit n + b holds the weight 2^b of the current BN index.
			if (state.get(n + b)) {
				bn |= 1 << b;
			}
		}
		double u = r.nextDouble();
		// Drawn even when no switch follows, so each step uses the same count of numbers.
		double v = r.nextDouble();
		if (u < pSwi) {
			bn = drawBN(v);
		}
		BitSet next = (BitSet) state.clone();
		// Written before perturb and update, which both touch only the bits below n.
		setBN(next, bn);
		if (!perturb(next, r)) {
			update(next, r, bnFunctions.get(bn));
		}
		return next;
	}

	/**
	 * @return a state uniform over the node bits, with a BN drawn by q.
	 */
	@Override
	public BitSet randomState(Random r) {
		BitSet s = super.randomState(r);
		setBN(s, drawBN(r.nextDouble()));
		return s;
	}

	/**
	 * The BN that the uniform number u picks along the cumulative q.
	 */
	private int drawBN(double u) {
		double sum = 0;
		int k = 0;
		// The same walk as BitSetPBN.value: the last BN takes whatever rounding leaves above the
		// sum.
		while (k < q.length - 1 && u >= (sum += q[k])) {
			k++;
		}
		return k;
	}

	private void setBN(BitSet s, int bn) {
		for (int b = 0; b < bits; b++) {
			s.set(n + b, ((bn >> b) & 1) == 1);
		}
	}
}
