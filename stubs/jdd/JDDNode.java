// Stand-in: replaces the node type of the native decision-diagram library named by jdd.JDDTest
// and PBN.OptimizeGPUPBN; the BDD work is handed to JavaBDD's pure-Java factory (see JDD).
package jdd;

import com.github.javabdd.BDD;

/**
 * A reference-counted handle on one JavaBDD BDD. The count belongs to this handle: every JDD call
 * that returns a node returns a new handle holding one reference.
 */
public class JDDNode {
	/** The BDD, freed when the last reference is released. */
	final BDD bdd;
	/** References held on this handle. */
	int refs = 1;

	JDDNode(BDD bdd) {
		this.bdd = bdd;
	}

	/**
	 * Tells whether the node is a terminal.
	 * @return true for the constants 0 and 1
	 */
	public boolean isConstant() {
		return bdd.isZero() || bdd.isOne();
	}

	/**
	 * The value of a terminal.
	 * @return 1 or 0 for a terminal, NaN for an inner node (which has no value)
	 */
	public double getValue() {
		return bdd.isOne() ? 1 : bdd.isZero() ? 0 : Double.NaN;
	}
}
