package view.GUI.controller;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TreeItem;
import javafx.stage.Stage;
import javafx.stage.Window;

import view.GUI.etc.AssaGUI;

/**
 * Loads the real views with their controllers on the FX thread (under xvfb), as MainGUI and
 * MainGUIController join them, so a test can set fields, fire Run and read the main log.
 */
final class GuiTestSupport {
	/**
	 * Platform.startup throws once the toolkit is running, so it may run only once per JVM.
	 */
	private static boolean started;

	private GuiTestSupport() {
	}

	/**
	 * Synchronized so two callers cannot both see started as false.
	 */
	static synchronized void start() {
		if (!started) {
			Platform.startup(() -> {
			});
			// Without this, the FX runtime exits when its last window closes, and later tests
			// could open no windows.
			Platform.setImplicitExit(false);
			started = true;
		}
	}

	/** Runs the call on the FX thread and waits for its result. */
	static <T> T fx(Callable<T> call) throws Exception {
		start();
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				// Any Throwable, errors included, reaches the caller; get wraps it in an
				// ExecutionException.
				result.completeExceptionally(t);
			}
		});
		// Throws a TimeoutException after 60 s when the FX thread stays blocked.
		return result.get(60, TimeUnit.SECONDS);
	}

	/** The main window as MainGUI builds it, with no model loaded. */
	static MainGUIController mainWindow() throws Exception {
		// Clears the model an earlier test left on AssaGUI.
		AssaGUI.getInstance().setPBN(null);
		return fx(() -> {
			FXMLLoader loader = new FXMLLoader(GuiTestSupport.class.getResource("/view/GUI/MainGUI.fxml"));
			Parent root = loader.load();
			MainGUIController controller = loader.getController();
			// loadOverview fills the children of this root item.
			controller.setRoot(new TreeItem<String>("Overview"));
			// The stage is never shown; it only holds the scene.
			new Stage().setScene(new Scene(root));
			return controller;
		});
	}

	/** Loads a dialog's view in its own window, as MainGUIController opens it; returns the loader. */
	static FXMLLoader dialog(String fxml) throws Exception {
		return fx(() -> {
			FXMLLoader loader = new FXMLLoader(GuiTestSupport.class.getResource(fxml));
			Parent root = loader.load();
			new Stage().setScene(new Scene(root));
			return loader;
		});
	}

	/** Fires the button with the given fx:id in the dialog. */
	static void fire(FXMLLoader loader, String id) throws Exception {
		fx(() -> {
			((Button) ((Parent) loader.getRoot()).lookup("#" + id)).fire();
			return null;
		});
	}

	/**
	 * Fires Run in the window and presses OK on the alert it shows; returns the alert's title, or
	 * null when none showed. The alert waits in a nested event loop; the second runnable runs
	 * inside it.
	 */
	static String runAndDismissAlert(Parent root) throws Exception {
		String[] title = new String[1];
		// Both runnables are queued in order. Run blocks in the alert's nested loop, and the
		// second runnable runs inside it. When no alert shows, it finds nothing and the title
		// stays null.
		Platform.runLater(() -> ((Button) root.lookup("#btnRun")).fire());
		// Copied because pressing OK closes a window while the list is being walked.
		Platform.runLater(() -> List.copyOf(Window.getWindows()).stream()
				.filter(w -> w.getScene().getRoot() instanceof DialogPane).forEach(w -> {
					title[0] = ((Stage) w).getTitle();
					((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).fire();
				}));
		// Queued after both runnables, so this returns only once they have run.
		fx(() -> null);
		return title[0];
	}

	/** Waits until the condition holds, failing after the timeout. */
	static void waitFor(BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is polled on the test thread every 50 ms.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in " + millis + " ms");
			}
			Thread.sleep(50);
		}
		// Drains the FX queue so that updates posted before the condition held are applied.
		fx(() -> null);
	}

	/** The text the main window's log has received. */
	static String log(MainGUIController main) throws Exception {
		return fx(() -> main.txtAreaAnalysis.getText());
	}
}
