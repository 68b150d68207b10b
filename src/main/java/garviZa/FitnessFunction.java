/*
 * Turns a particle's position into a fitness value through the abstract evaluate(double[]), then
 * stores that value on the particle together with the direction of optimisation. It also compares
 * fitness values in that direction, which defaults to maximising. The static nextLine helper lets
 * subclasses read measurement files block by block.
 */
package garviZa;

import garviZa.particleSwarm.Particle;

import java.io.BufferedReader;

public abstract class FitnessFunction {
	protected boolean maximize;

	public FitnessFunction() {
		maximize = true;
	}

	public FitnessFunction(boolean maximize) {
		this.maximize = maximize;
	}

	public abstract double evaluate(double [] position);
	public double evaluate(Particle particle) {
		double fit;
		double [] position = particle.getPosition();
		fit = evaluate(position);
		particle.setFitness(fit, maximize);
		return fit;
	}

	/**
	 * Returns true only when otherValue is strictly better than fitness, so equal values give
	 * false and a tie never replaces a stored best.
	 */
	public boolean isBetterThan(double fitness, double otherValue) {
		if(maximize) {
			if(otherValue > fitness) {
				return true;
			}
		}
		else {
			if(otherValue < fitness) {
				return true;
			}
		}
		return false;
	}

	public boolean isMaximize() {
		return maximize;
	}

	public void setMaximize(boolean maximize) {
		this.maximize = maximize;
	}

	/**
	 * The next line of a measurement block; a file that ends inside a block is closed and
	 * reported.
	 */
	protected static String nextLine(BufferedReader br, String file) throws Exception {
		String line = br.readLine();
		if (line == null) {
			br.close();
			throw new Exception(file + ": the last measurement block is incomplete.");
		}
		return line;
	}
}
