package userInterface;

/**
 * The version of the program, shown in the About dialog.
 */
public class Version {

	/**
	 * @return a line with the version number
	 */
	public static String getVersion() {
		// Shown after "PBN analysis, " in the main window title.
		return "Version 1.0";
	}
}
