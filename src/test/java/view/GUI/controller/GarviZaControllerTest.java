/*
 * Drives the parameter-estimation dialog, the identifiability chooser, and the
 * fit-score-sensitivity and profile-likelihood dialogs through the JavaFX helpers of
 * LongRunDialogsTest and GuiTestSupport. Each test starts from setUp's fresh fixture files and a
 * main controller built on the fixture model. A view is opened by name with a callback that
 * initialises its controller and with pairs of control id and value, its run button is fired, and
 * the main log or the result windows, found by title, are checked. The tests expect exactly one
 * window of each kind from closeWindows, so a run that opens none or two fails.
 */
package view.GUI.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static view.GUI.controller.LongRunDialogsTest.closeWindows;
import static view.GUI.controller.LongRunDialogsTest.mainWith;
import static view.GUI.controller.LongRunDialogsTest.open;
import static view.GUI.controller.LongRunDialogsTest.run;
import static view.GUI.controller.GuiTestSupport.fx;

import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import view.GUI.etc.AssaGUI;

/** Parameter estimation, the identifiability chooser and the two analyses it opens. */
class GarviZaControllerTest {
	/**
	 * Serves both as the main window's model and as the listed PBN file in the context-sensitive
	 * test.
	 */
	private static final String CONTEXT = "examples/example-context-sensitive-highlevel.pbn";
	@TempDir
	Path dir;
	MainGUIController main;
	/**
	 * Fixture paths: f[0] is the model and PBN file, f[2] the measurements and f[3] the parameter
	 * file.
	 */
	String[] f;

	@BeforeEach
	void setUp() throws Exception {
		f = LongRunDialogsTest.fixture(dir);
		main = mainWith(f[0]);
	}

	/** The loaded model, with no PBN listed, keeps its values; the heat map's shares add up to 100%. */
	@ParameterizedTest
	@ValueSource(ints = {0, 1})
	void estimatesAndShowsFit(int method) throws Exception {
		// Methods 0 and 1 are run with 3 and 4 particles over 2 iterations and a coarse precision
		// of 0.1 to keep the run short.
		String log = run(open("GarviZa", c -> ((GarviZaController) c).initData(main, 0), "parameters", f[3], "property",
				f[2], "cbMethod", method, "txtPrecision", "0.1", "txtParticles", method == 0 ? "3" : "4", "txtIterations",
				"2"), main);
		assertTrue(log.contains("fit score") && !log.contains("Error"), log);
		assertArrayEquals(new double[] {0.7, 0.3}, AssaGUI.getInstance().getPBN().getCij().get(0));
		// The window list and the labels are read inside fx, which returns the lambda's sum.
		double shares = fx(() -> {
			double sum = 0;
			for (Window w : Window.getWindows()) {
				// Only the stage titled HeatMap counts; labels not starting with two tabs, such as
				// headings, add 0.
				if (w instanceof Stage s && "HeatMap".equals(s.getTitle())) {
					for (Node n : s.getScene().getRoot().lookupAll(".label")) {
						String text = ((Label) n).getText();
						// a cell reads "\t\t<share>%"
						sum += text.startsWith("\t\t") ? NumberFormat.getInstance().parse(text.trim()).doubleValue() : 0;
					}
				}
			}
			return sum;
		});
		// The 0.05 tolerance absorbs rounding of the shares as displayed.
		assertEquals(100, shares, 0.05);
		assertTrue(closeWindows("Fitted versus Measured") == 1 && closeWindows("HeatMap") == 1);
	}

	@Test
	void contextSensitiveModel() throws Exception {
		// Replaces setUp's main controller with one loaded from the context-sensitive example.
		main = mainWith(CONTEXT);
		// The context estimator never opens the parameter file, so a missing one shows it was used.
		String log = run(open("GarviZa", c -> ((GarviZaController) c).initData(main, 0), "PBNFiles", CONTEXT,
				"parameters", "none", "property", f[2], "txtPrecision", "0.1", "txtParticles", "3", "txtIterations", "2"),
				main);
		// A missing parameter file would have produced an Error in the log, so its absence shows
		// that file was not read.
		assertTrue(log.contains("fit score") && !log.contains("Error"), log);
		assertTrue(closeWindows("HeatMap") == 1);
	}

	@Test
	void idAnalysisOpensBothAnalyses() throws Exception {
		// Titles are indexed like the cbAnalysis choice i that opens them.
		String[] titles = {"Fit score sensitivity", "One-parameter profile likelihood"};
		for (int i = 0; i < 2; i++) {
			// The chooser's initData receives 1, where the estimation dialog above receives 0.
			GuiTestSupport.fire(open("IDAnalysis", c -> ((GarviZaController) c).initData(main, 1), "cbAnalysis", i),
					"btnRun");
			assertTrue(closeWindows(titles[i]) == 1, titles[i]);
		}
	}

	@Test
	void fitScoreSensitivityPlots() throws Exception {
		FXMLLoader l = open("FitScoreSensitivity", c -> ((FitScoreSensitivityController) c).initData(main), "PBNFiles",
				f[0], "property", f[2], "step", "0.5", "txtPrecision", "0.1");
		GuiTestSupport.fire(l, "btnRun");
		// The plot window appears only after the run, so the test polls until one window with that
		// title is found, within the 180000 limit.
		GuiTestSupport.waitFor(() -> closeWindows("Fit Score for Function 0") == 1, 180000);
	}

	@Test
	void profileLikelihoodPlots() throws Exception {
		FXMLLoader l = open("Identifiability", c -> ((IdentifiabilityController) c).initData(main), "PBNFiles", f[0],
				"parameters", f[3], "property", f[2], "step", "0.5", "txtPrecision", "0.1", "txtParticles", "2",
				"txtIterations", "1");
		GuiTestSupport.fire(l, "btnRun");
		GuiTestSupport.waitFor(() -> closeWindows("w.r.t. selection probability") == 1, 180000);
		// Once the plot is up, the main log must hold no error from the run.
		assertFalse(GuiTestSupport.log(main).contains("Error"));
	}

	@Test
	void fitScoreSensitivityWithoutMeasurementsPlotsNothing() throws Exception {
		// The measurement path names a file never written in the temporary directory.
		GuiTestSupport.fire(open("FitScoreSensitivity", c -> ((FitScoreSensitivityController) c).initData(main),
				"PBNFiles", f[0], "property", dir.resolve("missing").toString(), "step", "0.5", "txtPrecision", "0.1"),
				"btnRun");
		// The error text shows the failure was reported; waiting for the " Ready" status makes
		// sure the run has ended before windows are counted.
		GuiTestSupport.waitFor(() -> main.txtAreaAnalysis.getText().contains("Error: "), 30000);
		GuiTestSupport.waitFor(() -> main.getStatus().getText().equals(" Ready"), 30000);
		// A run that failed on its measurements must open no plot.
		assertEquals(0, closeWindows("Fit Score for Function 0"));
	}

	/** A bad step shows Format Error before the dialog hides and the run starts. */
	@ParameterizedTest
	@ValueSource(strings = {"FitScoreSensitivity", "Identifiability"})
	void badNumberShowsFormatError(String view) throws Exception {
		// One callback serves both views by testing which controller type the loader built.
		FXMLLoader l = open(view, c -> {
			if (c instanceof FitScoreSensitivityController fs)
				fs.initData(main);
			else
				((IdentifiabilityController) c).initData(main);
		}, "PBNFiles", f[0], "property", f[2], "step", "x");
		// The dialog's Stage is reached from its root's scene.
		Stage dialog = fx(() -> (Stage) ((Parent) l.getRoot()).getScene().getWindow());
		fx(() -> {
			// The dialog is shown first so the test can tell whether the alert left it open.
			dialog.show();
			return null;
		});
		// The helper returns the alert's title once the alert is dismissed.
		String title = GuiTestSupport.runAndDismissAlert((Parent) l.getRoot());
		// Still showing means the bad step was rejected before the dialog hid and the run started.
		assertTrue(fx(() -> dialog.isShowing()));
		assertEquals("Format Error", title);
		fx(() -> {
			// Hidden here so the dialog does not stay open into later tests.
			dialog.hide();
			return null;
		});
	}

	/** With eleven measurements, entry 10 comes after entry 9 and not onto entry 1. */
	@Test
	void fittedVersusMeasuredKeepsEntryOrder() throws Exception {
		// The FittedMeasure view is loaded on its own, without the main window.
		FXMLLoader l = GuiTestSupport.dialog("/view/GUI/FittedMeasure.fxml");
		// All eleven values are equal, so only the points' x positions can reveal their order.
		List<Double> values = Collections.nCopies(11, 0.5);
		List<XYChart.Data<Number, Number>> points = fx(() -> {
			((FittedMeasureController) l.getController()).initData(new List[] {values}, new List[] {values});
			// The points of the chart's first series, as the controller placed them.
			return ((XYChart<Number, Number>) l.getNamespace().get("sc")).getData().get(0).getData();
		});
		// Strictly increasing x over all eleven points puts entry 10 to the right of entry 9.
		for (int j = 1; j < 11; j++)
			assertTrue(points.get(j).getXValue().doubleValue() > points.get(j - 1).getXValue().doubleValue(), "entry " + j);
	}
}
