package parser;

/**
 * A high-level model file that cannot be read as a model: a syntax error or a semantic one such as
 * an unknown node name. The message says what is wrong and where.
 */
public class Error extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param msg
	 *            what is wrong, e.g. "line 9: unknown node name 'x' in function of node v2"
	 */
	public Error(String msg) {
		// The message is the whole report; Model puts the line number and node in front of it.
		super(msg);
	}
}
