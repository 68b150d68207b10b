package userInterface;

/**
 * Log of the command-line programs: writes to System.out.
 */
public class AssaConsoleLog extends AssaLog {

	/**
	 * Writes the text to System.out.
	 *
	 * @param s
	 *            the text
	 */
	@Override
	public void print(String s) {
		// The text is written unchanged, with no newline added.
		System.out.print(s);
	}
}
