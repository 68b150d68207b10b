package PBN;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import parser.Expression;
import parser.Model;

/**
 * A PBN whose states are BitSets (bit i is node i), with the dynamics every engine shares: one
 * step perturbs each perturbable node with the perturbation rate, and only if none flipped are
 * the nodes updated by the update scheme, each with a function chosen by its c(i,j).
 * <p>
 * A step draws the same count of random numbers in the same order whatever the state, so states
 * fed the same seeded Random are coupled (perfect simulation relies on this).
 */
public class BitSetPBN extends PBN_2 {

	/**
	 * Build a PBN from its arrays; the lists are kept, not copied.
	 * 
	 * @param npNode
	 *            the never-perturbed nodes without the closing entry (may be null); it is copied,
	 *            sorted and closed by n here.
	 */
	public BitSetPBN(int n, int[] nf, List<Integer> nv, List<boolean[]> F, List<int[]> varFInt,
			List<double[]> cij, double perturbation, List<Integer> npNode) {
		this.n = n;
		this.nf = nf;
		this.nv = nv;
		this.F = F;
		this.varFInt = varFInt;
		this.cij = cij;
		this.perturbation = perturbation;
		// A null list means no never-perturbed nodes; copying keeps the caller's list free of the
		// closing entry added below.
		this.npNode = npNode == null ? new ArrayList<Integer>() : new ArrayList<Integer>(npNode);
		Collections.sort(this.npNode);
		// The closing n lets perturb walk npNode without a bounds check.
		this.npNode.add(n);
	}

	/**
	 * Deep copy, so that the sensitivity dialogs can change the copy and keep the original.
	 */
	public BitSetPBN(BitSetPBN other) {
		this.n = other.n;
		this.nf = other.nf.clone();
		this.nv = new ArrayList<Integer>(other.nv);
		this.F = new ArrayList<boolean[]>();
		for (boolean[] t : other.F) {
			this.F.add(t.clone());
		}
		this.varFInt = new ArrayList<int[]>();
		for (int[] v : other.varFInt) {
			this.varFInt.add(v.clone());
		}
		this.cij = new ArrayList<double[]>();
		for (double[] c : other.cij) {
			this.cij.add(c.clone());
		}
		this.perturbation = other.perturbation;
		// The update scheme is copied too; the other constructors leave it at 0, synchronous.
		this.updateMode = other.updateMode;
		this.npNode = new ArrayList<Integer>(other.npNode);
	}

	/**
	 * Build the low-level form of a high-level model: the truth table of each function comes
	 * from evaluating its Expression on every assignment of its inputs. The c(i,j) are copied so
	 * that fitting them leaves the model's text as loaded. A model has no never-perturbed nodes.
	 */
	protected BitSetPBN(Model m) {
		this.n = m.getN();
		this.nf = m.getNf().clone();
		this.nv = new ArrayList<Integer>();
		this.F = new ArrayList<boolean[]>();
		this.varFInt = new ArrayList<int[]>();
		for (Expression e : m.getFunctions()) {
			List<Integer> vars = e.getVariables();
			int[] in = new int[vars.size()];
			for (int t = 0; t < in.length; t++) {
				in[t] = vars.get(t);
			}
			// One entry per assignment of the inputs: 3 inputs give 8 entries, and k = 5 (binary
			// 101) sets inputs 0 and 2 true and input 1 false.
			boolean[] table = new boolean[1 << in.length];
			// Only input bits are set, and each pass over k overwrites all of them, so x needs no
			// clearing between entries.
			BitSet x = new BitSet();
			for (int k = 0; k < table.length; k++) {
				for (int t = 0; t < in.length; t++) {
					x.set(in[t], ((k >> t) & 1) == 1);
				}
				table[k] = e.evaluate(x);
			}
			nv.add(in.length);
			F.add(table);
			varFInt.add(in);
		}
		this.cij = new ArrayList<double[]>();
		for (double[] c : m.getCij()) {
			this.cij.add(c.clone());
		}
		this.perturbation = m.getPerturbation();
		this.npNode = new ArrayList<Integer>();
		// Only the closing entry, so every node is perturbable.
		this.npNode.add(n);
	}

	/**
	 * One step of the chain.
	 * 
	 * @return a new state; the argument is left untouched.
	 */
	public BitSet nextState(BitSet state, Random r) {
		// The copy is what changes, so the caller can keep the old state, as coupled runs need.
		BitSet next = (BitSet) state.clone();
		if (!perturb(next, r)) {
			update(next, r, null);
		}
		return next;
	}

	/**
	 * @return a state uniform over the 2^n states.
	 */
	public BitSet randomState(Random r) {
		BitSet s = new BitSet(n);
		for (int i = 0; i < n; i++) {
			if (r.nextBoolean()) {
				s.set(i);
			}
		}
		return s;
	}

	/**
	 * Flip each node not in npNode with the perturbation rate. One draw per perturbable node,
	 * none at rate 0; either way the count does not depend on the state.
	 * 
	 * @return true if some node flipped, which makes the perturbation the whole step.
	 */
	protected boolean perturb(BitSet s, Random r) {
		if (perturbation <= 0) {
			return false;
		}
		boolean flipped = false;
		int k = 0;
		for (int i = 0; i < n; i++) {
			// npNode is ascending and closed by n, so k never runs past its end.
			while (npNode.get(k) < i) {
				k++;
			}
			if (npNode.get(k) == i) {
				continue;
			}
			// Drawn for every perturbable node even after a flip, so the number of draws stays
			// fixed.
			if (r.nextDouble() < perturbation) {
				s.flip(i);
				flipped = true;
			}
		}
		return flipped;
	}

	/**
	 * Update the nodes of s in place by the scheme getUpdateMode(). Which nodes are updated and
	 * in what order is drawn before any value is computed, so the draws never depend on s.
	 * 
	 * @param functions
	 *            the flat function index of each node (a context-sensitive PBN's current BN), or
	 *            null to choose each updated node's function by its c(i,j).
	 */
	protected void update(BitSet s, Random r, int[] functions) {
		// Rebuilt on each step so that it follows the current nf.
		int[] cumNf = buildCumNf();
		switch (updateMode) {
		case 0: // synchronous: every node reads the old state
			BitSet old = (BitSet) s.clone();
			for (int i = 0; i < n; i++) {
				s.set(i, value(i, old, cumNf, r, functions));
			}
			break;
		case 1: // random order
			// Each node reads the values already set earlier in this pass.
			for (int i : permutation(r)) {
				s.set(i, value(i, s, cumNf, r, functions));
			}
			break;
		case 2: { // random node
			// Needs n of at least 1, which the low-level loader checks.
			int i = r.nextInt(n);
			s.set(i, value(i, s, cumNf, r, functions));
			break;
		}
		case 3: { // random nodes at once
			boolean[] chosen = subset(r);
			// Chosen nodes all read the state as it was before this step.
			BitSet before = (BitSet) s.clone();
			for (int i = 0; i < n; i++) {
				if (chosen[i]) {
					s.set(i, value(i, before, cumNf, r, functions));
				}
			}
			break;
		}
		case 4: { // random nodes in random order
			// The subset and the order are both drawn before any value is computed.
			boolean[] chosen = subset(r);
			for (int i : permutation(r)) {
				if (chosen[i]) {
					s.set(i, value(i, s, cumNf, r, functions));
				}
			}
			break;
		}
		case 5: // n random draws with repeats, one after another
			for (int t = 0; t < n; t++) {
				int i = r.nextInt(n);
				s.set(i, value(i, s, cumNf, r, functions));
			}
			break;
		case 6: // fixed order
			for (int i = 0; i < n; i++) {
				s.set(i, value(i, s, cumNf, r, functions));
			}
			break;
		default:
			throw new IllegalStateException("Unknown update mode " + updateMode + ".");
		}
	}

	/**
	 * The new value of node i in state x. The function is chosen by one draw walked along the
	 * cumulative c(i,j), read live because the fitness functions rewrite them between runs.
	 */
	private boolean value(int i, BitSet x, int[] cumNf, Random r, int[] functions) {
		int f;
		if (functions == null) {
			double[] c = cij.get(i);
			double u = r.nextDouble();
			double sum = 0;
			int j = 0;
			// The last function takes whatever rounding leaves above the sum.
			while (j < c.length - 1 && u >= (sum += c[j])) {
				j++;
			}
			// Flat index: node i's j-th function sits at cumNf[i] + j.
			f = cumNf[i] + j;
		} else {
			f = functions[i];
		}
		return F.get(f)[entry(f, x)];
	}

	/**
	 * The truth-table entry of flat function f in state x: bit t of it is the value of input t.
	 */
	public int entry(int f, BitSet x) {
		int[] in = varFInt.get(f);
		int k = 0;
		for (int t = 0; t < in.length; t++) {
			if (x.get(in[t])) {
				// With inputs {4, 1}, node 4 true and node 1 false, k = 1.
				k |= 1 << t;
			}
		}
		return k;
	}

	/**
	 * A uniform random order of the nodes (Fisher-Yates, n-1 draws).
	 */
	private int[] permutation(Random r) {
		int[] p = new int[n];
		for (int i = 0; i < n; i++) {
			p[i] = i;
		}
		for (int i = n - 1; i > 0; i--) {
			int j = r.nextInt(i + 1);
			int t = p[i];
			p[i] = p[j];
			p[j] = t;
		}
		return p;
	}

	/**
	 * Each node with probability 1/2, drawn again until at least one is chosen, which keeps the
	 * choice uniform over the non-empty sets.
	 */
	private boolean[] subset(Random r) {
		boolean[] chosen = new boolean[n];
		boolean any = false;
		// Retries depend only on the draws, never on s; n = 1 takes two passes on average.
		while (!any) {
			for (int i = 0; i < n; i++) {
				chosen[i] = r.nextBoolean();
				any |= chosen[i];
			}
		}
		return chosen;
	}
}
