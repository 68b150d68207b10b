package PBN;

import SCC.Digraph;
import SCC.In;
import SCC.TarjanBlock;

import functionLib.QuickSort;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import jdd.JDDVars;

import parser.Model;

import simulator.AliasMethod;

import userInterface.AssaConsoleLog;
import userInterface.AssaLog;

/**
 * 
 * This is class uses Tarjan's algorithm to detect and remove
 * the useless nodes. 
 * 1. Parse the properties to get the expressions(a list of integers). 
 * 2. Use the Tarjan to get all the nodes. 
 * 3. Remove the useless nodes(nodes that do not have paths to
 *    the nodes in property expressions). 
 * 4. Update the PBN and properties. 
 * 
 */
public class OptimizeGPUPBN {

	private PBN_2 pbn;
	/**
	 * Holds two layouts. detectUseLessNodesLowLevel stores, for each original node, its new
	 * compact index, or -1 if the node is removed. sort stores, for each new position, the
	 * original node placed there. shuffleCijLeaves expects the first layout and shuffleCij the
	 * second.
	 */
	private int[] order;
	private int[] nf;
	private int[] originalNf;
	/**
	 * The functions of node i occupy indices cumNf[i] to cumNf[i+1]-1 of nv, F and varF, and
	 * cumNf[n] is the total count; the loops in the shuffle methods rely on this.
	 */
	private int[] cumNf;
	private List<AliasMethod> amList;

	private String graphFileName;
	private String PBNFile;
	private Property property;
	private String propertyFile;

	private String newPropertyFile;
	private String newPBNFile;

	private int numLeaves;
	private TarjanBlock block;
	public JDDVars oneFunctionBDD;
	private List<Integer> npNodes;

	AssaLog assalog;

	public OptimizeGPUPBN(AssaLog assalog) {
		this.assalog = assalog;
	}

	/**
	 * Initialise other data members to default values.
	 * 
	 * @throws Exception
	 */
	public void initialiseOrder() throws Exception {
		// initialise order
		this.order = new int[this.pbn.getN()];
		for (int i = 0; i < this.pbn.getN(); i++) {
			this.order[i] = i;
		}

		int n = this.pbn.getN();
		this.originalNf = new int[n];
		System.arraycopy(this.pbn.getNf(), 0, this.originalNf, 0, n);
		this.cumNf = this.pbn.buildCumNf();

	}

	/**
	 * Set the graph file.
	 */
	public void setGraphFile(String graphFileName) {
		this.graphFileName = graphFileName;
	}

	/**
	 * Set the property File.
	 */
	public void setPropertyFile(String propertyFile) {
		this.propertyFile = propertyFile;
	}

	public String getPropertyFile() {
		return this.propertyFile;
	}

	/**
	 * Get the number of leaves.
	 * 
	 * @return numLeaves the number of leaves.
	 */
	public int getNumLeaves() {
		return this.numLeaves;
	}

	/**
	 * Detect and remove the useless nodes of the PBN.
	 * 
	 * @param inputFile
	 *            PBN file name.
	 */
	public void detectUselessNodes(String inputFile) throws Exception {
		// exportNewProperty and getPBNFile read the file of the last run.
		this.PBNFile = inputFile;

		BitSetPBNIO exp = new BitSetPBNIO(this.assalog);
		String graphFile = inputFile + ".gra";

		// step 1:Get the property(positive and negative nodes)
		this.pbn = exp.loadPBN(inputFile);
		// Without a high-level model, the network is reduced by node ID instead of by rewriting
		// the named model text.
		if (this.pbn.getModel() == null) {
			detectUseLessNodesLowLevel(inputFile);
			return;
		}
		exp.exportPBNtoGraph((BitSetPBN) this.pbn, graphFile);
		TarjanBlock block = new TarjanBlock(new Digraph(new In(graphFile)));
		// Only the first property in the file is used.
		this.property = ParseProperty.getProperties(this.pbn, this.propertyFile).get(0);
		block.removingLeaves(this.property);

		List<Integer> positiveIndex = this.property.getPositiveIndex();
		List<Integer> negativeIndex = this.property.getNegativeIndex();

		List<List> SCCs = block.getSCCs();

		int[] nodesSCC = new int[this.pbn.getN()];
		// Maps each node to the index of its SCC; a node listed in no SCC keeps the default 0.
		for (int i = 0; i < SCCs.size(); i++) {
			for (Object ele : SCCs.get(i)) {
				nodesSCC[(Integer) ele] = i;
			}
		}

		// get the SCCs that contains nodes in property expressions
		Set<Integer> SCCsToKeep = new HashSet<Integer>();
		for (int i = 0; i < positiveIndex.size(); i++) {
			SCCsToKeep.add(nodesSCC[positiveIndex.get(i)]);
		}
		for (int i = 0; i < negativeIndex.size(); i++) {
			SCCsToKeep.add(nodesSCC[negativeIndex.get(i)]);
		}
		// get all nodes to keep
		Set<Integer> nodesToKeep = new HashSet<Integer>();
		// A node is kept if it lies in the SCC of a property node or in an ancestor returned for
		// that SCC; every other node is treated as useless.
		for (Iterator<Integer> it = SCCsToKeep.iterator(); it.hasNext();) {
			int currentID = it.next();
			List<Integer> ancestors = block.getAllAncestors(currentID);
			nodesToKeep.addAll(ancestors);
			List<Integer> currentSCC = SCCs.get(currentID);
			nodesToKeep.addAll(currentSCC);
		}

		// get all useless nodes and leaves
		int n = this.pbn.getN();
		List<Integer> leaves = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) {
			if (!nodesToKeep.contains(i)) {
				leaves.add(i);
			}
		}
		this.numLeaves = leaves.size();

		// update position info for property
		this.npNodes = this.pbn.npNode;

		Model model = this.pbn.getModel();
		String modelString = model.toString();
		StringTokenizer st = new StringTokenizer(modelString, "\n");
		List<String> leafNames = new ArrayList<String>();
		Map<Integer, String> nodeNames = new HashMap<Integer, String>();

		this.newPBNFile = inputFile + "_removeUselessNodes.pbn";
		this.newPropertyFile = inputFile + "_removeUselessNodes.pro";

		PrintWriter pw = new PrintWriter(this.newPBNFile);

		boolean ignore = false;
		int count = 0;
		int line = 0;
		// Rewrites the high-level model text line by line, and lines starting with "//" are
		// dropped. State 0 copies the header and replaces "n=" with the reduced count. State 1
		// copies up to the "nodeNames" line. State 2 reads one name per line, indexed by count in
		// file order, and drops leaf names. State 3 drops each "node" block whose name is a leaf,
		// from its header through "endNode".
		while (st.hasMoreTokens()) {

			String current = st.nextToken();
			if (current.startsWith("//")) {
				continue;
			}

			switch (line) {
			case 0:
				if (current.startsWith("n=")) {
					pw.println("n=" + (this.pbn.n - leaves.size()));
					line = 1;
				} else {
					pw.println(current);
				}
				break;
			case 1:
				pw.println(current);
				if (current.startsWith("nodeNames")) {
					line = 2;
				}
				break;
			case 2:
				if (leaves.contains(count)) {
					leafNames.add(current.trim());
				} else {
					pw.println(current);
				}
				nodeNames.put(count, current.trim());
				count++;
				if (current.startsWith("endNodeNames")) {
					line = 3;
				}
				break;
			case 3:
				if (current.startsWith("node")) {
					String[] strs = current.split(" ");
					// The second space-separated token is the node name, compared against the
					// trimmed names read in the nodeNames section.
					if (leafNames.contains(strs[1])) {
						ignore = true;
					}
				}
				if (!ignore) {
					pw.println(current);
				}
				if (current.trim().equals("endNode")) {
					// ignore is cleared after the print test, so the closing "endNode" of a
					// dropped block is dropped too.
					ignore = false;
				}
				break;
			default:
				break;
			}
		}
		pw.close();

		// The property file lists positive names on the first line and negative names on the
		// second, with -1 standing for an empty list.
		pw = new PrintWriter(this.newPropertyFile);
		pw.println("refer=name");
		for (int i = 0; i < positiveIndex.size(); i++) {
			pw.print(nodeNames.get(positiveIndex.get(i)) + " ");
		}
		if (positiveIndex.size() == 0) {
			pw.print("-1");
		}
		pw.println();
		for (int i = 0; i < negativeIndex.size(); i++) {
			pw.print(nodeNames.get(negativeIndex.get(i)) + " ");
		}
		if (negativeIndex.size() == 0) {
			pw.print("-1");
		}
		pw.close();
		assalog.println(
				"The new PBN file is exported to " + this.newPBNFile + ";" + "\nand the new property is exported to "
						+ this.newPropertyFile);
		assalog.println("Finish processing leaves. " + leaves.size() + " leaf(leaves) is(are) removed.");
		assalog.printSeparator();
	}

	/**
	 * Detect and remove the useless nodes of the low level PBN.
	 * 
	 * @param inputFile
	 *            PBN file name.
	 */
	private void detectUseLessNodesLowLevel(String inputFile) throws Exception {

		BitSetPBNIO exp = new BitSetPBNIO(this.assalog);

		// Sets the identity order, originalNf and cumNf from the unreduced network before any node
		// is removed.
		initialiseOrder(); // get the order for the nodes in PBN file
		// step 1:Get the property(positive and negative nodes)
		String graphFile = inputFile + ".gra";

		exp.exportPBNtoGraph((BitSetPBN) this.pbn, graphFile);
		TarjanBlock block = new TarjanBlock(new Digraph(new In(graphFile)));
		this.property = ParseProperty.getProperties(this.pbn, this.propertyFile).get(0);
		block.removingLeaves(this.property);

		List<Integer> positiveIndex = this.property.getPositiveIndex();
		List<Integer> negativeIndex = this.property.getNegativeIndex();

		List<List> SCCs = block.getSCCs();

		int[] nodesSCC = new int[this.pbn.getN()];
		for (int i = 0; i < SCCs.size(); i++) {
			for (Object ele : SCCs.get(i)) {
				nodesSCC[(Integer) ele] = i;
			}
		}

		// get the SCCs that contains nodes in property expressions
		Set<Integer> SCCsToKeep = new HashSet<Integer>();
		for (int i = 0; i < positiveIndex.size(); i++) {
			SCCsToKeep.add(nodesSCC[positiveIndex.get(i)]);
		}
		for (int i = 0; i < negativeIndex.size(); i++) {
			SCCsToKeep.add(nodesSCC[negativeIndex.get(i)]);
		}
		// get all nodes to keep
		Set<Integer> nodesToKeep = new HashSet<Integer>();
		for (Iterator<Integer> it = SCCsToKeep.iterator(); it.hasNext();) {
			int currentID = it.next();
			List<Integer> ancestors = block.getAllAncestors(currentID);
			nodesToKeep.addAll(ancestors);
			List<Integer> currentSCC = SCCs.get(currentID);
			nodesToKeep.addAll(currentSCC);
		}

		// get all useless nodes and leaves
		int n = this.pbn.getN();
		List<Integer> leaves = new ArrayList<Integer>();

		int count = 0;
		// Kept nodes get consecutive new indices in their original order, and removed nodes get
		// -1; for example, keeping {0,2,3} of four nodes gives order {0,-1,1,2}.
		for (int i = 0; i < n; i++) {
			if (nodesToKeep.contains(i)) {
				this.order[i] = count;
				count++;
			} else {
				this.order[i] = -1;
				leaves.add(i);
			}
		}

		this.numLeaves = leaves.size();

		// update position info for property

		this.npNodes = this.pbn.npNode;

		assalog.println(this.numLeaves + " leave(s) is/are removed!");

		this.nf = this.pbn.getNf();
		// generate original Nf
		if (this.originalNf == null) {
			this.originalNf = new int[n];
			System.arraycopy(this.nf, 0, this.originalNf, 0, n);
		}

		// update the nf
		this.nf = new int[n - this.numLeaves];
		for (int i = 0; i < n; i++) {
			if (this.order[i] != -1) {
				this.nf[this.order[i]] = originalNf[i];
			}
		}

		// A BDD model records the leaves itself. Other PBNs have their matrices compacted here,
		// which needs order and the reduced nf already built above.
		if (this.pbn instanceof BDDPBN) {
			Model m = this.pbn.getModel();
			m.setLeaves(leaves);
		} else {
			shuffleCijLeaves(n - this.numLeaves);
		}
		this.newPBNFile = inputFile + "_removeUselessNodes.pbn";
		this.newPropertyFile = inputFile + "_removeUselessNodes.pro";

		PrintWriter pw = new PrintWriter(this.newPBNFile);
		pw.close();
		pw = new PrintWriter(this.newPropertyFile);

		// Low-level properties refer to nodes by ID, so each property node is written with its new
		// compact index from order.
		pw.println("refer=ID");
		for (int i = 0; i < positiveIndex.size(); i++) {
			pw.print(this.order[positiveIndex.get(i)] + " ");
		}
		if (positiveIndex.size() == 0) {
			pw.print("-1");
		}
		pw.println();
		for (int i = 0; i < negativeIndex.size(); i++) {
			pw.print(this.order[negativeIndex.get(i)] + " ");
		}
		if (negativeIndex.size() == 0) {
			pw.print("-1");
		}
		pw.close();
		// The property stays in memory in the new numbering too, for sort and exportNewProperty.
		positiveIndex.replaceAll(i -> this.order[i]);
		negativeIndex.replaceAll(i -> this.order[i]);

		// Exported after the compaction so the file reflects the reduced network.
		exp.exportPBN(this.pbn, this.newPBNFile);

		assalog.println(
				"The new PBN file is exported to " + this.newPBNFile + ";" + "\nand the new property is exported to "
						+ this.newPropertyFile);
		assalog.println("Finish processing leaves. " + leaves.size() + " leaf(leaves) is(are) removed.");
	}

	/**
	 * Get the PBN.
	 * 
	 * @return PBN
	 */
	public PBN_2 getPBN() {
		return this.pbn;
	}

	/**
	 * Detect and remove the leaves of the PBN.
	 * 
	 * @param inputFile
	 *            PBN file name.
	 */
	public void detectLeaves(String inputFile) throws Exception {
		this.PBNFile = inputFile;

		BitSetPBNIO exp = new BitSetPBNIO(this.assalog);
		String graphFile = inputFile + ".gra";

		// step 1:Get the property(positive and negative nodes)
		BitSetPBN pbn = (BitSetPBN) exp.loadPBN(inputFile);
		exp.exportPBNtoGraph(pbn, graphFile);
		TarjanBlock block = new TarjanBlock(new Digraph(new In(graphFile)));
		this.property = ParseProperty.getProperties(pbn, this.propertyFile).get(0);
		block.removingLeaves(this.property);

		// Only the leaves reported by TarjanBlock are removed here, not every node outside the
		// property's ancestry.
		List<Integer> leaves = block.getLeaves();
		List<Integer> positiveIndex = this.property.getPositiveIndex();
		List<Integer> negativeIndex = this.property.getNegativeIndex();

		// update position info for property
		this.npNodes = pbn.npNode;

		Model model = pbn.getModel();
		String modelString = model.toString();
		StringTokenizer st = new StringTokenizer(modelString, "\n");
		List<String> leafNames = new ArrayList<String>();
		Map<Integer, String> nodeNames = new HashMap<Integer, String>();

		String newPBN = inputFile + "_removeLeaves.pbn";
		String newProperty = inputFile + "_removeLeaves.pro";

		PrintWriter pw = new PrintWriter(newPBN);

		boolean ignore = false;
		int count = 0;
		int line = 0;
		while (st.hasMoreTokens()) {

			String current = st.nextToken();
			if (current.startsWith("//")) {
				continue;
			}

			switch (line) {
			case 0:
				if (current.startsWith("n=")) {
					pw.println("n=" + (pbn.n - leaves.size()));
					line = 1;
				} else {
					pw.println(current);
				}
				break;
			case 1:
				pw.println(current);
				if (current.startsWith("nodeNames")) {
					line = 2;
				}
				break;
			case 2:
				if (leaves.contains(count)) {
					leafNames.add(current.trim());
				} else {
					pw.println(current);
				}
				nodeNames.put(count, current.trim());
				count++;
				if (current.startsWith("endNodeNames")) {
					line = 3;
				}
				break;
			case 3:
				if (current.startsWith("node")) {
					String[] strs = current.split(" ");
					if (leafNames.contains(strs[1])) {
						ignore = true;
					}
				}
				if (!ignore) {
					pw.println(current);
				}
				if (current.trim().equals("endNode")) {
					ignore = false;
				}
				break;
			default:
				break;
			}
		}
		pw.close();

		// This property file lists one name per line, positive nodes first, with no header and no
		// separator between the two lists.
		pw = new PrintWriter(newProperty);
		for (int i = 0; i < positiveIndex.size(); i++) {
			pw.println(nodeNames.get(positiveIndex.get(i)));
		}
		for (int i = 0; i < negativeIndex.size(); i++) {
			pw.println(nodeNames.get(negativeIndex.get(i)));
		}
		pw.close();
		assalog.println("The new PBN file is exported to " + newPBN + ";" + "\nand the new property is exported to "
				+ newProperty);
		assalog.println("Finish processing leaves. " + leaves.size() + " leaf(leaves) is(are) removed.");
		assalog.printSeparator();
	}

	/**
	 * Rearrange the nodes of PBN.
	 * 
	 * @param inputFile
	 *            input PBN file.
	 */
	public void reArrange(String inputFile) throws Exception {
		this.PBNFile = inputFile;

		BitSetPBNIO exp = new BitSetPBNIO(this.assalog);
		BitSetPBN pbn = (BitSetPBN) exp.loadPBN(inputFile);

		this.property = ParseProperty.getProperties(pbn, this.propertyFile).get(0);
		List<Integer> positiveIndex = this.property.getPositiveIndex();
		List<Integer> negativeIndex = this.property.getNegativeIndex();

		Model model = pbn.getModel();
		int[] nf = pbn.getNf();
		List<Box> box = new LinkedList<Box>();
		for (int i = 0; i < nf.length; i++) {
			box.add(new Box(i, nf[i]));
		}
		// After sorting by function count in the order Box defines, order[i] is the original index
		// of the node at position i.
		Collections.sort(box);

		int[] order = new int[pbn.getN()];
		for (int i = 0; i < pbn.getN(); i++) {
			order[i] = box.get(i).index;
		}

		newPBNFile = inputFile + "reOrder.pbn";
		newPropertyFile = inputFile + "reOrder.pro";

		exp.exportHighlevelModel(model, newPBNFile, order);
		List<String> nodeNames = model.getNames();

		PrintWriter pw = new PrintWriter(newPropertyFile);
		// Names are unaffected by reordering, so the property is written by name.
		pw.println("refer=name");
		for (int i = 0; i < positiveIndex.size(); i++) {
			pw.print(nodeNames.get(positiveIndex.get(i)) + " ");
		}
		if (positiveIndex.size() == 0) {
			pw.print("-1");
		}
		pw.println();
		for (int i = 0; i < negativeIndex.size(); i++) {
			pw.print(nodeNames.get(negativeIndex.get(i)) + " ");
		}
		if (negativeIndex.size() == 0) {
			pw.print("-1");
		}
		pw.close();
		assalog.println(
				"The new PBN file is exported to " + newPBNFile + ";" + "\nand the new property is exported to "
						+ newPropertyFile);
	}

	/**
	 * Rearrange the nodes of PBN.
	 * 
	 * @param inputFile
	 *            input PBN file.
	 */
	public String runReorder(String inputFile) throws Exception {
		this.PBNFile = inputFile;

		BitSetPBNIO exp = new BitSetPBNIO(this.assalog);
		String graphFile = inputFile + ".gra";

		BitSetPBN pbn = (BitSetPBN) exp.loadPBN(inputFile);
		exp.exportPBNtoGraph(pbn, graphFile);
		this.block = new TarjanBlock(new Digraph(new In(graphFile)));

		this.block.checkExternalNodes();

		List<List> controlNodes = this.block.getControlnodes();
		List<List> SCCs = this.block.getSCCs();
		// Assumes controlNodes and SCCs are index-aligned, with one control-node list per SCC.
		for (int i = 0; i < controlNodes.size(); i++) {
			List<Integer> element = SCCs.get(i);
			for (int w : element) {
				assalog.print(w + " ");
			}
			assalog.print("- ");
			element = controlNodes.get(i);
			for (int w : element) {
				assalog.print(w + " ");
			}
			assalog.println();
		}

		Model model = pbn.getModel();

		if (model == null) {
			throw new Exception("This is not a high level file!");
		}

		Map<Integer, String> map = new HashMap<Integer, String>();
		List<String> names = model.getNames();
		for (int i = 0; i < names.size(); i++) {
			map.put(model.getNodeID(names.get(i)), names.get(i));
		}

		// add the control nodes of each SCC first, then the nodes of the SCC.
		Set<Integer> processed = new HashSet<Integer>();

		int[] order = new int[model.getN()];
		int count = 0;
		// Each SCC's control nodes are placed before its own nodes, and the processed set places a
		// node only at its first occurrence.
		for (int i = 0; i < controlNodes.size(); i++) {
			List<Integer> element = controlNodes.get(i);
			for (int w : element) {
				if (!processed.contains(w)) {
					order[count] = w;
					count++;
					processed.add(w);
				}
			}
			element = SCCs.get(i);
			for (int w : element) {
				if (!processed.contains(w)) {
					order[count] = w;
					count++;
					processed.add(w);
				}
			}
		}

		String fileName = inputFile + "_reorder.pbn";

		exp.exportHighlevelModel(model, fileName, order);

		this.property = ParseProperty.getProperties(pbn, this.propertyFile).get(0);
		// change the property node id
		this.newPropertyFile = this.propertyFile + "_reorder" + ".txt";

		PrintWriter pw = new PrintWriter(
				new OutputStreamWriter(new FileOutputStream(new File(this.newPropertyFile))), true);
		List<Integer> positiveIndex = this.property.getPositiveIndex();
		List<Integer> negativeIndex = this.property.getNegativeIndex();

		// Inverts order so each original ID maps to its new position for the property file.
		Map<Integer, Integer> orderMap = new HashMap<Integer, Integer>();

		for (int i = 0; i < order.length; i++) {
			orderMap.put(order[i], i);
		}

		for (int i = 0; i < positiveIndex.size(); i++) {
			pw.print(orderMap.get(positiveIndex.get(i)) + " ");
		}
		if (positiveIndex.size() == 0) {
			pw.print("-1");
		}
		pw.println();// skip one line
		for (int i = 0; i < negativeIndex.size(); i++) {
			pw.print(orderMap.get(negativeIndex.get(i)) + " ");
		}
		if (negativeIndex.size() == 0) {
			pw.println("-1");
		}
		pw.close();
		return fileName;
	}

	/**
	 * Set the name of the new property file.
	 * 
	 * @param newProperty
	 *            the new property file name.
	 */
	private void setNewProperty(String newProperty) {
		this.newPropertyFile = newProperty;
	}

	/**
	 * Get the file name of the new property file.
	 * 
	 * @return this.newPropertyFile name.
	 */
	public String getNewPropertyFile() {
		return this.newPropertyFile;
	}

	/**
	 * Get the name of the new PBN.
	 * 
	 * @return this.newPBNFile name.
	 */
	public String getNewPBNFile() {
		return this.newPBNFile;
	}

	/**
	 * Get the name of the original PBN file.
	 * 
	 * @return this.PBNFile name.
	 */
	public String getPBNFile() {
		return this.PBNFile;
	}

	/**
	 * Export the new property into new file.
	 */
	public void exportNewProperty() throws FileNotFoundException {

		File f = new File(this.PBNFile);

		// Overwrites propertyFile, so later calls read the exported file, and another call appends
		// the suffix again.
		this.propertyFile = this.propertyFile + "_" + f.getName() + ".txt";
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(this.propertyFile))), true);
		List<Integer> positiveIndex = this.property.getPositiveIndex();
		List<Integer> negativeIndex = this.property.getNegativeIndex();
		for (int i = 0; i < positiveIndex.size(); i++) {
			pw.print(positiveIndex.get(i) + " ");
		}
		if (positiveIndex.size() == 0) {
			pw.print("-1");
		}
		pw.println(); // skip one line
		for (int i = 0; i < negativeIndex.size(); i++) {
			pw.print(negativeIndex.get(i) + " ");
		}
		if (negativeIndex.size() == 0) {
			pw.println("-1");
		}
		pw.close();
		assalog.println("\nThe new property file is exported to " + this.propertyFile);
	}

	/**
	 * This function uses quick sort to sort the nodes by their number of
	 * functions. The nodes whose number of functions is not one are put in
	 * front of the array; the remaining nodes are ordered by how many of their
	 * parents are already parents of placed nodes. order-this is the new order
	 * of the nodes.
	 */
	public void sort() throws Exception {

		assalog.println("Start sorting nodes...");
		// Requires pbn, property, npNodes and an order array of length n to be set beforehand.
		int n = pbn.getN();
		nf = pbn.getNf();
		int[] nfCopy = new int[n];
		for (int i = 0; i < n; i++) {
			nfCopy[i] = nf[i];
			order[i] = -1;
		}

		QuickSort.quickSort(nf, 0, n - 1);
		int index = 0;
		// put the nodes whose number of functions is not 1 in front
		for (int i = 0; i < n; i++) {
			if (nf[i] != 1) {
				for (int j = 0; j < n; j++) {
					if (nfCopy[j] == nf[i]) {
						order[index] = j;
						nfCopy[j] = -1;
						index++;
					}
				}
			}
		}

		List<Integer> parent = new ArrayList<Integer>();
		List<int[]> varF = pbn.getVarFInt();
		// nf was just sorted in place; the layout initialiseOrder recorded still gives the offsets.
		int[] cumNf = this.cumNf;

		// Greedy phase for single-function nodes: each round picks the node whose function inputs
		// overlap most with the inputs collected so far. Ties keep the lowest index because the
		// comparison is strict. For example, with {3,5} collected, inputs {3,4} score 1 and {3,5}
		// score 2, so the second node is placed.
		while (index < n) {
			int maxCredit = -1;
			int maxIndex = 0;
			for (int j = 0; j < n; j++) {
				if (nfCopy[j] == 1) {
					// A node with one function has it at index cumNf[j] of varF.
					int indexNf = cumNf[j];
					int[] pa = varF.get(indexNf);
					int credit = 0;
					for (int i = 0; i < pa.length; i++) {
						if (parent.contains(pa[i])) {
							credit++;
						}
					}
					if (maxCredit < credit) {
						maxCredit = credit;
						maxIndex = j;
					}
				}
			}
			order[index] = maxIndex;
			nfCopy[maxIndex] = -1;
			int indexNf = cumNf[maxIndex];
			int[] pa = varF.get(indexNf);
			for (int i = 0; i < pa.length; i++) {
				if (!parent.contains(pa[i])) {
					parent.add(pa[i]);
				}
			}
			index++;
		}

		List<Integer> positiveIndex = this.property.getPositiveIndex();
		List<Integer> negativeIndex = this.property.getNegativeIndex();
		List<Integer> newPositive = new ArrayList<Integer>();
		List<Integer> newNegative = new ArrayList<Integer>();
		List<Integer> newNpNodes = new ArrayList<Integer>();

		// Remaps the property and npNodes from original IDs to new positions; a node in both
		// property lists is kept only as positive.
		for (int i = 0; i < n; i++) {
			if (positiveIndex.contains(order[i])) {
				newPositive.add(i);
			} else if (negativeIndex.contains(order[i])) {
				newNegative.add(i);
			}
			if (this.npNodes.contains(order[i])) {
				newNpNodes.add(i);
			}
		}

		this.npNodes = newNpNodes;
		// The PBN's list is closed by an entry equal to n.
		newNpNodes.add(n);
		this.pbn.npNode = newNpNodes;
		this.property.setExpressions(newPositive, newNegative);

		assalog.println("Finish sorting nodes.");
	}

	/**
	 * shuffle cij matrix after removing leaves. Use in shuffle nodes.
	 * 
	 * @param newN
	 *            the number of nodes after removing the leaves.
	 */
	private void shuffleCijLeaves(int newN) {

		List<double[]> cij = this.pbn.getCij();
		List<Integer> nv = this.pbn.getNv();
		List<boolean[]> F = this.pbn.getF();
		List<int[]> varF = this.pbn.getVarFInt();
		int n = this.pbn.getN();

		List<double[]> cijCopy = new ArrayList<double[]>(cij);

		// re-order cij and nf according to order
		cij.clear();
		int index = 0;

		// The new indices rise with i, so a single pass over i places every kept node in turn; the
		// outer loop ends once all nf.length slots are filled.
		while (index < nf.length) {
			for (int i = 0; i < n; i++) {
				if (this.order[i] == index) {
					cij.add(cijCopy.get(i));
					this.nf[index] = originalNf[i];
					index++;
				}
			}
		}

		// change nv,varF and F
		List<Integer> nvCopy = new ArrayList<Integer>(nv);

		nv.clear();
		List<boolean[]> FCopy = new ArrayList<boolean[]>(F);
		List<int[]> varFCopy = new ArrayList<int[]>(varF);

		varF.clear();
		F.clear();

		// Functions are copied in original node order, which matches the new order because the
		// compact indices are monotone.
		for (int i = 0; i < n; i++) {
			if (this.order[i] != -1) {
				for (int j = cumNf[i]; j < cumNf[i + 1]; j++) {
					nv.add(nvCopy.get(j));
					F.add(FCopy.get(j));
					varF.add(varFCopy.get(j));
				}
			}
		}

		// Inputs are renumbered through order, so every input of a kept function must itself be a
		// kept node to get a valid index.
		for (int i = 0; i < varF.size(); i++) {
			int[] elementVarF = varF.get(i);
			for (int j = 0; j < elementVarF.length; j++) {
				elementVarF[j] = this.order[elementVarF[j]];
			}
		}
		// Never-perturbed nodes are renumbered the same way; removed ones and the closing entry
		// go, and setN closes the list again.
		this.pbn.npNode.replaceAll(i -> i < n ? this.order[i] : -1);
		this.pbn.npNode.removeIf(i -> i == -1);

		this.pbn.setvarFInt(varF);
		this.pbn.setN(newN);
		this.pbn.setNf(nf);
	}

	/**
	 * shuffle Cij matrix to fit the new order.
	 */
	public void shuffleCij() {

		List<double[]> cij = this.pbn.getCij();
		List<Integer> nv = this.pbn.getNv();
		List<boolean[]> F = this.pbn.getF();
		List<int[]> varF = this.pbn.getVarFInt();
		int n = this.pbn.getN();

		List<double[]> cijCopy = new ArrayList<double[]>(cij);

		// re-order cij and nf according to order
		cij.clear();
		// order[i] is the original node placed at position i, so row i of cij and nf[i] come from
		// that node. originalNf and cumNf must still describe the original layout, as set by
		// initialiseOrder.
		for (int i = 0; i < n; i++) {
			cij.add(cijCopy.get(this.order[i]));
			this.nf[i] = originalNf[this.order[i]];
		}

		// change nv,varF and F
		List<Integer> nvCopy = new ArrayList<Integer>(nv);

		nv.clear();
		List<boolean[]> FCopy = new ArrayList<boolean[]>(F);
		List<int[]> varFCopy = new ArrayList<int[]>(varF);

		varF.clear();
		F.clear();

		for (int i = 0; i < n; i++) {
			for (int j = cumNf[order[i]]; j < cumNf[order[i] + 1]; j++) {
				nv.add(nvCopy.get(j));
				F.add(FCopy.get(j));
				varF.add(varFCopy.get(j));
			}
		}

		// Inverts order so each original node ID maps to its new position; for example, order
		// {2,0,1} gives order_new {1,2,0}.
		int[] order_new = new int[n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				if (order[j] == i) {
					order_new[i] = j;
				}
			}
		}

		// Rewrites every function's input IDs into the new numbering. This walks cumNf[n] entries
		// of the rebuilt varF, so the total function count must be unchanged.
		for (int i = 0; i < this.cumNf[n]; i++) {
			int[] elementVarF = varF.get(i);
			for (int j = 0; j < elementVarF.length; j++) {
				elementVarF[j] = order_new[elementVarF[j]];
			}
		}

	}

	/**
	 * Delete the given file when the virtual machine exits.
	 */
	public void rmFile(String input) {
		File f = new File(input);
		// Deletion happens only when the virtual machine terminates normally.
		f.deleteOnExit();
	}

	public static void main(String[] args) {

		AssaLog assalog = new AssaConsoleLog();
		String pbnFileName = "model/PBN_400_dis_5_between_le2.0.pbn";

		String propertyFile = "model/property_1.txt";
		OptimizeGPUPBN opt = new OptimizeGPUPBN(assalog);
		opt.setPropertyFile(propertyFile);

		try {
			opt.reArrange(pbnFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
