package functionLib;

/**
 * Settings of the graphical program.
 */
public class ParametersGUI {

	/** Folder the file choosers open in; each dialog sets it to the folder last chosen. */
	public static String lastDirectory = System.getProperty("user.dir");
}
