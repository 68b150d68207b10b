package view.GUI.controller;

import PBN.BitSetPBN;

import SCC.TarjanBSCC;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Dialog finding the attractors of the PBN without perturbation: the bottom strongly connected
 * components of its synchronous state graph, as SCC.TarjanBSCC finds them in a graph file.
 */
public class AttractorDetectionController extends TaskDialogController {
	/** The state graph has 2^n vertices; larger models are refused. */
	static final int MAX_N = 20;

	@Override
	protected Job prepare() {
		return () -> {
			int n = pbn.getN();
			// Refused before any temporary file is made. With n = 20 the arrays ones and free each
			// hold 2^20 ints.
			if (n > MAX_N) {
				throw new IllegalArgumentException("attractor detection enumerates all states; at most "
						+ MAX_N + " nodes, the model has " + n + ".");
			}
			File graph = File.createTempFile("state-graph", ".gra");
			File bscc = File.createTempFile("bscc", ".txt");
			try {
				writeStateGraph((BitSetPBN) pbn, graph);
				TarjanBSCC.main(graph.getPath(), bscc.getPath());
				List<String> lines = Files.readAllLines(bscc.toPath());
				// the first line is TarjanBSCC's header, then one bottom SCC a line
				List<int[]> attractors = new ArrayList<>();
				// subList(1, size) drops the header line; a file with no lines at all makes
				// subList(1, 0) throw.
				for (String line : lines.subList(1, lines.size())) {
					if (!line.isBlank()) {
						attractors.add(Arrays.stream(line.trim().split("\\s+")).mapToInt(Integer::parseInt).sorted().toArray());
					}
				}
				assalog.println("Attractor detection: " + attractors.size() + " attractor(s), states node 0 first");
				for (int a = 0; a < attractors.size(); a++) {
					assalog.println("Attractor " + (a + 1) + " (" + attractors.get(a).length + " state(s)):");
					for (int x : attractors.get(a)) {
						StringBuilder digits = new StringBuilder("\t");
						for (int i = 0; i < n; i++) {
							// Bit i is printed at position i, so node 0 comes first: state 6 with
							// n = 3 prints 011.
							digits.append((x >> i) & 1);
						}
						assalog.println(digits.toString());
					}
				}
			} finally {
				// Runs even when TarjanBSCC or the parsing throws, so no temporary file is left
				// behind.
				graph.delete();
				bscc.delete();
			}
		};
	}

	/**
	 * Writes the state graph: state x (bit i = node i) has an edge to every y that
	 * one synchronous step can give under some choice of functions, i.e. each node takes any
	 * output of its functions of positive probability. A context-sensitive PBN's BNs are the
	 * combinations of these same functions.
	 */
	static void writeStateGraph(BitSetPBN pbn, File file) throws IOException {
		int n = pbn.getN();
		int[] cum = pbn.buildCumNf();
		// per state: the nodes fixed to 1 and the nodes free to take either value
		int[] ones = new int[1 << n];
		int[] free = new int[1 << n];
		long edges = 0;
		for (int x = 0; x < 1 << n; x++) {
			BitSet state = BitSet.valueOf(new long[] { x });
			for (int i = 0; i < n; i++) {
				boolean can0 = false, can1 = false;
				for (int k = cum[i]; k < cum[i + 1]; k++) {
					// A function of probability 0 is never chosen, so its output adds no
					// successor.
					if (pbn.getCij().get(i)[k - cum[i]] > 0) {
						if (pbn.getF().get(k)[pbn.entry(k, state)]) {
							can1 = true;
						} else {
							can0 = true;
						}
					}
				}
				// A node with no function of positive probability sets neither flag and always
				// goes to 0.
				if (can0 && can1) {
					free[x] |= 1 << i;
				} else if (can1) {
					ones[x] |= 1 << i;
				}
			}
			// Each state has 2^(free nodes) successors; a long is used because 2^20 states times
			// up to 2^20 successors overflows an int.
			edges += 1L << Integer.bitCount(free[x]);
		}
		try (PrintWriter w = new PrintWriter(new BufferedWriter(new FileWriter(file)))) {
			// The header gives the vertex count and then the edge count, which must equal the
			// number of lines written below.
			w.println((1 << n) + " " + edges);
			for (int x = 0; x < 1 << n; x++) {
				// every subset s of the free nodes, from all of them down to none
				for (int s = free[x];; s = (s - 1) & free[x]) {
					w.println(x + " " + (ones[x] | s));
					// The break comes after the write, so the empty subset is written; with free =
					// 0 there is exactly one edge.
					if (s == 0) {
						break;
					}
				}
			}
		}
	}
}
