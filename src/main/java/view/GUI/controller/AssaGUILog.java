package view.GUI.controller;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

import userInterface.AssaLog;

/**
 * Log that writes into a text area of the main window. Engines print from worker threads, so
 * every append is handed to the FX thread; the order of the prints is kept by the runLater queue.
 */
public class AssaGUILog extends AssaLog {
	private final TextArea area;

	/**
	 * @param area the text area that receives the output
	 */
	public AssaGUILog(TextArea area) {
		this.area = area;
	}

	/**
	 * Appends the text to the area on the FX thread.
	 *
	 * @param s the text to append
	 */
	@Override
	public void print(String s) {
		// Returns at once and the text appears later. The string cannot change, so later prints
		// cannot alter text that is still queued.
		Platform.runLater(() -> area.appendText(s));
	}
}
