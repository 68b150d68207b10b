package PBN;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BiFunction;

import parser.Model;

import userInterface.AssaLog;

/**
 * Loads and writes PBN files: low-level text (BitSetPBN), high-level text (parser.Model, loaded
 * as BDDPBN or ContextPBN), MATLAB scripts and graph files. See the README for the formats.
 */
public class BitSetPBNIO {
	/** The keys of a low-level file. */
	private static final String[] KEYS = { "n", "perturbation", "nf", "nv", "F", "varF", "cij", "npNode" };

	private AssaLog assalog;

	/**
	 * @param assalog
	 *            the log handed to parser.Model for its warnings.
	 */
	public BitSetPBNIO(AssaLog assalog) {
		this.assalog = assalog;
	}

	/**
	 * Load a PBN file. A file with a nodeNames line is high-level and is read by parser.Model;
	 * any other file is low-level.
	 * 
	 * @return a BitSetPBN, a BDDPBN or a ContextPBN.
	 * @throws Exception
	 *             if the file cannot be read or is malformed; the message says what is wrong.
	 */
	public PBN_2 loadPBN(String file) throws Exception {
		// All lines are read first, only to tell the two formats apart.
		List<String> lines = Files.readAllLines(Paths.get(file));
		for (String line : lines) {
			// A nodeNames line anywhere in the file makes it high-level.
			if (line.trim().startsWith("nodeNames")) {
				Model m = new Model(assalog);
				m.loadModel(file);
				return m.isContextSensitive() ? new ContextPBN(m) : new BDDPBN(m);
			}
		}
		return loadLowLevel(file, lines);
	}

	/**
	 * Parse a low-level file, checking every count so that a malformed file fails here with a
	 * message rather than later inside a simulation.
	 */
	private BitSetPBN loadLowLevel(String file, List<String> lines) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("//")) {
				continue;
			}
			int eq = line.indexOf('=');
			// A line without '=' gets the key "", which fails the check below.
			String key = eq < 0 ? "" : line.substring(0, eq).trim();
			if (!List.of(KEYS).contains(key)) {
				throw new Exception(file + ": unexpected line '" + line + "' (expected key=value with a key of "
						+ String.join(", ", KEYS) + ").");
			}
			// A repeated key keeps its last value.
			values.put(key, line.substring(eq + 1).trim());
		}

		int n = toInt(file, "n", required(file, values, "n"));
		if (n < 1) {
			throw new Exception(file + ": n must be at least 1, got " + n + ".");
		}
		// An absent perturbation line means 0: no node is ever perturbed.
		double perturbation = values.containsKey("perturbation")
				? toDouble(file, "perturbation", values.get("perturbation")) : 0;

		String[] e = entries(file, values, "nf", n, "one per node");
		int[] nf = new int[n];
		// The total of nf is the count of functions, which sets the entry count of nv, F and varF.
		int total = 0;
		for (int i = 0; i < n; i++) {
			nf[i] = toInt(file, "nf", e[i]);
			if (nf[i] < 1) {
				throw new Exception(file + ": nf of node " + i + " must be at least 1, got " + nf[i] + ".");
			}
			total += nf[i];
		}

		e = entries(file, values, "nv", total, "one per function");
		List<Integer> nv = new ArrayList<Integer>();
		for (String s : e) {
			int v = toInt(file, "nv", s);
			// At most 30 inputs keeps 1 << v a positive int; 1 << 31 would be negative.
			if (v < 0 || v > 30) {
				throw new Exception(file + ": bad number of inputs '" + s + "' in nv= line.");
			}
			nv.add(v);
		}

		e = entries(file, values, "F", total, "one per function");
		List<boolean[]> F = new ArrayList<boolean[]>();
		for (int f = 0; f < total; f++) {
			// Entry k is character k: nv = 2 needs 4 digits, such as 0110.
			if (e[f].length() != 1 << nv.get(f) || !e[f].matches("[01]+")) {
				throw new Exception(file + ": truth table '" + e[f] + "' of function " + f + " in F= line must be "
						+ (1 << nv.get(f)) + " digits 0/1.");
			}
			boolean[] table = new boolean[e[f].length()];
			for (int k = 0; k < table.length; k++) {
				table[k] = e[f].charAt(k) == '1';
			}
			F.add(table);
		}

		e = entries(file, values, "varF", total, "one per function");
		List<int[]> varF = new ArrayList<int[]>();
		for (int f = 0; f < total; f++) {
			// "-" marks a function with no inputs, since an empty entry cannot stand among
			// space-separated ones.
			String[] in = e[f].equals("-") ? new String[0] : e[f].split(",");
			if (in.length != nv.get(f)) {
				throw new Exception(file + ": varF entry '" + e[f] + "' of function " + f + " has " + in.length
						+ " inputs, nv says " + nv.get(f) + ".");
			}
			int[] inputs = new int[in.length];
			for (int t = 0; t < in.length; t++) {
				inputs[t] = toNode(file, "varF", in[t], n);
			}
			varF.add(inputs);
		}

		e = entries(file, values, "cij", n, "one per node");
		List<double[]> cij = new ArrayList<double[]>();
		for (int i = 0; i < n; i++) {
			// Probabilities within a node are comma-separated, as in 0.3,0.7 for nf = 2; the draw
			// in value gives any remainder above their sum to the last function.
			String[] c = e[i].split(",");
			if (c.length != nf[i]) {
				throw new Exception(file + ": cij entry '" + e[i] + "' of node " + i + " has " + c.length
						+ " probabilities, nf says " + nf[i] + ".");
			}
			double[] p = new double[c.length];
			for (int j = 0; j < c.length; j++) {
				p[j] = toDouble(file, "cij", c[j]);
			}
			cij.add(p);
		}

		List<Integer> npNode = new ArrayList<Integer>();
		String np = values.getOrDefault("npNode", "");
		if (!np.isEmpty()) {
			for (String s : np.split("\\s+")) {
				npNode.add(toNode(file, "npNode", s, n));
			}
		}
		// The npNode list may come in any order; the constructor sorts and closes it.
		return new BitSetPBN(n, nf, nv, F, varF, cij, perturbation, npNode);
	}

	private static String required(String file, Map<String, String> values, String key) throws Exception {
		if (!values.containsKey(key)) {
			throw new Exception(file + ": missing " + key + "= line.");
		}
		return values.get(key);
	}

	/**
	 * The space-separated entries of a line, which must number count.
	 */
	private static String[] entries(String file, Map<String, String> values, String key, int count, String what)
			throws Exception {
		String v = required(file, values, key);
		// An empty value gives zero entries, not one empty entry as split would.
		String[] e = v.isEmpty() ? new String[0] : v.split("\\s+");
		if (e.length != count) {
			throw new Exception(file + ": " + key + "= line has " + e.length + " entries, expected " + count + " ("
					+ what + ").");
		}
		return e;
	}

	private static int toInt(String file, String key, String s) throws Exception {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException ex) {
			throw new Exception(file + ": bad number '" + s + "' in " + key + "= line.");
		}
	}

	private static double toDouble(String file, String key, String s) throws Exception {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException ex) {
			throw new Exception(file + ": bad number '" + s + "' in " + key + "= line.");
		}
	}

	private static int toNode(String file, String key, String s, int n) throws Exception {
		int v = toInt(file, key, s);
		if (v < 0 || v >= n) {
			throw new Exception(file + ": node " + v + " in " + key + "= line is not in 0.." + (n - 1) + ".");
		}
		return v;
	}

	/**
	 * Write a PBN: the model's high-level text when it has one, else low-level text built from the
	 * current lists, so that in-place edits (OptimizeGPUPBN) are what is written.
	 */
	public void exportPBN(PBN_2 pbn, String file) throws IOException {
		try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
			// A model's text is written as is; returning inside the try still closes the file.
			if (pbn.getModel() != null) {
				pw.print(pbn.getModel().toString());
				return;
			}
			int n = pbn.getN();
			int total = pbn.buildCumNf()[n];
			pw.println("n=" + n);
			pw.println("perturbation=" + pbn.getPerturbation());
			StringBuilder sb = new StringBuilder("nf=");
			for (int i = 0; i < n; i++) {
				sb.append(i > 0 ? " " : "").append(pbn.getNf()[i]);
			}
			pw.println(sb);
			sb = new StringBuilder("nv=");
			for (int f = 0; f < total; f++) {
				sb.append(f > 0 ? " " : "").append(pbn.getNv().get(f));
			}
			pw.println(sb);
			sb = new StringBuilder("F=");
			for (int f = 0; f < total; f++) {
				sb.append(f > 0 ? " " : "");
				for (boolean b : pbn.getF().get(f)) {
					sb.append(b ? '1' : '0');
				}
			}
			pw.println(sb);
			sb = new StringBuilder("varF=");
			for (int f = 0; f < total; f++) {
				int[] in = pbn.getVarFInt().get(f);
				// "-" for no inputs, the form loadLowLevel reads back.
				sb.append(f > 0 ? " " : "").append(in.length == 0 ? "-" : "");
				for (int t = 0; t < in.length; t++) {
					sb.append(t > 0 ? "," : "").append(in[t]);
				}
			}
			pw.println(sb);
			sb = new StringBuilder("cij=");
			for (int i = 0; i < n; i++) {
				double[] c = pbn.getCij().get(i);
				sb.append(i > 0 ? " " : "");
				for (int j = 0; j < c.length; j++) {
					sb.append(j > 0 ? "," : "").append(c[j]);
				}
			}
			pw.println(sb);
			// The last entry of npNode only closes the list.
			List<Integer> np = pbn.npNode();
			// A list holding only the closing entry means none, so the line is left out and
			// reloads as empty.
			if (np.size() > 1) {
				sb = new StringBuilder("npNode=");
				for (int k = 0; k < np.size() - 1; k++) {
					sb.append(k > 0 ? " " : "").append(np.get(k));
				}
				pw.println(sb);
			}
		}
	}

	/**
	 * Write a MATLAB script setting n, nf, nv, F, varF, cij and p. F holds one truth table a
	 * column, varF one function's inputs a column (1-based) and cij one node a column; the
	 * matrices are padded with -1, as the MATLAB PBN tools expect.
	 */
	public void exportPBNtoMatlab(BitSetPBN pbn, String file) throws IOException {
		int n = pbn.getN();
		int total = pbn.buildCumNf()[n];
		int maxNv = 0, maxNf = 0;
		for (int f = 0; f < total; f++) {
			maxNv = Math.max(maxNv, pbn.getNv().get(f));
		}
		for (int i = 0; i < n; i++) {
			maxNf = Math.max(maxNf, pbn.getNf()[i]);
		}
		try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
			pw.println("% PBN: matrices padded with -1, node indices 1-based.");
			pw.println("n=" + n + ";");
			matrix(pw, "nf", 1, n, (r, c) -> "" + pbn.getNf()[c]);
			matrix(pw, "nv", 1, total, (r, c) -> "" + pbn.getNv().get(c));
			// Rows are 2^maxNv, enough for the longest table; shorter tables are padded with -1.
			matrix(pw, "F", 1 << maxNv, total, (r, c) -> {
				boolean[] t = pbn.getF().get(c);
				return r < t.length ? (t[r] ? "1" : "0") : "-1";
			});
			matrix(pw, "varF", maxNv, total, (r, c) -> {
				int[] in = pbn.getVarFInt().get(c);
				// MATLAB indices start at 1, so node 0 is written as 1.
				return r < in.length ? "" + (in[r] + 1) : "-1";
			});
			matrix(pw, "cij", maxNf, n, (r, c) -> {
				double[] p = pbn.getCij().get(c);
				return r < p.length ? "" + p[r] : "-1";
			});
			pw.println("p=" + pbn.getPerturbation() + ";");
		}
	}

	/**
	 * Write name=[..]; with rows separated by semicolons.
	 */
	private static void matrix(PrintWriter pw, String name, int rows, int cols,
			BiFunction<Integer, Integer, String> entry) {
		StringBuilder sb = new StringBuilder(name + "=[");
		for (int r = 0; r < rows; r++) {
			// Rows are separated by ";" and a line break, columns by a space.
			sb.append(r > 0 ? ";\n" : "");
			for (int c = 0; c < cols; c++) {
				sb.append(c > 0 ? " " : "").append(entry.apply(r, c));
			}
		}
		pw.println(sb.append("];"));
	}

	/**
	 * Write the wiring of the PBN as a graph file (V, E, then one pair a line): one edge u v for
	 * each distinct input u of any function of node v.
	 */
	public void exportPBNtoGraph(BitSetPBN pbn, String file) throws IOException {
		int n = pbn.getN();
		int[] cumNf = pbn.buildCumNf();
		StringBuilder edges = new StringBuilder();
		int count = 0;
		for (int v = 0; v < n; v++) {
			// The TreeSet removes an input shared by several functions of v and lists parents in
			// ascending order.
			TreeSet<Integer> parents = new TreeSet<Integer>();
			for (int f = cumNf[v]; f < cumNf[v + 1]; f++) {
				for (int u : pbn.getVarFInt().get(f)) {
					parents.add(u);
				}
			}
			for (int u : parents) {
				edges.append(u).append(' ').append(v).append('\n');
				count++;
			}
		}
		// V and E come first, so the edges are buffered until they are counted.
		try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
			pw.println(n);
			pw.println(count);
			pw.print(edges);
		}
	}

	/**
	 * Write a high-level model with its nodes renumbered: the node placed at i is the original
	 * node order[i]. Functions refer to nodes by name, so reordering the nodeNames list and the
	 * node blocks of the model's text is enough.
	 * 
	 * @param order
	 *            a permutation of the node indices.
	 */
	public void exportHighlevelModel(Model model, String file, int[] order) throws IOException {
		List<String> header = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		Map<String, List<String>> blocks = new HashMap<String, List<String>>();
		// 0: header, 1: node names, 2: between blocks, 3: inside a block
		int part = 0;
		List<String> block = null;
		for (String line : model.toString().split("\n")) {
			String t = line.trim();
			if (part == 0) {
				if (t.equals("nodeNames")) {
					part = 1;
				} else {
					header.add(line);
				}
			} else if (part == 1) {
				if (t.equals("endNodeNames")) {
					part = 2;
				} else if (!t.isEmpty() && !t.startsWith("//")) {
					names.add(t);
				}
			} else if (part == 2) {
				if (t.startsWith("node ")) {
					block = new ArrayList<String>();
					block.add(line);
					// Each block is filed under the name after "node ", to be matched with
					// nodeNames below.
					blocks.put(t.substring(5).trim(), block);
					part = 3;
				}
			} else {
				// Outside a block, lines other than node headers are not written back.
				block.add(line);
				if (t.equals("endNode")) {
					part = 2;
				}
			}
		}
		// The count is known only after the text is parsed.
		if (order.length != names.size()) {
			throw new IllegalArgumentException(
					"The order has " + order.length + " entries but the model has " + names.size() + " nodes.");
		}
		try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
			for (String line : header) {
				pw.println(line);
			}
			pw.println("nodeNames");
			// order[i] is an original index: {2, 0, 1} writes original node 2 first.
			for (int i : order) {
				pw.println(names.get(i));
			}
			pw.println("endNodeNames");
			for (int i : order) {
				for (String line : blocks.get(names.get(i))) {
					pw.println(line);
				}
			}
		}
	}
}
