/*
 * Runs both estimators end to end on the shared fixture, the way the identifiability dialog runs
 * them, and checks that the known selection probability is fitted back. The CSV rows cover all
 * four combinations of differential evolution versus particle swarm and serial versus parallel,
 * with start policy 0 or 1.
 */
package garviZa.particleSwarm.estiPBN;

import static garviZa.FitnessFunctionsTest.PI;
import static garviZa.FitnessFunctionsTest.QUIET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import garviZa.Estimate;
import garviZa.FitnessFunctionsTest;
import garviZa.differentialEvolution.DifferentialEvolutionEstimate;

class ParticleSwarmEstimateTest {
	@TempDir
	Path dir;

	/** Run as the identifiability dialog runs them: the known c(0,0) is fitted back. */
	@ParameterizedTest
	@CsvSource({ "false,false,0", "false,true,1", "true,false,1", "true,true,0" })
	void fitsKnownSelectionProbability(boolean de, boolean parallel, int startPolicy) throws Exception {
		// f[0] is the model, f[1] the parameter index file and f[2] the measurements. The network
		// is loaded twice, so there are two measurement blocks.
		String[] f = FitnessFunctionsTest.fixture(dir);
		Estimate est = de ? new DifferentialEvolutionEstimate(QUIET, 0, 0) : new ParticleSwarmEstimate(QUIET, 0, 0);
		double fit = est.run(FitnessFunctionsTest.loadTwice(f[0]), f[1], f[2], 0.02, 0.95, 3, 2, parallel, 0, 10, 15,
				startPolicy, true);
		// A fit below 0.002 means the estimate has reached the known value closely.
		assertTrue(fit < 0.002, "fit " + fit);
		List<Double>[] measured = est.getMeasurementData(), fitted = est.getBestFittedData();
		assertEquals(2, fitted.length);
		for (int i = 0; i < 2; i++) {
			// The fixture writes PI as the first measured value of each block, so it must come
			// back exactly.
			assertEquals(PI, measured[i].get(0), 1e-12);
			assertEquals(2, fitted[i].size());
			// Each of the two fitted steady-state values must lie within 0.045 of its measurement,
			// for both networks.
			for (int j = 0; j < 2; j++)
				assertEquals(measured[i].get(j), fitted[i].get(j), 0.045);
		}
	}
}
