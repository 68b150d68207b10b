package view.GUI;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import userInterface.Version;

import view.GUI.controller.MainGUIController;

/**
 * Starts the program: the main window of MainGUI.fxml with its MainGUIController.
 */
public class MainGUI extends Application {

	/**
	 * Builds and shows the main window.
	 *
	 * @param stage the primary stage
	 * @throws Exception if the view cannot be loaded
	 */
	@Override
	public void start(Stage stage) throws Exception {
		FXMLLoader loader = new FXMLLoader(MainGUI.class.getResource("/view/GUI/MainGUI.fxml"));
		Parent root = loader.load();
		// The controller does not create the overview root itself (loadOverview needs it set), so
		// the same item is given to the tree and to the controller.
		TreeItem<String> overview = new TreeItem<String>("Overview");
		overview.setExpanded(true);
		@SuppressWarnings("unchecked")
		TreeView<String> tree = (TreeView<String>) loader.getNamespace().get("modelTree");
		tree.setRoot(overview);
		// The controller exists only after load, so this step must come after loader.load().
		MainGUIController controller = loader.getController();
		controller.setRoot(overview);
		stage.setTitle("PBN analysis, " + Version.getVersion());
		// A missing logo makes getResource return null, and start then throws before the window is
		// shown.
		stage.getIcons().add(new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));
		stage.setScene(new Scene(root));
		stage.show();
	}

	/**
	 * Launches the JavaFX application.
	 *
	 * @param args unused
	 */
	public static void main(String[] args) {
		launch(args);
	}
}
