/*
 * Checks operator precedence in Expression.parse, evaluation against a BitSet indexed by the name
 * map, printing back to source, and the variable index list.
 */
package parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.BitSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExpressionTest {

	@Test
	void notBindsTighterThanAndTighterThanOr() throws Error {
		// With ! binding tightest and | loosest, the text parses as a | (b & !c).
		Expression e = Expression.parse("a | b & !c", List.of("a", "b", "c"), Map.of("a", 0, "b", 1, "c", 2));
		BitSet s = new BitSet();
		s.set(0);
		s.set(2);
		// a | (b & !c) holds with a=1, c=1; (a | b) & !c would not
		assertTrue(e.evaluate(s));
		// Now a = 0, b = 1 and c = 0, so b & !c alone makes it true.
		s.clear(0);
		s.set(1);
		s.clear(2);
		assertTrue(e.evaluate(s));
		// Setting c makes both disjuncts false.
		s.set(2);
		assertFalse(e.evaluate(s));
		assertEquals("a | b & !c", e.toString());
		// Variables come back as their indices from the map, 0, 1 and 2.
		assertEquals(List.of(0, 1, 2), e.getVariables());
	}
}
