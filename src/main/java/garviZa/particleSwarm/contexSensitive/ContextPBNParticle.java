/*
 * Particle whose position holds switching probabilities. After the base initialisation it is
 * scaled down when its entries sum above 1; for example, {0.6, 0.8} becomes about {0.43, 0.57}.
 */
package garviZa.particleSwarm.contexSensitive;

import java.io.PrintWriter;

import garviZa.particleSwarm.Particle;

public class ContextPBNParticle extends Particle {
	/**
	 * Static, so the no-argument constructor reuses the dimension last given to any instance.
	 */
	private static int dimension;
	private PrintWriter pw;

	public ContextPBNParticle() {
		super(dimension);
	}
	
	public ContextPBNParticle(int dimension)
	{
		super(dimension);
		ContextPBNParticle.dimension = dimension;
	}
	
	public void closePW()
	{
	}
	
	@Override
	public void init(double[] maxPosition, double[] minPosition,
			double[] maxVelocity, double[] minVelocity) {
		super.init(maxPosition, minPosition, maxVelocity, minVelocity);
		applyMoreConstraints();
	}
	
	public void applyMoreConstraints()
	{
		this.applyMoreConstraints(null, 0);
	}

	public void applyMoreConstraints(int[] cumPositionIndex, int in) {
		
		// normalise the position so that its entries sum to at most 1
		double sum = 0;
		for (int i = 0; i < position.length; i++)
			sum += position[i];
		if (sum > 1)
		{
			for (int i = 0; i < position.length; i++)
				position[i] =  position[i]/sum;
		}
		
	}
}
