package garviZa.differentialEvolution;

import static garviZa.FitnessFunctionsTest.QUIET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import garviZa.PBNFitnessFunction;
import garviZa.differentialEvolution.DifferentialEvolutionEstimate.Population;
import garviZa.particleSwarm.Particle;

class DifferentialEvolutionEstimateTest {

	/** Every trial stays in [0,1] with group {0,1} summing to at most 1; the bound optimum is found. */
	@Test
	void populationKeepsBoundsAndConverges() {
		// 1.3 lies outside [0,1], so the best reachable third entry is 1.
		double[] target = { 0.2, 0.5, 1.3 };
		PBNFitnessFunction f = new PBNFitnessFunction(QUIET) {
			@Override
			public double evaluate(double[] x) {
				// The 1e-12 slack allows for floating-point rounding in the sum.
				assertTrue(x[0] + x[1] <= 1 + 1e-12);
				double s = 0;
				for (int d = 0; d < 3; d++) {
					assertTrue(x[d] >= 0 && x[d] <= 1);
					s += (x[d] - target[d]) * (x[d] - target[d]);
				}
				return s;
			}

			@Override
			public List<Double>[] getLastFittedData() {
				// No simulation runs here, so there is no fitted data.
				return new List[0];
			}
		};
		f.setMaximize(false);
		// 15 members stall short of the optimum in about one run in seventy; 30 did not in 5000
		Population population = new Population(30, new Particle(3), f);
		// Boundaries 0, 2 and 3 make entries 0 and 1 one group and entry 2 another.
		population.setCumPositionIndex(new int[] { 0, 2, 3 });
		population.init();
		for (int g = 0; g < 60; g++)
			population.evolve();
		// the bound optimum (0.2, 0.5, 1) has fitness 0.3^2
		assertEquals(0.09, population.getBestFitness(), 0.005);
		// A population of three members is rejected.
		assertThrows(IllegalArgumentException.class, () -> new Population(3, new Particle(3), f));
	}
}
