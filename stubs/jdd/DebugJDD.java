// Stand-in: replaces the debugging helper of the native decision-diagram library named by
// jdd.JDDTest; the BDD work is handed to JavaBDD's pure-Java factory (see JDD).
package jdd;

/** Inspection of the reference counts kept by the stand-in. */
public class DebugJDD {
	/**
	 * The references currently held on a node.
	 * @param node the node
	 * @return its count, 0 once released
	 */
	public static int getRefCount(JDDNode node) {
		return node.refs;
	}
}
