package PBN;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import parser.Model;

/**
 * Reads a property file: an optional first line refer=name or refer=ID (default ID), then pairs
 * of lines, positive nodes then negative nodes, space-separated, -1 for none. Lines starting with
 * // and blank lines are skipped.
 */
public class ParseProperty {

	/**
	 * @param pbn
	 *            the PBN the nodes belong to; names are resolved by its model.
	 * @param file
	 *            the property file.
	 * @return the properties in file order.
	 * @throws Exception
	 *             if the file cannot be read, holds no property, or names an unknown node (the
	 *             message names the token).
	 */
	public static List<Property> getProperties(PBN_2 pbn, String file) throws Exception {
		List<String> lines = new ArrayList<String>();
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("//")) {
					lines.add(line);
				}
			}
		}
		Model model = null;
		int start = 0;
		// Only the first kept line may set the reference; the key is matched ignoring case.
		if (!lines.isEmpty() && lines.get(0).toLowerCase().startsWith("refer=")) {
			String refer = lines.get(0).substring("refer=".length()).trim();
			if (refer.equalsIgnoreCase("name")) {
				model = pbn.getModel();
				if (model == null) {
					throw new Exception(file + ": refer=name needs a high-level model with node names.");
				}
			} else if (!refer.equalsIgnoreCase("ID")) {
				throw new Exception(file + ": unknown reference '" + refer + "', expected refer=name or refer=ID.");
			}
			start = 1;
		}
		List<Property> properties = new ArrayList<Property>();
		// Lines are read in pairs: positive at i, negative at i + 1.
		for (int i = start; i < lines.size(); i += 2) {
			Property p = new Property();
			// A missing last negative line means none: OptimizeGPUPBN.reArrange writes no line for
			// an empty negative list.
			List<Integer> negative = i + 1 < lines.size() ? nodes(lines.get(i + 1), pbn, model, file)
					: new ArrayList<Integer>();
			p.setExpressions(nodes(lines.get(i), pbn, model, file), negative);
			properties.add(p);
		}
		if (properties.isEmpty()) {
			throw new Exception(file + ": no property found.");
		}
		return properties;
	}

	/**
	 * The node indices of one line, by name when a model is given, else by ID; -1 stands for none.
	 */
	private static List<Integer> nodes(String line, PBN_2 pbn, Model model, String file) throws Exception {
		List<Integer> nodes = new ArrayList<Integer>();
		for (String token : line.split("\\s+")) {
			// "-1" adds nothing, so a line holding only -1 gives an empty list.
			if (token.equals("-1")) {
				continue;
			}
			// Starting at -1 lets an unparsable ID fail the range check below.
			int id = -1;
			if (model != null) {
				// A result outside 0..n-1 is reported as an unknown node below.
				id = model.getNodeID(token);
			} else {
				try {
					id = Integer.parseInt(token);
				} catch (NumberFormatException e) {
					// reported below as an unknown node
				}
			}
			// Checked against the PBN's node count whether the token was a name or an ID.
			if (id < 0 || id >= pbn.getN()) {
				throw new Exception(file + ": unknown node '" + token + "' in property line '" + line + "'.");
			}
			nodes.add(id);
		}
		return nodes;
	}
}
