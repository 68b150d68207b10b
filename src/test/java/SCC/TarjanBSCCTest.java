/*
 * Builds a six-vertex digraph from an edge-list file and checks that TarjanBSCC, after checkBSCC,
 * reports exactly the two bottom SCCs with their vertices.
 */
package SCC;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TarjanBSCCTest {

	@Test
	void findsBothBottomSCCs(@TempDir Path dir) throws Exception {
		// {0,1} leads to the bottom SCCs {2,3} and {4,5}
		Path file = dir.resolve("g.gra");
		// The header "6 8" gives the vertex count and then the edge count; each later line is one
		// directed edge.
		Files.writeString(file, "6 8\n0 1\n1 0\n1 2\n2 3\n3 2\n1 4\n4 5\n5 4\n");
		TarjanBSCC scc = new TarjanBSCC(new Digraph(new In(file.toString())));
		scc.checkBSCC();
		assertEquals(2, scc.getNumBSCC());
		// Each SCC and then the list are sorted by first vertex, so the order Tarjan emits them in
		// does not matter.
		assertEquals(List.of(List.of(2, 3), List.of(4, 5)),
				scc.bscc.stream().map(b -> b.stream().sorted().toList()).sorted((a, b) -> a.get(0) - b.get(0)).toList());
	}
}
