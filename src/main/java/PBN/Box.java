package PBN;

/**
 * A node with its number of functions, for sorting nodes so that those with the most functions
 * come first (ties by index, so the order is total).
 */
public class Box implements Comparable<Box> {
	/** The node index. */
	public int index;
	private int nf;

	/**
	 * @param index
	 *            the node index.
	 * @param nf
	 *            its number of functions.
	 */
	public Box(int index, int nf) {
		this.index = index;
		this.nf = nf;
	}

	/**
	 * More functions first, then the lower index.
	 */
	@Override
	public int compareTo(Box o) {
		if (nf != o.nf) {
			// Arguments swapped for descending order: a node with 3 functions sorts before one
			// with 1.
			return Integer.compare(o.nf, nf);
		}
		return Integer.compare(index, o.index);
	}
}
