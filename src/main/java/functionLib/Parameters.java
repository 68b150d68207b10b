package functionLib;

/**
 * Settings shared by the analysis engines.
 */
public class Parameters {

	/** Tolerance below which two probabilities count as equal. */
	public static double epsilon = 1e-10;

	/** How much the engines print; 0 prints only results. */
	public static int printlevel = 0;

	/** Names of the two kinds of PBN, shown in the model overview. */
	public static final String[] TYPE = { "instantaneously random", "context-sensitive" };

	/** Names of the update schemes; the index is a PBN's update mode. */
	public static final String[] UPDATE_SCHEME_NAMES = { "synchronous", "random order", "random node",
			"random nodes", "random nodes in random order", "n random draws", "fixed order" };
}
