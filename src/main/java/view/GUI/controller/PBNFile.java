package view.GUI.controller;

/**
 * A PBN file listed in a dialog's table: the full path for loading, the name for the column.
 */
public class PBNFile {
	/**
	 * filePath is what loading uses and fileName is only what the table shows, so the two may
	 * differ.
	 */
	private final String filePath;
	private final String fileName;

	/**
	 * @param filePath full path of the file
	 * @param fileName name shown in the table
	 */
	public PBNFile(String filePath, String fileName) {
		this.filePath = filePath;
		this.fileName = fileName;
	}

	/**
	 * @return full path of the file
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * @return name shown in the table
	 */
	public String getFileName() {
		return fileName;
	}
}
