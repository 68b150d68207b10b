package garviZa.particleSwarm;

import garviZa.particleSwarm.contexSensitive.ContextPBNFitnessFunction;
import garviZa.particleSwarm.contexSensitive.ContextPBNParticle;

/**
 * Particle swarm over the BN selection probabilities of context-sensitive PBNs. Only the particles
 * differ from the general swarm: they keep the whole position summing to at most 1.
 */
public class ContextPBNSwarm extends Swarm {

	/**
	 * @param numberOfParticles swarm size
	 * @param sample a ContextPBNParticle created with its dimension, which the others take over
	 * @param fitnessFunction evaluated at every particle
	 * @param adaptive whether the inertia shrinks as iterations pass
	 */
	public ContextPBNSwarm(int numberOfParticles, ContextPBNParticle sample, ContextPBNFitnessFunction fitnessFunction,
			boolean adaptive) {
		// Fitted values are read from the context-sensitive fitness function after each sequential
		// evaluation.
		super(numberOfParticles, sample, fitnessFunction, fitnessFunction::getLastFittedData, adaptive);
	}

	/** The no-argument constructor takes the dimension the sample was created with. */
	@Override
	protected Particle newParticle(int dimension) {
		// Called from the Swarm constructor, so it must not depend on anything this class sets;
		// the dimension argument is ignored.
		return new ContextPBNParticle();
	}
}
