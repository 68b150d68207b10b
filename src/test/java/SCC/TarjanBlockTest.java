/*
 * Runs TarjanBlock.main with standard output redirected into a buffer and parses the printed SCC
 * lines. It checks that together they list the 97 vertices of the shipped graph exactly once each.
 */
package SCC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class TarjanBlockTest {

	@Test
	void mainListsTheSCCsOfTheShippedGraph() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The PrintStream flushes automatically, so the buffer holds everything main printed once
		// it returns.
		System.setOut(new PrintStream(buf, true));
		try {
			TarjanBlock.main(new String[0]);
		} finally {
			// Restoring in finally keeps a failing main from leaving System.out pointed at the
			// buffer for later tests.
			System.setOut(out);
		}
		String text = buf.toString();
		assertTrue(text.startsWith("SCC ID"));
		// the SCC lines together hold each of the 97 vertices once
		TreeSet<Integer> seen = new TreeSet<Integer>();
		int count = 0;
		for (String line : text.split("\n")) {
			// The header line also starts with "SCC ", so it is excluded by its "SCC ID" prefix.
			if (line.startsWith("SCC ") && !line.startsWith("SCC ID")) {
				// A vertex list sits between the colon and the first dash on its line.
				String nodes = line.substring(line.indexOf(':') + 1, line.indexOf('-')).trim();
				Arrays.stream(nodes.split(" ")).forEach(v -> seen.add(Integer.parseInt(v)));
				count += nodes.split(" ").length;
			}
		}
		assertEquals(97, count);
		// 97 listed entries and 97 distinct vertices together mean no vertex appears in two SCCs
		// or twice in one.
		assertEquals(97, seen.size());
	}
}
