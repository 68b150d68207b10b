/*
 * Evaluates a range of particles in a fork/join pool, splitting the inclusive index range until
 * each task holds at most numberParticlesPerCore particles. Particle i uses its own
 * fitnessFunction[i] and writes only fits[i] and fittedData[i], so no two tasks write the same
 * slot. Fitted values are copied per PBN, so later evaluations through the same function leave
 * them unchanged.
 */
package parallel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RecursiveAction;

import garviZa.PBNFitnessFunction;
import garviZa.particleSwarm.Particle;

public class EvaluateParticle extends RecursiveAction {

	PBNFitnessFunction [] fitnessFunction;
	Particle [] particles;
	double [] fits;
	protected List<Double> [][] fittedData;
	int minIndex;
	int maxIndex;
	int numberParticlesPerCore;
	public EvaluateParticle(PBNFitnessFunction [] fitnessFunction, Particle [] particles, double [] fits, List<Double> [][] fittedData, int minIndex, int maxIndex, int numberParticlesPerCore) {
		this.fitnessFunction = fitnessFunction;
		this.particles = particles;
		this.fits = fits;
		this.fittedData = fittedData;
		this.minIndex = minIndex;
		this.maxIndex = maxIndex;
		this.numberParticlesPerCore = numberParticlesPerCore;
	}
	@Override
	protected void compute() {
		// The right task takes the last numberParticlesPerCore indices and the left task the rest.
		// For example, range 0..9 with 4 per core splits into 0..5 and 6..9, and 0..5 then splits
		// into 0..1 and 2..5.
		if(maxIndex - minIndex >= numberParticlesPerCore) {
			maxIndex = maxIndex - numberParticlesPerCore;
			invokeAll(new EvaluateParticle(fitnessFunction, particles, fits, fittedData, minIndex, maxIndex, numberParticlesPerCore), new EvaluateParticle(fitnessFunction, particles, fits, fittedData, maxIndex+1, maxIndex+numberParticlesPerCore, numberParticlesPerCore));
		}
		else {
			// An exception is only printed, and the later indices in this range are still evaluated.
			List<Double>[] tmp;
			for(int i=minIndex;i<=maxIndex;i++) {
				try {
					fits[i] = fitnessFunction[i].evaluate(particles[i]);
					tmp = fitnessFunction[i].getLastFittedData();
					for(int j=0; j<tmp.length;j++) {
						// fittedData[i] must already have one slot per PBN, and each slot is
						// replaced with a fresh list.
						fittedData[i][j] = new ArrayList<>();
						for(Double d : tmp[j]) {
							fittedData[i][j].add(d);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}

}
