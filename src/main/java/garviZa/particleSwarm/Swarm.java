package garviZa.particleSwarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import garviZa.FitnessFunction;
import garviZa.PBNFitnessFunction;

import parallel.EvaluateParticle;

/**
 * Standard particle swarm optimisation over any FitnessFunction, shared by the estimation of
 * plain and of context-sensitive PBNs. Each evolve() evaluates every particle once, updates the
 * personal and global bests, then moves the particles.
 */
public class Swarm {
	/** Cognitive and social weights: the usual constriction-derived value. */
	private static final double COGNITIVE = 1.49445, SOCIAL = 1.49445;
	/** Adaptive inertia shrinks by this factor an iteration down to MIN_INERTIA, the usual lower end. */
	private static final double INERTIA_DECAY = 0.95, MIN_INERTIA = 0.4;

	protected Particle[] particles;
	protected FitnessFunction fitnessFunction;
	/** Fitted values of the last sequential evaluation (the fitness function's own list). */
	private Supplier<List<Double>[]> lastFittedData;
	protected Random random = new Random();
	private boolean adaptive;
	private double inertia = 0.95;
	protected double[] maxPosition, minPosition;
	private double[] maxVelocity, minVelocity;
	/** Groups of entries that each sum to at most 1 (see Particle.applyMoreConstraints). */
	protected int[] cumPositionIndex;
	private double[] bestPosition;
	private double bestFitness;
	private List<Double>[] bestFittedData;
	private int numberOfEvaluations;
	/** Set by setParallel: one fitness function a particle, evaluated on the pool. */
	private PBNFitnessFunction[] perParticle;
	private ForkJoinPool pool;

	/**
	 * @param numberOfParticles swarm size
	 * @param sample gives the dimension
	 * @param fitnessFunction evaluated at every particle
	 * @param lastFittedData the fitness function's fitted values of its last evaluation
	 * @param adaptive whether the inertia shrinks as iterations pass
	 */
	public Swarm(int numberOfParticles, Particle sample, FitnessFunction fitnessFunction,
			Supplier<List<Double>[]> lastFittedData, boolean adaptive) {
		this.fitnessFunction = fitnessFunction;
		this.lastFittedData = lastFittedData;
		this.adaptive = adaptive;
		// The worst possible value shows before any evaluation; replacement itself is decided by
		// bestPosition being null.
		bestFitness = fitnessFunction.isMaximize() ? -Double.MAX_VALUE : Double.MAX_VALUE;
		int dimension = sample.getPosition().length;
		maxPosition = filled(dimension, 1);
		minPosition = filled(dimension, 0);
		// Velocity bounds take their length from maxPosition, so they must be set after it.
		setMaxMinVelocity(0.5);
		particles = new Particle[numberOfParticles];
		// newParticle runs before any subclass constructor body, so subclass fields are still
		// unset.
		for (int i = 0; i < numberOfParticles; i++)
			particles[i] = newParticle(dimension);
	}

	/**
	 * Called by the constructor, so an override must not read fields of its own class.
	 * @return a new particle of the given dimension
	 */
	protected Particle newParticle(int dimension) {
		return new Particle(dimension);
	}

	private static double[] filled(int dimension, double value) {
		double[] a = new double[dimension];
		Arrays.fill(a, value);
		return a;
	}

	/** @param inertia weight of the previous velocity */
	public void setInertia(double inertia) {
		this.inertia = inertia;
	}

	/** @param max upper bound of every position entry */
	public void setMaxPosition(double max) {
		Arrays.fill(maxPosition, max);
	}

	/** @param min lower bound of every position entry */
	public void setMinPosition(double min) {
		Arrays.fill(minPosition, min);
	}

	/** @param v velocity entries are kept within [-v, v] */
	public void setMaxMinVelocity(double v) {
		// New arrays of the position's dimension, each entry set to the bound.
		maxVelocity = filled(maxPosition.length, v);
		minVelocity = filled(maxPosition.length, -v);
	}

	/** @param cumPositionIndex groups passed to Particle.applyMoreConstraints after each move */
	public void setCumPositionIndex(int[] cumPositionIndex) {
		this.cumPositionIndex = cumPositionIndex;
	}

	/**
	 * Evaluates on a ForkJoinPool instead of sequentially.
	 * @param perParticle one fitness function for each particle, none shared
	 * @param pool owned by the caller, who shuts it down
	 */
	public void setParallel(PBNFitnessFunction[] perParticle, ForkJoinPool pool) {
		this.perParticle = perParticle;
		this.pool = pool;
	}

	/** Draws every particle uniformly within the bounds and applies the constraints. */
	public void init() {
		for (Particle p : particles) {
			p.init(maxPosition, minPosition, maxVelocity, minVelocity);
			// Only positions are constrained; velocities keep their drawn values.
			p.applyMoreConstraints(cumPositionIndex, 0);
		}
	}

	/** @param position start of the first particle (e.g. the model's current parameters) */
	public void initialPosition(double[] position) {
		// Must follow init(), which would otherwise overwrite it; the position is set without
		// applying the group constraint.
		particles[0].setPosition(position);
	}

	/** One iteration: evaluate all particles, update the bests, move. */
	public void evolve() {
		evaluate(particles);
		for (Particle p : particles) {
			for (int d = 0; d < p.position.length; d++) {
				double x = p.position[d];
				// Example: inertia 0.95, velocity 0.1, personal best 0.2 above x, global best at
				// x, first draw 0.5: 0.095 + 1.49445 * 0.5 * 0.2 ≈ 0.244.
				double v = inertia * p.velocity[d] + COGNITIVE * random.nextDouble() * (p.bestPosition[d] - x)
						+ SOCIAL * random.nextDouble() * (bestPosition[d] - x);
				// The velocity is clamped before the move; a position clamped to a bound keeps its
				// velocity.
				p.velocity[d] = Math.max(minVelocity[d], Math.min(maxVelocity[d], v));
				p.position[d] = Math.max(minPosition[d], Math.min(maxPosition[d], x + p.velocity[d]));
			}
			// Scaling down a group with sum above 1 keeps entries within [0,1] when the lower
			// bound is 0.
			p.applyMoreConstraints(cumPositionIndex, 0);
		}
		if (adaptive)
			inertia = Math.max(MIN_INERTIA, inertia * INERTIA_DECAY);
	}

	/**
	 * Evaluates the given particles (sequentially or on the pool) and keeps the global best with
	 * its fitted values.
	 * @return fitness of each particle
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected double[] evaluate(Particle[] ps) {
		double[] fits = new double[ps.length];
		List<Double>[][] fitted = new List[ps.length][];
		if (pool != null) {
			for (int i = 0; i < ps.length; i++)
				fitted[i] = new List[perParticle[i].getLastFittedData().length];
			// Leaves of about ps.length / parallelism particles, one per worker.
			int perCore = Math.max(1, (ps.length + pool.getParallelism() - 1) / pool.getParallelism());
			// The range 0..ps.length-1 is inclusive at both ends.
			pool.invoke(new EvaluateParticle(perParticle, ps, fits, fitted, 0, ps.length - 1, perCore));
		} else {
			for (int i = 0; i < ps.length; i++) {
				fits[i] = fitnessFunction.evaluate(ps[i]);
				// Copied, because the next evaluation clears the fitness function's lists.
				List<Double>[] last = lastFittedData.get();
				fitted[i] = new List[last.length];
				for (int j = 0; j < last.length; j++)
					fitted[i][j] = new ArrayList<>(last[j]);
			}
		}
		// Counts particle evaluations, not iterations.
		numberOfEvaluations += ps.length;
		for (int i = 0; i < ps.length; i++) {
			// With no best yet, the first particle always becomes best.
			if (bestPosition == null || fitnessFunction.isBetterThan(bestFitness, fits[i])) {
				bestFitness = fits[i];
				// Cloned because the particle's position is changed in place later; fitted[i] is
				// already a fresh array.
				bestPosition = ps[i].getPosition().clone();
				bestFittedData = fitted[i];
			}
		}
		return fits;
	}

	/** @return one line: evaluations so far, best fitness and best position */
	public String toStringStats() {
		// Arrays.toString prints "null" before the first evaluation.
		return "Evaluations: " + numberOfEvaluations + "\tbest fitness: " + bestFitness + "\tbest position: "
				+ Arrays.toString(bestPosition);
	}

	/** @return best fitness found so far */
	public double getBestFitness() {
		return bestFitness;
	}

	/** @return fitted values (one list per PBN) at the best position, null before the first evaluation */
	public List<Double>[] getBestFittedData() {
		return bestFittedData;
	}

	/** @return the particles */
	public Particle[] getParticles() {
		return particles;
	}

	/** @return swarm size */
	public int getNumberOfParticles() {
		return particles.length;
	}

	/** @return evaluations so far (spelling kept from the callers) */
	public int getNumberOfEvaluations() {
		return numberOfEvaluations;
	}
}
