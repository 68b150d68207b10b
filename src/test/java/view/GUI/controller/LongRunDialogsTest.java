package view.GUI.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static view.GUI.controller.GuiTestSupport.fx;

import PBN.BitSetPBNIO;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import view.GUI.etc.AssaGUI;

/** The long-run dialogs on x0 = x0|x1 (0.7) or !x2 (0.3), x1 = x0, x2 = x1; helpers for GarviZaControllerTest. */
class LongRunDialogsTest {
	@TempDir
	Path dir;
	MainGUIController main;
	/** Network, property, measurement and parameter file. */
	String[] f;

	@BeforeEach
	void setUp() throws Exception {
		f = fixture(dir);
		main = mainWith(f[0]);
	}

	/** Writes the network, property, measurement and parameter file; returns their paths. */
	static String[] fixture(Path dir) throws Exception {
		String[] f = new String[4];
		// One string per file in the order of f: network, property, measurement, parameter.
		String[] text = {"n=3\nperturbation=0.01\nnf=2 1 1\nnv=2 1 1 1\nF=0111 10 01 01\nvarF=0,1 2 0 1\ncij=0.7,0.3 1 1\n",
				"0\n-1\n1\n2\n", "0\n-1\n0.6\n1\n1\n2\n0.2\n1\n", "0\n"};
		for (int i = 0; i < 4; i++) {
			// Files are named f0 to f3; writeString returns the path it wrote.
			f[i] = Files.writeString(dir.resolve("f" + i), text[i]).toString();
		}
		return f;
	}

	/** The main window with the model loaded as the current PBN. */
	static MainGUIController mainWith(String model) throws Exception {
		MainGUIController main = GuiTestSupport.mainWindow();
		// Loaded through the main window's log, so load messages appear there.
		AssaGUI.getInstance().setPBN(new BitSetPBNIO(main.getAssaLog()).loadPBN(model));
		AssaGUI.getInstance().setModelFullName(model);
		return main;
	}

	/** Loads a dialog, calls its initData and sets fields (pairs of fx:id and value). */
	@SuppressWarnings("unchecked")
	static FXMLLoader open(String name, Consumer<Object> init, Object... fields) throws Exception {
		FXMLLoader l = GuiTestSupport.dialog("/view/GUI/" + name + ".fxml");
		fx(() -> {
			init.accept(l.getController());
			for (int i = 0; i < fields.length; i += 2) {
				// Fields come in fx:id and value pairs, so an odd count overruns the array. The
				// value type must match the control: String for a text field, an Integer index for
				// a choice box, Boolean for a check box. Any other node is taken as a PBNFile
				// table, and the value is added as a "pbn" row.
				Object node = l.getNamespace().get(fields[i]), v = fields[i + 1];
				if (node instanceof TextField t) {
					t.setText((String) v);
				} else if (node instanceof ChoiceBox<?> b) {
					b.getSelectionModel().select((Integer) v);
				} else if (node instanceof CheckBox b) {
					b.setSelected((Boolean) v);
				} else {
					((TableView<PBNFile>) node).getItems().add(new PBNFile((String) v, "pbn"));
				}
			}
			return null;
		});
		return l;
	}

	/** Fires Run, waits until the main window is Ready again and returns the log. */
	static String run(FXMLLoader l, MainGUIController main) throws Exception {
		GuiTestSupport.fire(l, "btnRun");
		// The status text starts with a space. The limit is 180 s because the long-run sampling
		// can be slow.
		GuiTestSupport.waitFor(() -> main.getStatus().getText().equals(" Ready"), 180000);
		return GuiTestSupport.log(main);
	}

	/** Closes the showing windows whose title contains the text; returns how many. */
	static int closeWindows(String title) {
		try {
			// Collected first and hidden afterwards, because hiding changes Window.getWindows
			// during the loop.
			return fx(() -> {
				List<Window> found = new ArrayList<Window>();
				for (Window w : Window.getWindows()) {
					if (w instanceof Stage s && s.getTitle() != null && s.getTitle().contains(title)) {
						found.add(w);
					}
				}
				found.forEach(Window::hide);
				return found.size();
			});
		} catch (Exception e) {
			// Any failure counts as no window closed, so cleanup never fails a test.
			return 0;
		}
	}

	Consumer<Object> init() {
		// Every dialog opened with this must have a TaskDialogController; any other controller
		// throws ClassCastException.
		return c -> ((TaskDialogController) c).initData(main);
	}

	@Test
	void geneLevelInfluence() throws Exception {
		String log = run(open("LongRunInfluence", init(), "txtBurnIn", "100", "txtSamples", "2000"), main);
		// Node 1 copies node 0: influence 1 from node 0, none from node 2.
		assertTrue(log.contains("\n1\t1.0000\t0.0000\t0.0000\n"), log);
	}

	@Test
	void functionLevelInfluence() throws Exception {
		String log = run(open("FunctionLongRunInfluence", init(), "txtBurnIn", "100", "txtSamples", "2000"), main);
		assertTrue(log.contains("\nf(0,1)\t0.0000\t0.0000\t1.0000\n"), log);
	}

	@Test
	void sensitivityWithoutModelAsksForOne() throws Exception {
		// A fresh main window has no model loaded, and it replaces the one from setUp.
		main = GuiTestSupport.mainWindow();
		// The log is read without waiting for Ready, so the error must be logged while Run fires.
		GuiTestSupport.fire(open("LongRunSensitivityFunctionPerturbation", init(), "txtProperty", f[1]), "btnRun");
		assertTrue(GuiTestSupport.log(main).contains("Error: load a model first."));
	}

	/**
	 * The changed column against the exact steady state of the changed network (x0; x1 and not
	 * x2), where the original gives 0.683 and 0.166: node 0 fixed to 1, perturbation 0.2, f(0,0)
	 * = x0|x1 becoming x1, c(0,0) = 0.1.
	 */
	@ParameterizedTest
	@CsvSource({"Node,cbValue,1,0.9899,0.0287", "Perturbation,txtPerturbation,0.2,0.6084,0.2437",
			"FunctionPerturbation,txtEntry,1,0.5,0.438", "ProbabilityPerturbation,txtProbability,0.1,0.5137,0.2444"})
	void sensitivity(String dialog, String field, String value, double first, double second) throws Exception {
		String log = run(open("LongRunSensitivity" + dialog, init(), "txtProperty", f[1], "txtPrecision", "0.02",
				"txtConfidence", "0.9999", field, field.startsWith("cb") ? (Object) 1 : value), main);
		// 11 is the length of "difference\n"; the rows follow that header.
		String[] rows = log.substring(log.indexOf("difference\n") + 11).split("\n");
		String[] row = rows[0].split("\t");
		assertEquals("1", row[0], log);
		// Column 3 must be column 2 minus column 1, allowing for rounding in the printed values.
		assertEquals(Double.parseDouble(row[2]) - Double.parseDouble(row[1]), Double.parseDouble(row[3]), 2e-4);
		// 0.03 leaves room for sampling at precision 0.02.
		assertEquals(first, Double.parseDouble(row[2]), 0.03, log);
		assertEquals(second, Double.parseDouble(rows[1].split("\t")[2]), 0.03, log);
	}
}
