package garviZa.particleSwarm;

import java.util.Random;

/**
 * A point of the search space with a velocity and the best point it has visited. Positions of a
 * PBN estimation hold selection probabilities c(i,j), each node's last one left out because it is
 * one minus the others.
 */
public class Particle {
	/** Shared by all particles: only the spread of the draws matters, not their order. */
	private static final Random RANDOM = new Random();

	protected double[] position;
	protected double[] velocity;
	/** Personal best position, null until the first evaluation. */
	protected double[] bestPosition;
	/**
	 * Meaningful only once bestPosition is non-null.
	 */
	protected double bestFitness;

	/**
	 * @param dimension length of the position
	 */
	public Particle(int dimension) {
		position = new double[dimension];
		velocity = new double[dimension];
	}

	/**
	 * @return the live position; the fitness functions read it, differential evolution writes it
	 */
	public double[] getPosition() {
		// setPosition replaces this array, so a reference taken earlier no longer follows the
		// particle.
		return position;
	}

	/**
	 * Copies the given position, so a later move cannot change the caller's array.
	 * @param position new position of the same dimension
	 */
	public void setPosition(double[] position) {
		this.position = position.clone();
	}

	/**
	 * Records the fitness of the current position and keeps it as personal best when it is
	 * strictly better in the given direction (or the first one).
	 * @param fitness fitness of the current position
	 * @param maximize true if larger fitness is better
	 */
	public void setFitness(double fitness, boolean maximize) {
		// The first evaluation is always kept; a tie keeps the earlier best.
		if (bestPosition == null || (maximize ? fitness > bestFitness : fitness < bestFitness)) {
			bestFitness = fitness;
			// Cloned because moves change position in place.
			bestPosition = position.clone();
		}
	}

	/**
	 * Draws position and velocity uniformly between the given bounds, entry by entry.
	 */
	public void init(double[] maxPosition, double[] minPosition, double[] maxVelocity, double[] minVelocity) {
		for (int d = 0; d < position.length; d++) {
			// nextDouble lies in [0,1), so each entry lies in [min, max).
			position[d] = minPosition[d] + RANDOM.nextDouble() * (maxPosition[d] - minPosition[d]);
			velocity[d] = minVelocity[d] + RANDOM.nextDouble() * (maxVelocity[d] - minVelocity[d]);
		}
	}

	/**
	 * Keeps the selection probabilities valid: the entries of group g,
	 * cumPositionIndex[g]..cumPositionIndex[g+1]-1 (shifted by in), are one node's free c(i,j),
	 * and the node's last c(i,j) is one minus their sum, so a sum above 1 is scaled down to 1.
	 * @param cumPositionIndex group starts plus a closing end; null makes the whole position one group
	 * @param in index of the position entry where the groups start (0 for a plain c(i,j) position)
	 */
	public void applyMoreConstraints(int[] cumPositionIndex, int in) {
		// With null groups, one group covers entries in..length-1.
		int[] groups = cumPositionIndex != null ? cumPositionIndex : new int[] { 0, position.length - in };
		// A groups array of one entry holds no group, so nothing is constrained.
		for (int g = 0; g + 1 < groups.length; g++) {
			double sum = 0;
			for (int d = in + groups[g]; d < in + groups[g + 1]; d++)
				sum += position[d];
			// Example: free entries 0.6 and 0.8 sum to 1.4 and become about 0.4286 and 0.5714,
			// leaving the node's last c(i,j) at 0. A sum of exactly 1 is left alone.
			if (sum > 1)
				for (int d = in + groups[g]; d < in + groups[g + 1]; d++)
					position[d] /= sum;
		}
	}
}
