package garviZa.particleSwarm;

import static garviZa.FitnessFunctionsTest.QUIET;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import garviZa.particleSwarm.contexSensitive.ParticleSwarmEstimateContext;

class SwarmTest {

	@Test
	void particleScalesEachGroupAboveOne() {
		Particle p = new Particle(5);
		p.setPosition(new double[] { 0.6, 0.6, 0.3, 0.2, 0.9 });
		p.applyMoreConstraints(new int[] { 0, 2, 4, 5 }, 0);
		assertArrayEquals(new double[] { 0.5, 0.5, 0.3, 0.2, 0.9 }, p.getPosition(), 1e-12);
	}

	/** The settings of the context-sensitive main, on its shipped example. */
	@Test
	void contextMainFinishes() throws Exception {
		ParticleSwarmEstimateContext est = new ParticleSwarmEstimateContext(QUIET);
		String model = "examples/example-context-sensitive-highlevel.pbn";
		double fit = est.run(new String[] { model, model }, "parameters.txt", "examples/properties.txt", 0.01, 0.95, 0, 0,
				false, 0, 5, 3, 0, true);
		assertTrue(fit >= 0 && fit < 1);
		assertEquals(est.getMeasurementData()[1].size(), est.getBestFittedData()[1].size());
	}
}
