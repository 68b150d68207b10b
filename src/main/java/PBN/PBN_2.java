package PBN;

import java.util.AbstractList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import parser.Model;

/**
 * A probabilistic Boolean network in its low-level form. Node i has nf[i] predictor functions;
 * the functions are stored flat, node 0's first, and function f has nv(f) inputs varFInt(f)
 * and a truth table F(f) of 2^nv(f) entries, entry k being the output when input t has the value
 * of bit t of k. Node i picks its j-th function with probability cij(i)[j].
 * <p>
 * Getters hand out the live lists and arrays, not copies: OptimizeGPUPBN reorders them in place
 * and the fitness functions rewrite the selection probabilities between runs.
 */
public abstract class PBN_2 {
	/** Number of nodes. */
	public int n;
	/** Never-perturbed nodes in ascending order, closed by one entry equal to n. */
	public List<Integer> npNode;

	protected int[] nf;
	protected List<Integer> nv;
	protected List<boolean[]> F;
	protected List<int[]> varFInt;
	protected List<double[]> cij;
	protected double perturbation;
	protected int updateMode;

	/**
	 * @return the number of nodes.
	 */
	public int getN() {
		return n;
	}

	/**
	 * Set the number of nodes. The closing entry of npNode follows, and never-perturbed nodes
	 * beyond the new size are dropped, so npNode stays usable after nodes are removed.
	 */
	public void setN(int n) {
		this.n = n;
		npNode.removeIf(i -> i >= n);
		// Closes the list again with the new n.
		npNode.add(n);
	}

	/**
	 * @return the number of functions of each node (live array).
	 */
	public int[] getNf() {
		return nf;
	}

	/**
	 * Set the number of functions of each node (kept, not copied).
	 */
	public void setNf(int[] nf) {
		this.nf = nf;
	}

	/**
	 * @return the number of inputs of each function, flat (live list).
	 */
	public List<Integer> getNv() {
		return nv;
	}

	/**
	 * @return the truth table of each function, flat (live list).
	 */
	public List<boolean[]> getF() {
		return F;
	}

	/**
	 * One BitSet per function marking its input nodes. The list is a view built from varFInt on
	 * each access, so it always agrees with varFInt even after in-place edits.
	 */
	public List<BitSet> getVarF() {
		// Each get builds a new BitSet, so changing it never reaches varFInt.
		return new AbstractList<BitSet>() {
			@Override
			public BitSet get(int f) {
				BitSet b = new BitSet();
				for (int v : varFInt.get(f)) {
					b.set(v);
				}
				return b;
			}

			@Override
			public int size() {
				return varFInt.size();
			}
		};
	}

	/**
	 * @return the input nodes of each function, flat, in input order (live list).
	 */
	public List<int[]> getVarFInt() {
		return varFInt;
	}

	/**
	 * Set the input nodes of each function (kept, not copied).
	 */
	public void setvarFInt(List<int[]> varFInt) {
		this.varFInt = varFInt;
	}

	/**
	 * Offsets of each node's functions in the flat lists: node i owns indices cumNf[i] to
	 * cumNf[i+1]-1, and cumNf[n] is the number of functions.
	 */
	public int[] buildCumNf() {
		// With nf = {2, 1, 3} this gives {0, 2, 3, 6}: node 2 owns functions 3 to 5.
		int[] cumNf = new int[n + 1];
		for (int i = 0; i < n; i++) {
			cumNf[i + 1] = cumNf[i] + nf[i];
		}
		return cumNf;
	}

	/**
	 * @return the selection probabilities of each node's functions (live list).
	 */
	public List<double[]> getCij() {
		return cij;
	}

	/**
	 * @return the probability that a perturbable node flips in a step.
	 */
	public double getPerturbation() {
		return perturbation;
	}

	/**
	 * Set the perturbation rate.
	 */
	public void setPerturbation(double perturbation) {
		this.perturbation = perturbation;
	}

	/**
	 * @return the index of the update scheme in Parameters.UPDATE_SCHEME_NAMES.
	 */
	public int getUpdateMode() {
		return updateMode;
	}

	/**
	 * Set the update scheme, an index in Parameters.UPDATE_SCHEME_NAMES.
	 */
	public void setUpdateMode(int updateMode) {
		this.updateMode = updateMode;
	}

	/**
	 * @return the never-perturbed nodes, closed by an entry equal to n.
	 */
	public List<Integer> npNode() {
		return npNode;
	}

	/**
	 * Network density: the number of distinct parent-to-child edges divided by the number of
	 * nodes. An input used by several functions of one node counts once.
	 */
	public double density() {
		int[] cumNf = buildCumNf();
		long edges = 0;
		for (int i = 0; i < n; i++) {
			// A set per node, so an input shared by its functions counts as one edge.
			Set<Integer> parents = new HashSet<Integer>();
			for (int f = cumNf[i]; f < cumNf[i + 1]; f++) {
				for (int v : varFInt.get(f)) {
					parents.add(v);
				}
			}
			edges += parents.size();
		}
		// For example 6 edges over 3 nodes give 2.0.
		return (double) edges / n;
	}

	/**
	 * @return the high-level model the PBN was built from, or null for a low-level PBN.
	 */
	public Model getModel() {
		// Overridden by the PBNs loaded from a model; null tells exportPBN and ParseProperty there
		// are no node names.
		return null;
	}
}
