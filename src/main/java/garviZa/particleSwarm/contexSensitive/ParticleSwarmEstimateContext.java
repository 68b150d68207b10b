/*
 * Runs particle swarm estimation on context-sensitive PBNs. It configures a
 * ContextPBNFitnessFunction, builds a swarm seeded from that function's starting position, evolves
 * it for up to numberIterations rounds, logs measured and fitted values per model, and returns
 * their mean squared difference.
 */
package garviZa.particleSwarm.contexSensitive;

import PBN.ContextPBN;
import PBN.PBN_2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import garviZa.Estimate;
import garviZa.particleSwarm.ContextPBNSwarm;
import garviZa.particleSwarm.Particle;

import userInterface.AssaConsoleLog;
import userInterface.AssaLog;

/**
 * Particle swarm parameter estimation for context-sensitive PBNs.
 *
 */
public class ParticleSwarmEstimateContext extends Estimate {


	public ParticleSwarmEstimateContext(AssaLog assalog) {

		super(assalog);
	}
	
	public ParticleSwarmEstimateContext(AssaLog assalog, int type, int PE_measurement) {

		super(assalog, type, PE_measurement);
	}
	
	/**
	 * Passes its arguments to run positionally: precision 0.01, confidence 0.95, engine 0, m 0,
	 * sequential, evaluation method 0, 5 particles, 3 iterations, start policy 0, adaptive.
	 */
	public static void main(String[] args) {
		ParticleSwarmEstimateContext est = new ParticleSwarmEstimateContext(new AssaConsoleLog());
		String[] fileName = new String[2];

		fileName[0] = "examples/example-context-sensitive-highlevel.pbn";
		fileName[1] = fileName[0];
		String parameterFile = "parameters.txt";
		String propertyFile = "examples/properties.txt";

		try {
			est.run(fileName, parameterFile, propertyFile, 0.01, 0.95, 0, 0, false, 0, 5, 3, 0, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public double run(List<PBN_2> pbns, String parameterFile, String propertyFile, double precision, double confidence, int simulationMethod, int m, boolean parallel, int evaluateMethod, int numberParticles, int numberIterations, int startPolicy, boolean adaptive) throws Exception
	{
		List<ContextPBN> cpbns = new ArrayList<ContextPBN>();
		for(PBN_2 pbn : pbns)
		{
			// Throws ClassCastException if any network is not a ContextPBN.
			cpbns.add((ContextPBN) pbn);
		}
		
		assalog.println("\n Parameter estimation is called. The estimation method is Particle Swarm.");
		
		ContextPBNFitnessFunction fitnessFunction = new ContextPBNFitnessFunction(assalog, type, PE_measurement);
		fitnessFunction.setEvaluateMethod(evaluateMethod);
		fitnessFunction.setPBNs(cpbns);
		
		// The PBNs must be set before these two calls, which throw otherwise. setParameterIndices
		// also supplies the position that sizes the particles.
		fitnessFunction.setParameterIndices(parameterFile);
		fitnessFunction.setProperties(propertyFile);
		// Select and set the simulation method
		fitnessFunction.setSimulationMethod(precision, confidence, simulationMethod, m);
		
		//the algorithm aims to decrease the error
		fitnessFunction.setMaximize(false);

		//generate a template particle and the swarm
		ContextPBNParticle particle = new ContextPBNParticle(fitnessFunction.getLastPosition().length);
		// The template's dimension comes from the fitness function's initial position, which also
		// becomes the template's starting position.
		particle.setPosition(fitnessFunction.getLastPosition());
		ContextPBNSwarm swarm = new ContextPBNSwarm(numberParticles, particle, fitnessFunction, adaptive);
		//set the parameters of the swarm
		swarm.setInertia(0.95);
		// Positions are bounded to [0, 1], matching probabilities, and velocities to plus or minus
		// 0.5.
		swarm.setMaxPosition(1.0);
		swarm.setMinPosition(0.0);
		//define the max and min value of velocity. define twice if we want to define them asymmetry
		swarm.setMaxMinVelocity(0.5);	
		
		swarm.init();
		//set the starting point of the swarm
		switch(startPolicy)
		{
			// Policy 1 places the initial position on one particle; every other value leaves the
			// random start.
			case 1: //set last position for one particle in swarm
				swarm.initialPosition(fitnessFunction.getLastPosition());
				break;
			default:		
		}
		
		//evolve
		long start = System.nanoTime();
		for(int i = 0; i < numberIterations; i++)
		{
			assalog.println("Starting iteration " + i +"...");
			swarm.evolve();
			assalog.println(swarm.toStringStats());
			//if reach the required error
			if(stopThreshold > swarm.getBestFitness()) {
				break;
			}
		}
		Particle[] particles = swarm.getParticles();
		for (int i = 0; i < swarm.getNumberOfParticles(); i++)
		((ContextPBNParticle) particles[i]).closePW();

		
		start = System.nanoTime() - start;
		// The iteration count is derived from evaluations divided by particles, so it reflects
		// early stops.
		assalog.println("Finish estimation. Total number of iterations: "+swarm.getNumberOfEvaluations()/swarm.getNumberOfParticles()+". Time cost: "+start/1e9+" s.");
		
		//output the result in more details
		
		this.bestFittedData = swarm.getBestFittedData();
		this.measurementData = fitnessFunction.getMeasurementData();
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(8);
		df.setMinimumFractionDigits(8);
		double diff;
		double fit = 0;
		for (int i = 0; i < bestFittedData.length; i++)
		{
			assalog.println("\nModel "+i+":");
			assalog.print("measured:\t");
			for (int j = 0; j < measurementData[i].size(); j++)
			{
				assalog.print(df.format(measurementData[i].get(j))+"\t");
			    // Unlike squareMean, these differences are unweighted and the fitted list is
			    // indexed by measurement position.
			    diff = (bestFittedData[i].get(j) - measurementData[i].get(j));
				fit  += Math.pow(diff, 2);
			}
			assalog.print("\nfitted:  \t");
			for (int j = 0; j < bestFittedData[i].size(); j++)
			{
				assalog.print(df.format(bestFittedData[i].get(j))+"\t");
			}
			assalog.println();
		}

		assalog.println("\n======================================");
		
		// The sum is divided by the number of PBNs times the measurement count of the first PBN.
		// For example, 2 PBNs with 3 measurements each and a sum of 0.06 return 0.01.
		return fit/measurementData.length/measurementData[0].size();
	}

}
