/*
 * Checks that ParseProperty reads a property file against a loaded network into a list of Property
 * objects, each with positive and negative node indices that holds() tests against a state BitSet.
 * Nodes are given by name under refer=name and by index under refer=ID, and the same file is
 * rewritten for each case. A token that names no node, or is out of range, must raise an error
 * whose message quotes that token.
 */
package PBN;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import userInterface.AssaConsoleLog;

class ParsePropertyTest {
	@TempDir
	Path dir;

	@Test
	void readsNamesIdsAndNone() throws Exception {
		PBN_2 pbn = new BitSetPBNIO(new AssaConsoleLog()).loadPBN("model/highLevel.pbn");
		Path f = dir.resolve("p.txt");
		// Each property takes two lines, positive nodes then negative nodes, with -1 for an empty
		// list. The comment line and the blank line between the two blocks produce no property, so
		// the file yields exactly two.
		Files.writeString(f, "// comment\nrefer=name\nv1 v2\n-1\n\n-1\nv3\n");
		List<Property> ps = ParseProperty.getProperties(pbn, f.toString());
		assertEquals(2, ps.size());
		assertEquals(List.of(0, 1), ps.get(0).getPositiveIndex());
		assertEquals(List.of(), ps.get(0).getNegativeIndex());
		assertEquals(List.of(), ps.get(1).getPositiveIndex());
		assertEquals(List.of(2), ps.get(1).getNegativeIndex());
		// Bits 0 and 1 are set, so property 0 (v1 and v2 on) holds and property 1 (v3 off) holds;
		// setting bit 2 then breaks only property 1.
		BitSet s = BitSet.valueOf(new long[] { 0b0011 });
		assertTrue(ps.get(0).holds(s) && ps.get(1).holds(s));
		s.set(2);
		assertFalse(ps.get(1).holds(s));

		// Under refer=ID the second line, "0 1", is the negative list of the first property.
		Files.writeString(f, "refer=ID\n3\n0 1\n");
		assertEquals(List.of(0, 1), ParseProperty.getProperties(pbn, f.toString()).get(0).getNegativeIndex());

		// The three cases are a name the model lacks, index 7 under the default ID mode, and a
		// name given without refer=name, which is then read as an index.
		for (String[] bad : new String[][] { { "refer=name\nv1 v9\n-1\n", "'v9'" }, { "7\n-1\n", "'7'" },
				{ "v1\n-1\n", "'v1'" } }) {
			Files.writeString(f, bad[0]);
			Exception e = assertThrows(Exception.class, () -> ParseProperty.getProperties(pbn, f.toString()));
			assertTrue(e.getMessage().contains(bad[1]), e.getMessage());
		}
	}
}
