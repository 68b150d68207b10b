package functionLib;

/**
 * A failure of the program that is not a fault in its code, such as a file that cannot be read.
 */
public class AssaException extends Exception {

	/**
	 * Exception is Serializable; a fixed id keeps the serialized form stable across builds.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param msg
	 *            what went wrong
	 */
	public AssaException(String msg) {
		super(msg);
	}
}
