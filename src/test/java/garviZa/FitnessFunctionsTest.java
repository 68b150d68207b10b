package garviZa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import PBN.BitSetPBNIO;
import PBN.ContextPBN;
import PBN.PBN_2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import garviZa.particleSwarm.contexSensitive.ContextPBNFitnessFunction;

import userInterface.AssaLog;

/** Fixture of the estimation tests, and both fitness functions under every simulation method. */
public class FitnessFunctionsTest {
	/** c(0,0) behind the measurements, and the perturbation of the model. */
	static final double P = 0.3, Q = 0.001;
	/** Exact P(x0 = 1): node 0 flips with Q; with no flip at all it takes 1 with probability P. */
	public static final double PI = (Q + (1 - Q) * (1 - Q) * P) / (1 + Q * Q);
	/**
	 * Discards all output, so the tests print nothing.
	 */
	public static final AssaLog QUIET = new AssaLog() {
		public void print(String s) {
		}
	};

	/**
	 * Node 0 picks constant 1 (c = 0.5 in the file) or constant 0; node 1 copies node 0. Two
	 * copies are measured: x0 = 1 gives PI, x0 = 0 gives 1 - PI.
	 * @return model, parameter and measurement file
	 */
	public static String[] fixture(Path dir) throws Exception {
		// One block per network, holding the two measured values PI and 1 - PI in that order.
		String block = "0\n-1\n" + PI + "\n1\n-1\n0\n" + (1 - PI) + "\n1\n";
		Path[] f = { dir.resolve("m.pbn"), dir.resolve("par.txt"), dir.resolve("meas.txt") };
		// With nf=2 1, node 0 has two functions of c = 0.5 each and node 1 has one.
		Files.writeString(f[0], "n=2\nperturbation=" + Q + "\nnf=2 1\nnv=0 0 1\nF=1 0 01\nvarF=- - 0\ncij=0.5,0.5 1\n");
		// Lists index 0 as the only parameter, so a position has exactly one entry.
		Files.writeString(f[1], "0\n");
		Files.writeString(f[2], "pbnindex=0\n" + block + "pbnindex=1\n" + block);
		return new String[] { f[0].toString(), f[1].toString(), f[2].toString() };
	}

	/** @return two loaded copies of the file, as the dialogs pass them */
	public static <T extends PBN_2> List<T> loadTwice(String file) throws Exception {
		List<T> pbns = new ArrayList<>();
		// Two separate loads, one for each pbnindex in the measurement file. The unchecked cast
		// leaves it to the caller's T to match the file, e.g. ContextPBN for a context-sensitive
		// model.
		for (int i = 0; i < 2; i++)
			pbns.add((T) new BitSetPBNIO(QUIET).loadPBN(file));
		return pbns;
	}

	@TempDir
	Path dir;

	@ParameterizedTest
	@ValueSource(ints = { 0, 1, 2, 3 })
	void evaluatePositionWithEachMethod(int method) throws Exception {
		String[] f = fixture(dir);
		PBNFitnessFunction fitness = new PBNFitnessFunction(QUIET);
		fitness.setPBNs(loadTwice(f[0]));
		fitness.setParameterIndices(f[1]);
		fitness.setProperties(f[2]);
		// Precision 0.02 and confidence 0.95, with the method under test.
		fitness.setSimulationMethod(0.02, 0.95, method, 2);
		fitness.setMaximize(false);
		// At the true P the fit score must be near zero.
		assertTrue(fitness.evaluate(new double[] { P }) < 0.002);
		// The tolerance of 0.04 allows for simulation error of twice the precision.
		assertEquals(PI, fitness.getLastFittedData()[1].get(0), 0.04);

		ContextPBNFitnessFunction context = new ContextPBNFitnessFunction(QUIET);
		List<ContextPBN> cpbns = loadTwice("examples/example-context-sensitive-highlevel.pbn");
		context.setPBNs(cpbns);
		// The context estimator never opens the parameter file, so any name will do.
		context.setParameterIndices("never opened");
		context.setProperties("examples/properties.txt");
		context.setSimulationMethod(0.01, 0.95, method, 2);
		context.setMaximize(false);
		// Its fitted values are checked against the exact steady states below.
		context.evaluate(context.getLastPosition());
		// exact steady states of the example's properties under its own selection probabilities
		double[][] exact = { { 0.415, 0.3155 }, { 0.3553, 0.2286 } };
		for (int i = 0; i < 2; i++)
			assertArrayEquals(exact[i], context.getLastFittedData()[i].stream().mapToDouble(d -> d).toArray(), 0.05);
	}

	@Test
	void measurementFileEndsWithABlankLineOrInsideABlock() throws Exception {
		String[] f = fixture(dir);
		Path meas = Path.of(f[2]), cmeas = dir.resolve("c.txt");
		// A trailing blank line must not add an empty block or break the last one.
		Files.writeString(meas, Files.readString(meas) + "\n");
		Files.writeString(cmeas, Files.readString(Path.of("examples/properties.txt")) + "\n");
		PBNFitnessFunction fitness = new PBNFitnessFunction(QUIET);
		fitness.setPBNs(loadTwice(f[0]));
		fitness.setProperties(f[2]);
		// Entry 1 holds the second network's values, in block order.
		assertEquals(List.of(PI, 1 - PI), fitness.getMeasurementData()[1]);
		ContextPBNFitnessFunction context = new ContextPBNFitnessFunction(QUIET);
		context.setPBNs(loadTwice("examples/example-context-sensitive-highlevel.pbn"));
		context.setProperties(cmeas.toString());
		assertEquals(List.of(0.3, 0.25), context.getMeasurementData()[1]);

		// A file cut off inside its first block must be rejected as incomplete by both readers.
		Files.writeString(meas, "0\n-1\n");
		assertTrue(assertThrows(Exception.class, () -> fitness.setProperties(f[2])).getMessage().contains("incomplete"));
		assertTrue(assertThrows(Exception.class, () -> context.setProperties(f[2])).getMessage().contains("incomplete"));
	}

	/** The parameter node has three functions in the second network: evaluation fails there. */
	@Test
	void failedEvaluationGetsTheWorstFitness() throws Exception {
		String[] f = fixture(dir);
		Path other = dir.resolve("other.pbn");
		// With nf=3 the parameter node has three functions, so evaluation fails on this network.
		Files.writeString(other, "n=2\nperturbation=" + Q + "\nnf=3 1\nnv=0 0 0 1\nF=1 0 1 01\nvarF=- - - 0\ncij=0.4,0.3,0.3 1\n");
		PBNFitnessFunction fitness = new PBNFitnessFunction(QUIET);
		fitness.setPBNs(List.of(new BitSetPBNIO(QUIET).loadPBN(f[0]), new BitSetPBNIO(QUIET).loadPBN(other.toString())));
		fitness.setParameterIndices(f[1]);
		fitness.setProperties(f[2]);
		fitness.setSimulationMethod(0.02, 0.95, 0, 2);
		fitness.setMaximize(false);
		// A failed evaluation scores Double.MAX_VALUE, the worst value when minimizing.
		assertEquals(Double.MAX_VALUE, fitness.evaluate(new double[] { P }));

		// the second context-sensitive network has two BNs, not four
		String example = "examples/example-context-sensitive-highlevel.pbn";
		Path two = dir.resolve("two.pbn");
		// Merging the two functions into "x2 : 1" halves the number of BNs.
		Files.writeString(two, Files.readString(Path.of(example)).replace("x2 & x3 : 0.6\n\tx2 : 0.4", "x2 : 1"));
		ContextPBNFitnessFunction context = new ContextPBNFitnessFunction(QUIET);
		context.setPBNs(List.of((ContextPBN) new BitSetPBNIO(QUIET).loadPBN(example),
				(ContextPBN) new BitSetPBNIO(QUIET).loadPBN(two.toString())));
		context.setParameterIndices("never opened");
		context.setProperties("examples/properties.txt");
		context.setSimulationMethod(0.01, 0.95, 0, 2);
		context.setMaximize(false);
		assertEquals(Double.MAX_VALUE, context.evaluate(context.getLastPosition()));
	}
}
