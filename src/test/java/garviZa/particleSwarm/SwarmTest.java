/*
 * Checks how Particle rescales a position whose constraint groups sum above one.
 */
package garviZa.particleSwarm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class SwarmTest {

	@Test
	void particleScalesEachGroupAboveOne() {
		Particle p = new Particle(5);
		p.setPosition(new double[] { 0.6, 0.6, 0.3, 0.2, 0.9 });
		// Boundaries {0,2,4,5} form groups [0,2), [2,4) and [4,5). Only 0.6 + 0.6 = 1.2 exceeds 1,
		// so it is scaled to 0.5 and 0.5.
		p.applyMoreConstraints(new int[] { 0, 2, 4, 5 }, 0);
		assertArrayEquals(new double[] { 0.5, 0.5, 0.3, 0.2, 0.9 }, p.getPosition(), 1e-12);
	}
}
