// Stand-in: replaces the variable list of the native decision-diagram library named by
// jdd.JDDTest and PBN.OptimizeGPUPBN; the BDD work is handed to JavaBDD's pure-Java factory (see JDD).
package jdd;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of nodes that owns one reference on each node added to it until {@link #derefAll()}.
 */
public class JDDVars {
	private final List<JDDNode> vars = new ArrayList<>();

	/**
	 * Adds a node, taking over the caller's reference on it.
	 * @param var the node
	 */
	public void addVar(JDDNode var) {
		vars.add(var);
	}

	/**
	 * The number of nodes held.
	 * @return the count
	 */
	public int getNumVars() {
		return vars.size();
	}

	/**
	 * A node held by the list; no reference is added, so a caller keeping it must call JDD.Ref.
	 * @param i index, from 0
	 * @return the node
	 */
	public JDDNode getVar(int i) {
		return vars.get(i);
	}

	/** Releases the list's reference on every node it holds. */
	public void derefAll() {
		for (JDDNode v : vars) {
			JDD.Deref(v);
		}
	}
}
