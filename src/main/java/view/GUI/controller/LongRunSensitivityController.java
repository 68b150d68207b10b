package view.GUI.controller;

import PBN.BitSetPBN;
import PBN.ContextPBN;
import PBN.PBN_2;
import PBN.ParseProperty;
import PBN.Property;

import java.text.DecimalFormat;
import java.util.List;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;

import simulationMethod.SimulationMethod;
import simulationMethod.SkartPBNParallel;
import simulationMethod.TwostateMultiPropertyParallel;

/**
 * Base of the four long-run sensitivity dialogs: property file (with its Browse handler from
 * SteadyStateDialogController), steady-state method, precision and confidence; the run estimates every property on the original PBN and on a deep copy
 * changed as the subclass says, and prints both and their difference.
 */
public abstract class LongRunSensitivityController extends SteadyStateDialogController {
	/** Labels of the methods, in the order of MainGUIController.smProvider's ids. */
	private static final String[] METHODS = {"Two-state Markov chain", "Gelman-Rubin (parallel)",
			"Two-state, multiple properties (parallel)", "Two-state, multiple properties", "Skart",
			"Skart (large models)", "Skart (parallel)", "Gelman-Rubin (GPU stand-in)", "Gelman-Rubin"};

	@FXML
	protected TextField txtPrecision;
	@FXML
	protected TextField txtConfidence;
	@FXML
	protected ChoiceBox<String> cbMethod;
	/** Node choice; absent (null) in the perturbation-rate dialog. */
	@FXML
	protected ChoiceBox<String> cbNode;
	/** Function choice of the chosen node; only in the function and probability dialogs. */
	@FXML
	protected ChoiceBox<String> cbFunction;

	/**
	 * The change a dialog makes in the copy.
	 *
	 * @param text what was changed, for the log
	 * @param edit edits the copy in place
	 */
	protected record Change(String text, Consumer<BitSetPBN> edit) {
	}

	@Override
	public void initData(MainGUIController mainGUIController) {
		super.initData(mainGUIController);
		// Filled even without a model, so the dialog always opens with a method chosen.
		cbMethod.getItems().addAll(METHODS);
		cbMethod.getSelectionModel().select(0);
		// Without a model the dialog opens with no nodes, and Run asks for one.
		if (cbNode != null && pbn != null) {
			cbNode.getItems().addAll(nodeNames());
			if (cbFunction != null) {
				// The function list follows the chosen node, showing each c(i,k).
				cbNode.getSelectionModel().selectedIndexProperty().addListener((o, old, node) -> {
					cbFunction.getItems().clear();
					// The node index follows the order of nodeNames(), which is also the order of
					// getCij().
					double[] c = pbn.getCij().get(node.intValue());
					for (int k = 0; k < c.length; k++) {
						cbFunction.getItems().add("Function " + k + " c(i,j) " + new DecimalFormat("#.###").format(c[k]));
					}
					cbFunction.getSelectionModel().select(0);
				});
			}
			cbNode.getSelectionModel().select(0);
		}
	}

	/**
	 * Reads the subclass's own fields.
	 *
	 * @return the change to make in the copy
	 * @throws NumberFormatException if a field is not valid
	 */
	protected abstract Change readChange();

	@Override
	protected Job prepare() {
		if (pbn == null) {
			assalog.println("Error: load a model first.");
			return null;
		}
		// Double.MIN_VALUE is the smallest positive double, so precision stays above 0; nextDown
		// keeps confidence below 1.
		double precision = number(txtPrecision, Double.MIN_VALUE, 1);
		double confidence = number(txtConfidence, Double.MIN_VALUE, Math.nextDown(1.0));
		String propertyFile = txtProperty.getText().trim();
		int method = cbMethod.getSelectionModel().getSelectedIndex();
		// Read here on the FX thread, so the subclass reads its controls before the job starts; an
		// invalid field throws NumberFormatException.
		Change change = readChange();
		// The model present at Run is captured, so loading another model later does not change
		// this job.
		PBN_2 original = pbn;
		return () -> {
			if (original instanceof ContextPBN) {
				// A BitSetPBN copy would drop the constituent-network switching.
				throw new Exception("long-run sensitivity needs an instantaneously random PBN.");
			}
			// Parsed once on the original, which holds the node names; the copy has the same indices.
			List<Property> properties = ParseProperty.getProperties(original, propertyFile);
			BitSetPBN copy = new BitSetPBN((BitSetPBN) original);
			// Edited before either estimate runs, and the original is never edited.
			change.edit().accept(copy);
			assalog.println("Long-run sensitivity, " + change.text() + ".");
			assalog.println("Original PBN:");
			// The original is estimated first, so the log shows the two runs in the order of the
			// table columns.
			double[] before = steadyState(method, precision, confidence, properties, original);
			assalog.println("Changed copy:");
			double[] after = steadyState(method, precision, confidence, properties, copy);
			assalog.println("property\toriginal\tchanged\tdifference");
			// Properties are numbered from 1, in the order of the property file.
			for (int i = 0; i < before.length; i++) {
				assalog.println((i + 1) + "\t" + fmt(before[i]) + "\t" + fmt(after[i]) + "\t" + fmt(after[i] - before[i]));
			}
		};
	}

	/**
	 * Estimates all properties with a fresh instance of the chosen method.
	 */
	private double[] steadyState(int method, double precision, double confidence, List<Property> properties,
			PBN_2 net) {
		// A new instance per call, so the two runs share no state.
		SimulationMethod sm = mainGUIController.smProvider(method);
		// smProvider leaves the thread count of the parallel variants unset.
		int cores = Runtime.getRuntime().availableProcessors();
		// Only these two variants get the count; the others run as smProvider made them.
		if (sm instanceof TwostateMultiPropertyParallel) {
			((TwostateMultiPropertyParallel) sm).setM(cores);
		} else if (sm instanceof SkartPBNParallel) {
			((SkartPBNParallel) sm).setM(cores);
		}
		sm.setPBN(net);
		sm.setParameters(new double[] {precision, confidence});
		sm.setExpressions(properties);
		return sm.run(net, true)[0];
	}

	/**
	 * @return the flat index of the chosen function of the chosen node
	 */
	protected int chosenFunction() {
		// The node's first flat index plus the local index: cum {0, 2, 5}, node 1, function 2
		// gives 4.
		return pbn.buildCumNf()[cbNode.getSelectionModel().getSelectedIndex()]
				+ cbFunction.getSelectionModel().getSelectedIndex();
	}
}
