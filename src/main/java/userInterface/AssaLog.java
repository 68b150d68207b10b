package userInterface;

/**
 * Where the program writes its messages and results: the console or the window of the graphical
 * program. Subclasses give print; the rest is built on it.
 */
public abstract class AssaLog {

	/**
	 * Writes the text as it is.
	 *
	 * @param s
	 *            the text
	 */
	public abstract void print(String s);

	/**
	 * Writes the text and ends the line.
	 *
	 * @param s
	 *            the text
	 */
	public void println(String s) {
		// Built only on print, so a subclass that overrides print alone gets both line variants,
		// written in call order.
		print(s + "\n");
	}

	/**
	 * Ends the line.
	 */
	public void println() {
		print("\n");
	}

	/**
	 * Writes a line of '=' that separates one result from the next.
	 */
	public void printSeparator() {
		// Fifty '=' characters and a line end, written through print like every other line.
		println("==================================================");
	}
}
