package view.GUI.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import PBN.BitSetPBN;
import PBN.BitSetPBNIO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import simulationMethod.GaussSeidelGUI;
import simulationMethod.JacobGUI;

import view.GUI.etc.AssaGUI;

/**
 * Runs the steady-state and attractor dialogs as the main window opens them, on a 3-node PBN with
 * perturbation 0.05 and the properties "x0 = 1" and "x1 = 1, x2 = 0".
 */
class SimulateDialogsTest {
	/** The properties' exact probabilities, from the 8x8 transition matrix computed apart (numpy). */
	static final double[] EXACT = { 0.736479, 0.282812 };
	static final String NET = "n=3\nperturbation=0.05\nnf=2 1 2\nnv=2 1 1 2 1\nF=0111 10 01 0110 01\n"
			+ "varF=0,1 2 0 1,2 0\ncij=0.7,0.3 1 0.6,0.4\n";

	@TempDir
	Path dir;
	MainGUIController main;
	String props;

	@BeforeEach
	void load() throws Exception {
		main = GuiTestSupport.mainWindow();
		setNet(NET);
		// The same property file as in LongRunDialogsTest, matching the EXACT order.
		props = Files.writeString(dir.resolve("p.txt"), "0\n-1\n1\n2\n").toString();
	}

	void setNet(String text) throws Exception {
		Path f = Files.writeString(dir.resolve("net.pbn"), text);
		AssaGUI.getInstance().setPBN(new BitSetPBNIO(main.getAssaLog()).loadPBN(f.toString()));
	}

	/** Opens the dialog, fills it, fires Run and returns the log once the main window is Ready. */
	@SuppressWarnings("unchecked")
	<C> String run(String fxml, Consumer<C> fill) throws Exception {
		FXMLLoader loader = GuiTestSupport.dialog("/view/GUI/" + fxml + ".fxml");
		GuiTestSupport.fx(() -> {
			Object c = loader.getController();
			// initData is found by reflection, so one helper serves every controller type. A
			// controller without initData(MainGUIController) throws NoSuchMethodException.
			c.getClass().getMethod("initData", MainGUIController.class).invoke(c, main);
			fill.accept((C) c);
			return null;
		});
		GuiTestSupport.fire(loader, "btnRun");
		GuiTestSupport.waitFor(() -> {
			try {
				// The status is read on the FX thread. The checked exception is rethrown unchecked
				// because a BooleanSupplier cannot throw.
				return GuiTestSupport.fx(() -> main.getStatus().getText()).equals(" Ready");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 120000);
		return GuiTestSupport.log(main);
	}

	/** The two probabilities last printed, in the engines' format (SimulationMethod). */
	static double[] printed(String log) {
		// Starts at the last header, so output of earlier runs in the log is skipped.
		int at = log.lastIndexOf(": steady-state probabilities");
		// A missing header gives index -1; Math.max keeps substring valid until the assertion
		// below reports the log.
		Matcher m = Pattern.compile("property \\d+: estimate ([^,]+),").matcher(log.substring(Math.max(at, 0)));
		double[] p = new double[2];
		for (int i = 0; i < 2; i++) {
			// Both estimates must be present after the header.
			assertTrue(at >= 0 && m.find(), log);
			p[i] = Double.parseDouble(m.group(1));
		}
		return p;
	}

	@Test
	void gaussSeidel() throws Exception {
		// The engine is set on the controller before the dialog opens and is built on the loaded
		// BitSetPBN.
		MainGUIController.setGauss(new GaussSeidelGUI((BitSetPBN) AssaGUI.getInstance().getPBN(), main.getAssaLog()));
		assertArrayEquals(EXACT, printed(this.<SimulateGaussGUIController>run("SimulateGauss", c -> {
			c.txtProperty.setText(props);
			// 1e-12 keeps the iteration error far below the 1e-5 allowed in the check.
			c.txtTolerance.setText("1e-12");
		})), 1e-5);
	}

	@Test
	void jacobi() throws Exception {
		MainGUIController.setJacobi(new JacobGUI((BitSetPBN) AssaGUI.getInstance().getPBN(), main.getAssaLog()));
		assertArrayEquals(EXACT, printed(this.<SimulateJacobiGUIController>run("SimulateJacobi", c -> {
			c.txtProperty.setText(props);
			c.txtTolerance.setText("1e-12");
		})), 1e-5);
	}

	@Test
	void perfect() throws Exception {
		// 4000 samples: standard error at most 0.008, so 0.03 is about four of them
		assertArrayEquals(EXACT, printed(this.<SimulatePerfectGUIController>run("SimulatePerfect", c -> {
			c.txtProperty.setText(props);
			c.txtSamples.setText("4000");
		})), 0.03);
	}

	/**
	 * Precision 0.02 at confidence 0.99, checked with twice the precision: the two-state sample
	 * size rests on a Markov approximation of the indicator and misses 0.02 more often than 1%.
	 */
	void statistical(String fxml, int method) throws Exception {
		assertArrayEquals(EXACT, printed(this.<StatisticalDialogController>run(fxml, c -> {
			c.txtProperty.setText(props);
			c.txtPrecision.setText("0.02");
			c.txtConfidence.setText("0.99");
			// The index picks the method: 0 to 2 for Skart, 0 to 5 for two-state.
			c.cbMethod.getSelectionModel().select(method);
			c.txtNumberCores.setText("2");
		})), 0.04);
	}

	@ParameterizedTest
	@ValueSource(ints = { 0, 1, 2 })
	void skart(int variant) throws Exception {
		statistical("SimulateSkart", variant);
	}

	@ParameterizedTest
	@ValueSource(ints = { 0, 1, 2, 3, 4, 5 })
	void twoState(int method) throws Exception {
		statistical("SimulateTwoState", method);
	}

	@Test
	void attractors() throws Exception {
		// x0' = x0; x1' = x0 & !x1 (0.7) or x0 (0.3): attractors {00} and {10, 11}
		setNet("n=2\nperturbation=0.01\nnf=1 2\nnv=1 2 1\nF=01 0100 01\nvarF=0 0,1 0\ncij=1 0.7,0.3\n");
		String log = run("AttractorDetection", c -> {
		});
		assertTrue(log.contains("2 attractor(s)"), log);
		// With (?s), .* also spans line breaks, so the match can sit anywhere in the log.
		assertTrue(log.matches("(?s).*\\(1 state\\(s\\)\\):\n\t00\n.*"), log);
		assertTrue(log.matches("(?s).*\\(2 state\\(s\\)\\):\n\t10\n\t11\n.*"), log);
	}
}
