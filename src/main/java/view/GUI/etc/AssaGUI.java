package view.GUI.etc;

import PBN.PBN_2;

import userInterface.AssaLog;

/**
 * Shared state of the program: the current PBN, its file name and the running task. One instance,
 * so that the main window and every dialog see the same model.
 */
public class AssaGUI {
	private static AssaGUI instance;

	private PBN_2 pbn;
	private String modelFullName;
	private Thread task;

	/**
	 * The constructor is private, so getInstance is the only way to obtain the shared object.
	 */
	private AssaGUI() {
	}

	/**
	 * Returns the single instance, creating it on first use.
	 *
	 * @return the instance
	 */
	public static synchronized AssaGUI getInstance() {
		// getInstance is synchronized, so two threads asking at once cannot each create their own
		// instance.
		if (instance == null) {
			instance = new AssaGUI();
		}
		return instance;
	}

	/**
	 * Returns the single instance. The main window passes its log here; every dialog gets the log
	 * from the main window itself, so none is kept.
	 *
	 * @param log the main window's log
	 * @return the instance
	 */
	public static AssaGUI getInstance(AssaLog log) {
		return getInstance();
	}

	/**
	 * @return the current model, or null if none is loaded
	 */
	public PBN_2 getPBN() {
		return pbn;
	}

	/**
	 * @param pbn the new current model (null for none)
	 */
	public void setPBN(PBN_2 pbn) {
		this.pbn = pbn;
	}

	/**
	 * @return the full path of the current model's file
	 */
	public String getModelFullName() {
		return modelFullName;
	}

	/**
	 * @param modelFullName the full path of the current model's file
	 */
	public void setModelFullName(String modelFullName) {
		this.modelFullName = modelFullName;
	}

	/**
	 * @return the thread of the running (or last) computation
	 */
	public Thread getTask() {
		return task;
	}

	/**
	 * @param task the thread of the computation about to run
	 */
	public void setTask(Thread task) {
		// The reference is kept after the thread ends, so this returns the last computation's
		// thread.
		this.task = task;
	}
}
