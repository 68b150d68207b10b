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

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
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
	private static final String CONTEXT = "examples/example-context-sensitive-highlevel.pbn";
	@TempDir
	Path dir;
	MainGUIController main;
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
		String log = run(open("GarviZa", c -> ((GarviZaController) c).initData(main, 0), "parameters", f[3], "property",
				f[2], "cbMethod", method, "txtPrecision", "0.1", "txtParticles", method == 0 ? "3" : "4", "txtIterations",
				"2"), main);
		assertTrue(log.contains("fit score") && !log.contains("Error"), log);
		assertArrayEquals(new double[] {0.7, 0.3}, AssaGUI.getInstance().getPBN().getCij().get(0));
		double shares = fx(() -> {
			double sum = 0;
			for (Window w : Window.getWindows()) {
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
		assertEquals(100, shares, 0.05);
		assertTrue(closeWindows("Fitted versus Measured") == 1 && closeWindows("HeatMap") == 1);
	}

	@Test
	void contextSensitiveModel() throws Exception {
		main = mainWith(CONTEXT);
		// The context estimator never opens the parameter file, so a missing one shows it was used.
		String log = run(open("GarviZa", c -> ((GarviZaController) c).initData(main, 0), "PBNFiles", CONTEXT,
				"parameters", "none", "property", f[2], "txtPrecision", "0.1", "txtParticles", "3", "txtIterations", "2"),
				main);
		assertTrue(log.contains("fit score") && !log.contains("Error"), log);
		assertTrue(closeWindows("HeatMap") == 1);
	}

	@Test
	void idAnalysisOpensBothAnalyses() throws Exception {
		String[] titles = {"Fit score sensitivity", "One-parameter profile likelihood"};
		for (int i = 0; i < 2; i++) {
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
		GuiTestSupport.waitFor(() -> closeWindows("Fit Score for Function 0") == 1, 180000);
	}

	@Test
	void profileLikelihoodPlots() throws Exception {
		FXMLLoader l = open("Identifiability", c -> ((IdentifiabilityController) c).initData(main), "PBNFiles", f[0],
				"parameters", f[3], "property", f[2], "step", "0.5", "txtPrecision", "0.1", "txtParticles", "2",
				"txtIterations", "1");
		GuiTestSupport.fire(l, "btnRun");
		GuiTestSupport.waitFor(() -> closeWindows("w.r.t. selection probability") == 1, 180000);
		assertFalse(GuiTestSupport.log(main).contains("Error"));
	}
}
