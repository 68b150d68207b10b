package garviZa.differentialEvolution;

import garviZa.PBNFitnessFunction;
import garviZa.particleSwarm.Particle;
import garviZa.particleSwarm.Swarm;
import garviZa.particleSwarm.estiPBN.ParticleSwarmEstimate;

import userInterface.AssaLog;

/**
 * Differential evolution (rand/1/bin) estimation of the selection probabilities c(i,j). The run is
 * the particle swarm one; only the search differs: population = number of particles, one
 * generation an iteration.
 */
public class DifferentialEvolutionEstimate extends ParticleSwarmEstimate {

	/**
	 * @param assalog log for progress and results
	 * @param type kind of estimation, handed to the fitness function
	 * @param PE_measurement 0 fits the first measured value of a property, 1 their mean
	 */
	public DifferentialEvolutionEstimate(AssaLog assalog, int type, int PE_measurement) {
		super(assalog, type, PE_measurement);
		methodName = "Differential Evolution";
	}

	/** The adaptive flag has no effect here: it lowers the PSO inertia, which DE has not. */
	@Override
	protected Swarm newSwarm(int numberParticles, Particle sample, PBNFitnessFunction fitnessFunction, boolean adaptive) {
		return new Population(numberParticles, sample, fitnessFunction);
	}

	/**
	 * The population reuses the swarm's start, bounds, constraints, (parallel) evaluation and
	 * best tracking; evolve() makes one generation instead of a swarm move.
	 */
	static class Population extends Swarm {
		/** Usual rand/1/bin settings: differential weight and crossover rate. */
		private static final double F = 0.5, CR = 0.9;
		/** Fitness of each member, null until the first generation evaluates the start population. */
		private double[] fits;

		Population(int size, Particle sample, PBNFitnessFunction fitnessFunction) {
			// Adaptive is passed as false, so the inertia decay never runs.
			super(size, sample, fitnessFunction, fitnessFunction::getLastFittedData, false);
			// rand/1 draws three members besides the target.
			if (size < 4)
				throw new IllegalArgumentException("Differential evolution needs a population of at least 4, not " + size + ".");
		}

		/** Evaluates the start population the first time, then makes one generation. */
		@Override
		public void evolve() {
			// Evaluating the start population also sets the swarm's global best.
			if (fits == null)
				fits = evaluate(particles);
			int n = particles.length;
			int dimension = particles[0].getPosition().length;
			Particle[] trials = new Particle[n];
			for (int i = 0; i < n; i++) {
				// a, b and c differ from each other and from i.
				int a = other(i, -1, -1), b = other(i, a, -1), c = other(i, a, b);
				double[] x = particles[i].getPosition(), xa = particles[a].getPosition();
				double[] xb = particles[b].getPosition(), xc = particles[c].getPosition();
				trials[i] = new Particle(dimension);
				double[] y = trials[i].getPosition();
				// At least one entry, jr, comes from the mutant, so the trial differs from the target.
				int jr = random.nextInt(dimension);
				for (int d = 0; d < dimension; d++) {
					// Example: xa = 0.2, xb = 0.6, xc = 0.4 gives the mutant entry 0.2 + 0.5 * 0.2
					// = 0.3.
					double v = d == jr || random.nextDouble() < CR ? xa[d] + F * (xb[d] - xc[d]) : x[d];
					// Clamped to the bounds first; the group constraint then scales groups whose
					// sum is above 1.
					y[d] = Math.max(minPosition[d], Math.min(maxPosition[d], v));
				}
				trials[i].applyMoreConstraints(cumPositionIndex, 0);
			}
			// All trials are evaluated at once, so parallel evaluation covers them, and a trial
			// that loses to its target can still become the global best.
			double[] trialFits = evaluate(trials);
			// A trial replaces its target unless it is strictly worse, which lets the search drift
			// over flat stretches of the (noisy) fitness.
			for (int i = 0; i < n; i++) {
				if (!fitnessFunction.isBetterThan(trialFits[i], fits[i])) {
					particles[i] = trials[i];
					fits[i] = trialFits[i];
				}
			}
		}

		/** @return a uniform member index other than i, u and w */
		private int other(int i, int u, int w) {
			int r;
			do {
				r = random.nextInt(particles.length);
			} while (r == i || r == u || r == w);
			return r;
		}
	}
}
