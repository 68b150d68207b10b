package garviZa.particleSwarm.estiPBN;

import PBN.BitSetPBN;
import PBN.PBN_2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import garviZa.Estimate;
import garviZa.PBNFitnessFunction;
import garviZa.particleSwarm.Particle;
import garviZa.particleSwarm.Swarm;

import userInterface.AssaLog;

/**
 * Particle swarm estimation of the selection probabilities c(i,j) of the nodes named in the
 * parameter file, fitting the steady-state probabilities of the measured properties.
 */
public class ParticleSwarmEstimate extends Estimate {
	/** Printed when the run starts; subclasses with another search name theirs. */
	protected String methodName = "Particle Swarm";

	/**
	 * @param assalog log for progress and results
	 * @param type kind of estimation, handed to the fitness function
	 * @param PE_measurement 0 fits the first measured value of a property, 1 their mean
	 */
	public ParticleSwarmEstimate(AssaLog assalog, int type, int PE_measurement) {
		super(assalog, type, PE_measurement);
	}

	/**
	 * The search over the positions; differential evolution overrides it.
	 * @return a swarm of numberParticles particles like sample
	 */
	protected Swarm newSwarm(int numberParticles, Particle sample, PBNFitnessFunction fitnessFunction, boolean adaptive) {
		return new Swarm(numberParticles, sample, fitnessFunction, fitnessFunction::getLastFittedData, adaptive);
	}

	/**
	 * Runs the search on already loaded PBNs, prints measured against fitted values.
	 * @param m cores for parallel evaluation and method 2 (0: all processors)
	 * @param startPolicy 1 starts one particle at the PBNs' current c(i,j)
	 * @return the best fit's unweighted squared errors summed, divided by the number of PBNs and by
	 *         the first PBN's property count (as the context-sensitive estimate returns it)
	 */
	@Override
	public double run(List<PBN_2> pbns, String parameterFile, String propertyFile, double precision, double confidence,
			int simulationMethod, int m, boolean parallel, int evaluateMethod, int numberParticles, int numberIterations,
			int startPolicy, boolean adaptive) throws Exception {
		// Subclass constructors set methodName after super returns, so it is set before run is
		// called.
		assalog.println("\n Parameter estimation is called. The estimation method is " + methodName + ".");
		PBNFitnessFunction fitnessFunction = new PBNFitnessFunction(assalog, type, PE_measurement);
		fitnessFunction.setEvaluateMethod(evaluateMethod);
		fitnessFunction.setPBNs(pbns);
		// Both need the PBNs; the first also takes the start position from the first PBN.
		fitnessFunction.setParameterIndices(parameterFile);
		fitnessFunction.setProperties(propertyFile);
		fitnessFunction.setSimulationMethod(precision, confidence, simulationMethod, m);
		// the search decreases the error
		fitnessFunction.setMaximize(false);

		// The sample only fixes the dimension: the length of the start position taken from the
		// first PBN.
		Particle sample = new Particle(fitnessFunction.getLastPosition().length);
		// Differential evolution throws here if numberParticles is below 4.
		Swarm swarm = newSwarm(numberParticles, sample, fitnessFunction, adaptive);
		// These repeat the Swarm defaults explicitly.
		swarm.setInertia(0.95);
		// c(i,j) lie in [0,1]; the particles keep each node's free ones summing to at most 1.
		swarm.setMaxPosition(1.0);
		swarm.setMinPosition(0.0);
		swarm.setMaxMinVelocity(0.5);
		// Must precede init(), which applies the group constraint to each drawn position.
		swarm.setCumPositionIndex(fitnessFunction.getCumPositionIndex());
		swarm.init();
		// Overwrites particle 0 after init; the given position is not passed through the group
		// constraint.
		if (startPolicy == 1)
			swarm.initialPosition(fitnessFunction.getLastPosition());

		ForkJoinPool pool = null;
		if (parallel) {
			// A positive m fixes the core count; otherwise all available processors are used.
			pool = new ForkJoinPool(m > 0 ? m : Runtime.getRuntime().availableProcessors());
			// One fitness function per particle, which also covers differential evolution's trials
			// of the same count.
			swarm.setParallel(perParticle(fitnessFunction, pbns, numberParticles), pool);
		}
		long start = System.nanoTime();
		int iterations = 0;
		try {
			while (iterations < numberIterations) {
				assalog.println("Starting iteration " + iterations + "...");
				swarm.evolve();
				iterations++;
				assalog.println(swarm.toStringStats());
				// Minimising, so the search stops early once the best error falls strictly below
				// stopThreshold.
				if (stopThreshold > swarm.getBestFitness())
					break;
			}
		} finally {
			// Shuts the pool down even if an iteration throws.
			if (pool != null)
				pool.shutdown();
		}
		assalog.println("Finish estimation. Total number of iterations: " + iterations + ", evaluations: "
				+ swarm.getNumberOfEvaluations() + ". Time cost: " + (System.nanoTime() - start) / 1e9 + " s.");

		measurementData = fitnessFunction.getMeasurementData();
		// Without any evaluation the fitness function's zero placeholders stand in.
		bestFittedData = swarm.getBestFittedData() != null ? swarm.getBestFittedData() : fitnessFunction.getBestFittedData();
		return report();
	}

	/**
	 * One clone a particle, each on its own copies of the PBNs: the clones share the PBN objects,
	 * and every evaluation writes its position into their c(i,j) before simulating.
	 */
	private static PBNFitnessFunction[] perParticle(PBNFitnessFunction fitnessFunction, List<PBN_2> pbns,
			int numberParticles) throws Exception {
		PBNFitnessFunction[] functions = new PBNFitnessFunction[numberParticles];
		for (int i = 0; i < numberParticles; i++) {
			functions[i] = fitnessFunction.clone();
			List<PBN_2> copies = new ArrayList<>();
			for (PBN_2 pbn : pbns)
				copies.add(new BitSetPBN((BitSetPBN) pbn));
			functions[i].setPBNs(copies);
		}
		return functions;
	}

	/** Prints measured against fitted values of each PBN; returns the error described at run. */
	private double report() {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(8);
		df.setMinimumFractionDigits(8);
		double fit = 0;
		// measurementData must have at least as many entries as bestFittedData.
		for (int i = 0; i < bestFittedData.length; i++) {
			assalog.println("\nModel " + i + ":");
			assalog.print("measured:\t");
			for (int j = 0; j < measurementData[i].size(); j++) {
				assalog.print(df.format(measurementData[i].get(j)) + "\t");
				// bestFittedData[i] must have at least as many values as the measurements of PBN
				// i.
				fit += Math.pow(bestFittedData[i].get(j) - measurementData[i].get(j), 2);
			}
			assalog.print("\nfitted:  \t");
			for (int j = 0; j < bestFittedData[i].size(); j++)
				assalog.print(df.format(bestFittedData[i].get(j)) + "\t");
			assalog.println();
		}
		assalog.println("\n======================================");
		// Example: 2 PBNs, the first with 3 properties, summed error 0.06: 0.06 / 2 / 3 = 0.01.
		// Only the first PBN's count is used, even if the others differ.
		return fit / measurementData.length / measurementData[0].size();
	}
}
