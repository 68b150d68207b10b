package parser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import functionLib.AssaException;
import userInterface.AssaLog;

/**
 * A high-level PBN model read from a file: named nodes, each with predictor functions written as
 * Boolean expressions and their selection probabilities c(i,j). The model is instantaneously random
 * or context-sensitive; a context-sensitive model is a set of constituent BNs, one function per node.
 *
 * <pre>
 * type=instantaneous
 * n=2
 * perturbation=0.001
 * nodeNames
 * v1
 * v2
 * endNodeNames
 * node v1
 * 	v1 &amp; !v2 : 0.6
 * 	v2 : 0.4
 * endNode
 * node v2
 * 	v1 | v2 : 1
 * endNode
 * </pre>
 */
public class Model {

	// Largest count of constituent BNs a context-sensitive model may have, as each is listed.
	private static final long MAX_BN = 1 << 20;

	// A node's probabilities may miss 1 by this much, for files written with rounded values.
	private static final double SUM_TOLERANCE = 1e-3;

	/**
	 * The exact values accepted after type=.
	 */
	private static final String INSTANTANEOUS = "instantaneous", CONTEXT = "context-sensitive";

	private final AssaLog assalog;

	private int n;
	private List<String> names;
	private Map<String, Integer> ids;
	/**
	 * nf[i] is the number of functions of node i.
	 */
	private int[] nf;
	/**
	 * All functions in one list: node 0's first, each node's in file order.
	 */
	private List<Expression> functions;
	/**
	 * cij.get(i)[j] is the probability of function j of node i.
	 */
	private List<double[]> cij;
	private double perturbation;
	private boolean contextSensitive;
	private double switchProb;
	// built on first use: an instantaneous model may have far too many BNs to list
	private List<int[]> bnFunctionIndex;
	/**
	 * Cleared by every load, so leaves of an earlier model never apply to a new one.
	 */
	private List<Integer> leaves = Collections.emptyList();

	/**
	 * @param assalog
	 *            log for warnings about the file
	 */
	public Model(AssaLog assalog) {
		this.assalog = assalog;
	}

	/**
	 * Reads a model file, replacing what this model held.
	 *
	 * @param file
	 *            path of the high-level model file
	 * @throws AssaException
	 *             if the file cannot be read
	 * @throws Error
	 *             if the text is not a valid model; the message gives the line and the problem
	 */
	public void loadModel(String file) throws AssaException, Error {
		List<String> lines;
		try {
			// Text that is not valid UTF-8 fails here as an IOException too.
			lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssaException("cannot read model file " + file + ": " + e.getMessage());
		}
		int size = -1;
		String type = INSTANTANEOUS;
		// swi stays -1 while no switchprob= line has been read.
		double pert = 0, swi = -1;
		List<String> nodeNames = null;
		Map<String, Integer> nodeIds = new HashMap<String, Integer>();
		// functions and probabilities per node, as node blocks may come in any order
		List<List<Expression>> funcs = new ArrayList<List<Expression>>();
		List<List<Double>> probs = new ArrayList<List<Double>>();
		// 0 headers, 1 inside nodeNames, 2 node blocks
		int part = 0;
		// The node whose block is open; -1 between blocks.
		int current = -1;
		for (int k = 0; k < lines.size(); k++) {
			String line = lines.get(k).trim();
			String at = "line " + (k + 1) + ": ";
			// Blank lines and // lines are skipped in every part of the file.
			if (line.isEmpty() || line.startsWith("//")) {
				continue;
			}
			if (part == 0) {
				if (line.equals("nodeNames")) {
					// n is needed first to check the name count at endNodeNames.
					if (size < 0) {
						throw new Error(at + "missing n= line before nodeNames");
					}
					nodeNames = new ArrayList<String>();
					part = 1;
					continue;
				}
				int eq = line.indexOf('=');
				if (eq < 0) {
					throw new Error(at + "expected a header line key=value or nodeNames, found '" + line + "'");
				}
				String key = line.substring(0, eq).trim();
				String value = line.substring(eq + 1).trim();
				if (key.equals("n")) {
					try {
						size = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						// A value that is not an integer gets the same message as one below 1.
						size = 0;
					}
					if (size < 1) {
						throw new Error(at + "n= must be a positive whole number, found '" + value + "'");
					}
				} else if (key.equals("perturbation")) {
					pert = number(value, at + "perturbation=", 0, 1);
				} else if (key.equals("switchprob")) {
					swi = number(value, at + "switchprob=", 0, 1);
				} else if (key.equals("type")) {
					if (!value.equals(INSTANTANEOUS) && !value.equals(CONTEXT)) {
						throw new Error(at + "type= must be " + INSTANTANEOUS + " or " + CONTEXT + ", found '" + value + "'");
					}
					type = value;
				} else {
					throw new Error(at + "unknown header '" + key + "'");
				}
			} else if (part == 1) {
				if (line.equals("endNodeNames")) {
					if (nodeNames.size() != size) {
						throw new Error(at + "n=" + size + " but " + nodeNames.size() + " node names are listed");
					}
					// Lists are made only now, when n is checked, so node blocks can index them by
					// node id.
					for (int i = 0; i < size; i++) {
						funcs.add(new ArrayList<Expression>());
						probs.add(new ArrayList<Double>());
					}
					part = 2;
					continue;
				}
				// Names must read back as one name token, and 0 and 1 are the constants.
				for (int c = 0; c < line.length(); c++) {
					if (!Expression.isNameChar(line.charAt(c))) {
						throw new Error(at + "node name '" + line + "' contains '" + line.charAt(c) + "'");
					}
				}
				if (line.equals("0") || line.equals("1")) {
					throw new Error(at + "node name '" + line + "' is a constant");
				}
				if (nodeIds.containsKey(line)) {
					throw new Error(at + "node name '" + line + "' is listed twice");
				}
				nodeIds.put(line, nodeNames.size());
				nodeNames.add(line);
			} else if (current < 0) {
				String[] words = line.split("\\s+");
				if (words.length != 2 || !words[0].equals("node")) {
					throw new Error(at + "expected 'node <name>', found '" + line + "'");
				}
				Integer id = nodeIds.get(words[1]);
				if (id == null) {
					throw new Error(at + "unknown node name '" + words[1] + "' in node line");
				}
				// endNode demands a function, so a non-empty list means this node's block was
				// already read.
				if (!funcs.get(id).isEmpty()) {
					throw new Error(at + "node " + words[1] + " has a second block");
				}
				current = id;
			} else if (line.equals("endNode")) {
				if (funcs.get(current).isEmpty()) {
					throw new Error(at + "node " + nodeNames.get(current) + " has no function");
				}
				current = -1;
			} else if (line.matches("node\\s+\\S+")) {
				throw new Error(at + "missing endNode for node " + nodeNames.get(current));
			} else {
				String of = " in function of node " + nodeNames.get(current);
				// Names cannot hold ':', so the last colon is the one before the probability.
				int colon = line.lastIndexOf(':');
				if (colon < 0) {
					throw new Error(at + "missing ': <probability>'" + of);
				}
				// The probability is read first, so its error is reported before any error in the
				// expression.
				double p = number(line.substring(colon + 1).trim(), at + "probability" + of, 0, 1);
				try {
					funcs.get(current).add(Expression.parse(line.substring(0, colon), nodeNames, nodeIds));
				} catch (Error e) {
					// Re-thrown with the line and node added.
					throw new Error(at + e.getMessage() + of);
				}
				probs.get(current).add(p);
			}
		}
		// End of file inside the headers or the name list.
		if (part == 0) {
			throw new Error(size < 0 ? "missing n= line" : "missing nodeNames block");
		}
		if (part == 1) {
			throw new Error("missing endNodeNames");
		}
		if (current >= 0) {
			throw new Error("missing endNode for node " + nodeNames.get(current));
		}
		boolean context = type.equals(CONTEXT);
		if (context && swi < 0) {
			throw new Error("missing switchprob= line for a context-sensitive model");
		}
		// Accepted with a warning only.
		if (!context && swi >= 0) {
			assalog.println("switchprob= is ignored: the model is instantaneous");
		}

		// Gathers the per-node lists into the flat form the getters return.
		int[] counts = new int[size];
		List<Expression> all = new ArrayList<Expression>();
		List<double[]> c = new ArrayList<double[]>();
		long bns = 1;
		for (int i = 0; i < size; i++) {
			if (funcs.get(i).isEmpty()) {
				throw new Error("missing node block for node " + nodeNames.get(i));
			}
			counts[i] = funcs.get(i).size();
			all.addAll(funcs.get(i));
			double[] p = new double[counts[i]];
			double sum = 0;
			for (int j = 0; j < p.length; j++) {
				p[j] = probs.get(i).get(j);
				sum += p[j];
			}
			// For example, 0.333 + 0.333 + 0.333 = 0.999 passes.
			if (Math.abs(sum - 1) > SUM_TOLERANCE) {
				throw new Error("probabilities of node " + nodeNames.get(i) + " sum to " + Math.round(sum * 1e6) / 1e6 + ", not 1");
			}
			c.add(p);
			// Capped at MAX_BN + 1 so the product cannot overflow a long; 40 nodes with 4
			// functions each would reach 2^80.
			bns = Math.min(bns * counts[i], MAX_BN + 1);
		}
		// Only a context-sensitive model is limited here; getBN_FunctionIndex checks an
		// instantaneous one when first called.
		if (context && bns > MAX_BN) {
			throw new Error("context-sensitive model has more than " + MAX_BN + " constituent BNs");
		}

		// Only a model read in whole replaces the old one.
		this.n = size;
		this.names = nodeNames;
		this.ids = nodeIds;
		this.nf = counts;
		this.functions = all;
		this.cij = c;
		this.perturbation = pert;
		this.contextSensitive = context;
		// An instantaneous model reports 0 even when the file gave a value.
		this.switchProb = context ? swi : 0;
		// Drops the BN list built for the previous model's nf.
		this.bnFunctionIndex = null;
		this.leaves = Collections.emptyList();
	}

	// Reads a number in [min, max]; what names the value in the message.
	private static double number(String value, String what, double min, double max) throws Error {
		double d;
		try {
			d = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new Error(what + " is not a number: '" + value + "'");
		}
		// Written this way so that NaN, which parses, also fails.
		if (!(d >= min && d <= max)) {
			throw new Error(what + " must lie in [" + min + ", " + max + "], found " + value);
		}
		return d;
	}

	/**
	 * @return the number of nodes
	 */
	public int getN() {
		return n;
	}

	/**
	 * @return the node names; position i is node i
	 */
	public List<String> getNames() {
		return names;
	}

	/**
	 * @param name
	 *            a node name
	 * @return its index, or -1 if no node has that name
	 */
	public int getNodeID(String name) {
		Integer id = ids.get(name);
		return id == null ? -1 : id;
	}

	/**
	 * @return the number of predictor functions of each node
	 */
	public int[] getNf() {
		return nf;
	}

	/**
	 * @return all functions, node 0's first, each node's in file order
	 */
	public List<Expression> getFunctions() {
		return functions;
	}

	/**
	 * @param name
	 *            a node name
	 * @param j
	 *            which function of the node, from 0
	 * @return function j of that node
	 */
	public Expression getFunction(String name, int j) {
		int id = getNodeID(name);
		if (id < 0 || j < 0 || j >= nf[id]) {
			throw new IllegalArgumentException("no function " + j + " of node " + name);
		}
		int offset = 0;
		// The functions of node id start after those of all earlier nodes.
		for (int i = 0; i < id; i++) {
			offset += nf[i];
		}
		return functions.get(offset + j);
	}

	/**
	 * @return per node, the selection probabilities c(i,j) of its functions
	 */
	public List<double[]> getCij() {
		return cij;
	}

	/**
	 * @return the perturbation rate
	 */
	public double getPerturbation() {
		return perturbation;
	}

	/**
	 * @return true for a context-sensitive model, false for an instantaneously random one
	 */
	public boolean isContextSensitive() {
		return contextSensitive;
	}

	/**
	 * @return the probability of switching BN in a step of a context-sensitive model (0 otherwise)
	 */
	public double getSwitchProb() {
		return switchProb;
	}

	/**
	 * The constituent BNs: every combination of one function per node. BN k takes function
	 * (k / (nf[0] * .. * nf[i-1])) mod nf[i] of node i, so node 0's choice varies fastest.
	 *
	 * @return per BN, for each node the index of its function in getFunctions()
	 */
	public List<int[]> getBN_FunctionIndex() {
		if (bnFunctionIndex == null) {
			long count = 1;
			for (int i = 0; i < n; i++) {
				count *= nf[i];
				// Checked after each factor so count can never overflow.
				if (count > MAX_BN) {
					throw new IllegalStateException("more than " + MAX_BN + " constituent BNs");
				}
			}
			// count is at most MAX_BN, so the cast to int keeps it.
			List<int[]> list = new ArrayList<int[]>((int) count);
			for (int k = 0; k < count; k++) {
				int[] bn = new int[n];
				int rest = k, offset = 0;
				for (int i = 0; i < n; i++) {
					// For example, nf = {2, 3} and k = 3: node 0 gets 3 % 2 = 1, flat index 1;
					// then rest is 1 and node 1 gets 2 + 1 = 3.
					bn[i] = offset + rest % nf[i];
					rest /= nf[i];
					offset += nf[i];
				}
				list.add(bn);
			}
			bnFunctionIndex = list;
		}
		return bnFunctionIndex;
	}

	/**
	 * @return per BN (in the order of getBN_FunctionIndex), the product of the c(i,j) of its
	 *         functions, read from the current c(i,j)
	 */
	public double[] getSwi() {
		List<int[]> bns = getBN_FunctionIndex();
		// flat function index to its node, to look up c(i,j)
		int[] node = new int[functions.size()];
		int[] first = new int[n];
		for (int i = 0, f = 0; i < n; i++) {
			first[i] = f;
			for (int j = 0; j < nf[i]; j++) {
				node[f++] = i;
			}
		}
		double[] swi = new double[bns.size()];
		for (int k = 0; k < swi.length; k++) {
			double p = 1;
			for (int f : bns.get(k)) {
				// f - first[node[f]] is the position j of the function within its node.
				p *= cij.get(node[f])[f - first[node[f]]];
			}
			swi[k] = p;
		}
		return swi;
	}

	/**
	 * Nodes to leave out of toString, for writing the model without nodes found useless. The
	 * functions of the other nodes must not read them.
	 *
	 * @param leaves
	 *            node indices
	 */
	public void setLeaves(List<Integer> leaves) {
		// Copied so that later changes to the caller's list do not alter what is left out.
		this.leaves = leaves == null ? Collections.<Integer>emptyList() : new ArrayList<Integer>(leaves);
	}

	/**
	 * @return the model in the file format, without the nodes given to setLeaves; loading it gives
	 *         the same model
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("type=").append(contextSensitive ? CONTEXT : INSTANTANEOUS).append('\n');
		int kept = 0;
		for (int i = 0; i < n; i++) {
			// n= counts only the nodes that are written.
			kept += leaves.contains(i) ? 0 : 1;
		}
		sb.append("n=").append(kept).append('\n');
		sb.append("perturbation=").append(perturbation).append('\n');
		if (contextSensitive) {
			sb.append("switchprob=").append(switchProb).append('\n');
		}
		sb.append("nodeNames\n");
		for (int i = 0; i < n; i++) {
			if (!leaves.contains(i)) {
				sb.append(names.get(i)).append('\n');
			}
		}
		sb.append("endNodeNames\n");
		// f moves on for skipped nodes as well, so it is always node i's first flat index.
		for (int i = 0, f = 0; i < n; f += nf[i], i++) {
			if (leaves.contains(i)) {
				continue;
			}
			sb.append("node ").append(names.get(i)).append('\n');
			for (int j = 0; j < nf[i]; j++) {
				// Expression.toString writes text that parses back with these node names.
				sb.append('\t').append(functions.get(f + j)).append(" : ").append(cij.get(i)[j]).append('\n');
			}
			sb.append("endNode\n");
		}
		return sb.toString();
	}
}
