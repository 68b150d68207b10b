package PBN;

import parser.Model;

/**
 * A PBN loaded from a high-level model (instantaneously random). The truth tables are built by
 * evaluating each function's Expression; the model is kept for its node names and its text.
 */
public class BDDPBN extends BitSetPBN {
	private Model model;

	/**
	 * @param m
	 *            a loaded high-level model.
	 */
	public BDDPBN(Model m) {
		super(m);
		// Kept so that getModel returns it, which makes exportPBN write the model's own text.
		this.model = m;
	}

	/**
	 * @return the model this PBN was built from.
	 */
	@Override
	public Model getModel() {
		return model;
	}
}
