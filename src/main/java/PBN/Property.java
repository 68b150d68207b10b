package PBN;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * A property of a PBN state: it holds when all its positive nodes are 1 and all its negative
 * nodes are 0. Its steady-state probability is what the engines estimate.
 */
public class Property {
	/**
	 * Empty lists by default, so holds() answers true for every state before setExpressions is
	 * called.
	 */
	private List<Integer> positiveIndex = new ArrayList<Integer>();
	private List<Integer> negativeIndex = new ArrayList<Integer>();

	/**
	 * A property with no nodes, which holds in every state until setExpressions.
	 */
	public Property() {
	}

	/**
	 * Set the nodes of the property; the lists are kept, not copied.
	 * 
	 * @param positive
	 *            nodes that must be 1.
	 * @param negative
	 *            nodes that must be 0.
	 */
	public void setExpressions(List<Integer> positive, List<Integer> negative) {
		// Passing null for either list makes a later holds() call throw NullPointerException.
		this.positiveIndex = positive;
		this.negativeIndex = negative;
	}

	/**
	 * @return the nodes that must be 1.
	 */
	public List<Integer> getPositiveIndex() {
		return positiveIndex;
	}

	/**
	 * @return the nodes that must be 0.
	 */
	public List<Integer> getNegativeIndex() {
		return negativeIndex;
	}

	/**
	 * @return true if the property holds in the state.
	 */
	public boolean holds(BitSet state) {
		// BitSet.get reads any index beyond the set's length as 0, so such a positive node fails
		// and such a negative node holds.
		for (int i : positiveIndex) {
			if (!state.get(i)) {
				return false;
			}
		}
		for (int i : negativeIndex) {
			if (state.get(i)) {
				return false;
			}
		}
		return true;
	}
}
