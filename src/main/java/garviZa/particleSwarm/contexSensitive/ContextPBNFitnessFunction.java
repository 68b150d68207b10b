/*
 * Scores a particle position by how closely steady-state probabilities of properties in one or
 * more context-sensitive PBNs match measured values, as a weighted mean squared error. Callers set
 * the PBNs first, then call setParameterIndices to seed lastPosition from the first PBN,
 * setProperties to read properties, measurements and weights, and setSimulationMethod to build the
 * steady-state engine. evaluate then calls squareMean, which writes the position into every PBN's
 * switching probabilities and records the fitted values and the best fitness so far. clone gives
 * each copy its own fitted-value lists and engine, but the copies share the PBN objects,
 * measurements and weights.
 */
package garviZa.particleSwarm.contexSensitive;

import PBN.ContextPBN;
import PBN.Property;

import functionLib.Parameters;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import garviZa.FitnessFunction;

import simulationMethod.GelmanFullStateParallel;
import simulationMethod.SimulationMethod;
import simulationMethod.TwoStateBitSet;
import simulationMethod.TwoStateMultiProperty;
import simulationMethod.TwostateMultiPropertyParallel;

import userInterface.AssaLog;

public class ContextPBNFitnessFunction extends FitnessFunction {
	/**measurement data**/
	private List<Double>[] measurementData;
	/**fitted values of the last position**/
	private List<Double>[] lastFittedData;
	/**the fitted values when it gets the best fitness**/
	private List<Double>[] bestFittedData;
	/**current best fitness**/
	private double bestFit = Double.MAX_VALUE;
	/**last position upon which the fitness is calculated**/
	private double[] lastPosition;
	/** Weight for calculating the fitness value. One number for one property, in the same order as in properties. **/
	private List<Double>[] weight;
	/**which properties to use for calculating cost, per PBN**/
	private List<Property>[] properties;
	private int[] cumPositionIndex;
	/**
	 * Code read by evaluate; only 0 leads to squareMean.
	 */
	private int evaluateMethod;
	private SimulationMethod ts = null;
	private AssaLog assalog = null;
	/**
	 * Engine code from setSimulationMethod. Codes 2 and 3 make squareMean evaluate all properties
	 * of a PBN in one run; every other code makes it run once per property.
	 */
	private int simulationMethod;
	/**
	 * Precision, confidence and additionalPara are kept so clone can build an engine with the same
	 * settings.
	 */
	private double precision;
	private double confidence;
	private int additionalPara;
	private int type;
	/**
	 * 1 averages every number on a measurement line, 0 keeps only the first number, and any other
	 * value stores no measurement.
	 */
	private int PE_measurement;
	private int parameters;
	
	private List<ContextPBN> pbns;
	
	/**
	 * Always throws, so every instance must be built with a log.
	 */
	public ContextPBNFitnessFunction() throws Exception  {
		throw new Exception("set log file please!");
	}
	
	public ContextPBNFitnessFunction(AssaLog assalog)
	{
		this.assalog = assalog;
		type = 0;
		PE_measurement = 0;
	}
	
	public ContextPBNFitnessFunction(AssaLog assalog, int type, int PE_measurement)
	{
		this.assalog = assalog;
		this.type = type;
		this.PE_measurement = PE_measurement;
	}
	
	public void setMeasurementData(List<Double>[] measurementData)
	{
		this.measurementData = measurementData;
	}
	
	public void setParameter(int parameters)
	{
		this.parameters = parameters;
	}
	
	public void setCumPositionIndex(int[] cumPositionIndex)
	{
		this.cumPositionIndex = cumPositionIndex;
	}

	public void setLastPosition(double[] lastPosition)
	{
		this.lastPosition = lastPosition;
	}
	
	/**
	 * Set the fitted values when it gets the best fitness.
	 * @param bestFittedData
	 */
	public void setBestFittedData(List<Double>[] bestFittedData)
	{
		this.bestFittedData = bestFittedData;
	}
	
	/**
	 * Set last fitted values of the last position
	 * @param lastFittedData
	 */
	public void setLastFittedData(List<Double>[] lastFittedData)
	{
		this.lastFittedData = lastFittedData;
	}
	
	public void setWeight(List<Double>[] weight)
	{
		this.weight = weight;
	}
	
	public void setProperties(List<Property>[] properties)
	{
		this.properties = properties;
	}
	
	public void setEvaluateMethod(int evaluateMethod)
	{
		this.evaluateMethod = evaluateMethod;
	}
	
	/**
	 * Defaults to precision 0.001, confidence 0.95 and engine code 0.
	 */
	public void setSimulationMethod() throws Exception
	{
		this.setSimulationMethod(0.001, 0.95);
	}
	
	public void setSimulationMethod(double precision, double confidence) throws Exception
	{
		this.setSimulationMethod(precision, confidence, 0, 0);
	}
	
	
	/**
	 * Must run before squareMean, since ts stays null until then. Codes 0 and any unknown code
	 * both give TwoStateBitSet. For code 2, additionalPara sets M, and 0 means the number of
	 * available processors. Each engine then receives {precision, confidence} and has its output
	 * turned off.
	 */
	public void setSimulationMethod(double precision, double confidence, int method, int additionalPara) throws Exception
	{
		double[] parameters = new double[2];
		parameters[0] = precision;
		parameters[1] = confidence;

		this.confidence = confidence;
		this.precision = precision;
		this.additionalPara = additionalPara;
		
		simulationMethod = method;
		String output = "Method used for computing steady-state probability: ";
		switch (method)
		{
			case 0:
				ts = new TwoStateBitSet(assalog, precision, confidence, Parameters.epsilon, 1);
				output += "two-state Markov chain approach.";
				break;
			
			case 1:
				ts = new GelmanFullStateParallel(null,assalog);
				output += "two-state Markov chain approach parallel version.";
				break;
				
			case 2:
				ts = new TwostateMultiPropertyParallel(null, assalog);
				output += "two-state Markov chain approach parallel multiple properties version.";
				if (additionalPara != 0) 
					((TwostateMultiPropertyParallel) ts).setM(additionalPara);
				else 
					((TwostateMultiPropertyParallel) ts).setM(Runtime.getRuntime().availableProcessors());
				break;
				
			case 3:
				ts = new TwoStateMultiProperty(assalog);
				output += "two-state Markov chain approach multiple properties version.";
				break;
				
			default:
				ts = new TwoStateBitSet(assalog, precision, confidence, Parameters.epsilon, 1);
				output += "two-state Markov chain approach.";
				break;
		}
		
		output += "\nprecision is "+precision+", confidence level is "+confidence+".";
		// The summary is logged only at print level 0.
		if (Parameters.printlevel == 0) assalog.println(output);
		
		ts.setParameters(parameters);
		ts.setEnableOutput(false);				
	}
	
	public void setPBNs(List<ContextPBN> pbns)
	{
		this.pbns = pbns;
	}
	
	public int[] getCumPositionIndex()
	{
		return cumPositionIndex;
	}
	
	/**
	 * Get the fitted values of the last position
	 * @return
	 */
	public List<Double>[] getLastFittedData()
	{
		return lastFittedData;
	}
	
	/**
	 * Get the fitted values of the best position and fitness
	 * @return
	 */
	public List<Double>[] getBestFittedData()
	{
		return bestFittedData;
	}
	
	public double getBestFit()
	{
		return this.bestFit;
	}
	
	public List<Double>[] getMeasurementData()
	{
		return this.measurementData;
	}
	
	public double[] getLastPosition()
	{
		return this.lastPosition;
	}
	
	/**
	 * Throws when setPBNs has not been called; otherwise it fills lastPosition, which gives the
	 * particle dimension.
	 */
	public void setParameterIndices(String parameterFile) throws Exception
	{
		if (pbns == null)
		{
			throw new Exception("PBNs are not defined. Please define PBNs before set parameters of PSO.");
		}
		setCumPositionIndex();
		assalog.println("Finish assigning the nodes which are to be fitted.");
	}

	
	/**
	 * Initialise the last position from the switching probabilities of the first PBN,
	 * normalised by the total switching probability.
	 */
	private void setCumPositionIndex()
	{
		// Entry 0 of the switching array is skipped and the rest are divided by 1 minus it. For
		// example, {0.4, 0.3, 0.3} gives switchProb 0.6 and a position of {0.5, 0.5}.
		lastPosition = new double[pbns.get(0).getNb()];
		double[] tmp = pbns.get(0).getSwi();
		double switchProb = 1-tmp[0];
		for (int i = 1; i < tmp.length; i++)
		{
			lastPosition[i-1] = tmp[i]/switchProb;
		}
	}
	
	/**
	 * Each record has four lines: positive indices, negative indices, measurement values and one
	 * weight. Records go to the PBN chosen by the latest pbnIndex line, or to PBN 0 if there is
	 * none. The method also resets bestFit for the current maximize setting.
	 */
	public void setProperties(String propertyFile) throws Exception
	{
		String line = "";
		int pbnIndex = 0;
		assalog.println("\nAssigning measurement data for fitting.");
		
		if (pbns == null)
		{
			throw new Exception("Please set PBNs first!");
		}
		measurementData = new ArrayList[pbns.size()];
		lastFittedData = new ArrayList[pbns.size()];
		bestFittedData = new ArrayList[pbns.size()];
		if (maximize)
		{
			bestFit = 0;
		}
		else
		{
			bestFit = Double.MAX_VALUE;
		}
		weight = new ArrayList[pbns.size()];
		properties = new ArrayList[pbns.size()];
		
		InputStreamReader reader = new InputStreamReader(new FileInputStream(propertyFile));
        BufferedReader br=new BufferedReader(reader);
        for (int i = 0; i < pbns.size(); i++)
        {
        	measurementData[i] = new ArrayList<Double>();
        	lastFittedData[i] = new ArrayList<Double>();
        	bestFittedData[i] = new ArrayList<Double>();
        	weight[i] = new ArrayList<Double>();
        	properties[i] = new ArrayList<Property>();
        }
        
        while ((line=br.readLine())!=null) 
        {
        	// Comment and blank lines are skipped only before a record. Inside a record, the loops
        	// below skip only comment lines.
        	if (line.startsWith("//") || line.isBlank()) continue;
        	
        	// The match is case-insensitive after trimming. The text after '=' must be a bare
        	// integer, as in "pbnIndex=1", because it is parsed without trimming.
        	if (line.trim().toLowerCase().startsWith("pbnindex"))
        	{
        		StringTokenizer token = new StringTokenizer(line, "=");
        		token.nextToken();
        		pbnIndex = Integer.parseInt(token.nextToken());
        		continue;
        	}
        	
    		// Negative numbers are dropped, so "3 -1 5" gives [3, 5].
    		List<Integer> positiveIndex = new ArrayList<Integer>();
    		List<Integer> negativeIndex = new ArrayList<Integer>();
        	StringTokenizer token = new StringTokenizer(line, " ");
			while (token.hasMoreTokens())
			{
				int value = Integer.parseInt(token.nextToken());
				if (value >= 0) positiveIndex.add(value);
			}
			
        	while ((line=nextLine(br, propertyFile)).startsWith("//"));
			token = new StringTokenizer(line, " ");
			while (token.hasMoreTokens())
			{
				int value = Integer.parseInt(token.nextToken());
				if (value >= 0) negativeIndex.add(value);
			}
			
			Property property = new Property();
			property.setExpressions(positiveIndex, negativeIndex);
			properties[pbnIndex].add(property);

			double mean = 0;
			
        	while ((line=nextLine(br, propertyFile)).startsWith("//"));
        	// For example, "0.2 0.4" stores 0.3 when averaging and 0.2 when taking the first
        	// value.
        	if(this.PE_measurement == 1) //represented mean value as data
        	{
        		String[] strs = line.split(" ");
        		for(int i=0;i<strs.length;i++)
        		{
        			mean += Double.parseDouble(strs[i]);
            	}
            	mean = mean / strs.length;
            	measurementData[pbnIndex].add(mean);
        	}
        	else if(this.PE_measurement == 0) //use the first one as data
        	{
        		measurementData[pbnIndex].add(Double.parseDouble(line.split(" ")[0]));
        	}
				
        	while ((line=nextLine(br, propertyFile)).startsWith("//"));
			weight[pbnIndex].add(Double.parseDouble(line));
			// Zero placeholders keep the fitted lists index-aligned with the measurements and
			// weights.
			lastFittedData[pbnIndex].add(0.0);
			bestFittedData[pbnIndex].add(0.0);
        }
        br.close();
		
		assalog.println("Finish assigning measurement data for fitting.");
	}
	
	 
	/**
	 * For each PBN, the weighted squared differences are summed and then divided by the total
	 * number of properties across all PBNs. For example, weights 1, steady values {0.3, 0.5} and
	 * measurements {0.2, 0.5} give 0.01/2 = 0.005.
	 */
	public double squareMean (double[] position) throws Exception
	{
		double[] steadys = null;
		double sum = 0;
		double fitness = 0;
		int divisor = 0;
		List<Property> tmpProperty = new ArrayList<Property>();

		
		for (int index = 0; index < pbns.size(); index++)
		{
			double tmp;
			// The same position becomes the switching probabilities of every PBN, and those PBN
			// objects are changed in place.
			pbns.get(index).setSwi(position);
			if(simulationMethod == 2 || simulationMethod == 3) 
			{
				// A fresh copy of this PBN's properties is passed each time, because the one list
				// is reused across PBNs and properties.
				tmpProperty.clear();
				for (Property e : properties[index]) tmpProperty.add(e);
				ts.setExpressions(tmpProperty);
				// Element 0 of the result holds one steady-state value per property, in the order
				// the properties were read.
				steadys = ts.run(pbns.get(index), true)[0];
			}
			else
			{
				steadys = new double[properties[index].size()];
				for (int i = 0; i < steadys.length; i++)
				{
					tmpProperty.clear();
					tmpProperty.add(properties[index].get(i));
					ts.setExpressions(tmpProperty);
					steadys[i] = ts.run(pbns.get(index))[0];
				}
			}
			
			
			sum = 0;
			lastFittedData[index].clear();
			for (int i = 0; i < steadys.length; i++)
			{
				// Weights and measurements are indexed in the same order as the properties read by
				// setProperties.
				tmp = weight[index].get(i)*(steadys[i] - measurementData[index].get(i));
				sum += tmp*tmp;
				lastFittedData[index].add(steadys[i]);
			}
			divisor += steadys.length;
			fitness += sum;
		}
		// With no properties at all the fitness is 0 rather than a division by zero.
		if(divisor == 0)
			fitness = 0;
		else
			fitness /= divisor;
		
		// Stores the caller's array itself, not a copy.
		lastPosition = position;
		if (isBetterThan(bestFit, fitness))
		{
			//set the fitness of the best position.
			bestFit = fitness;
			//set the fittedData fitted by the best position
			for (int index = 0; index < pbns.size(); index++)
			{
				// Values are copied into separate lists so later evaluations, which clear
				// lastFittedData, leave the best values intact.
				bestFittedData[index].clear();
				for (double d : lastFittedData[index])
					bestFittedData[index].add(d);
			}
		}

		return fitness;
	}	
	
	
	@Override
	public double evaluate(double[] position) {
		double result = 0;
		
		// Only method 0 is handled; any other code yields 0, and an exception during evaluation
		// the worst fitness.
		switch(this.evaluateMethod)
		{
			case 0:
				try {
					result = this.squareMean(position);
				}catch (Exception e) {
					assalog.println("Error happens when evaluating a position: "+e.getLocalizedMessage());
					e.printStackTrace();
					// A failed evaluation gets the value that can never beat the current best.
					result = maximize ? 0 : Double.MAX_VALUE;
				}
				return result;
		}
		return 0;
	}
	
	public void setBestFit(double bestFit)
	{
		this.bestFit = bestFit;
	}
	
	@Override
	public ContextPBNFitnessFunction clone() throws CloneNotSupportedException
	{
		ContextPBNFitnessFunction fitnessFunction = new ContextPBNFitnessFunction(assalog, this.type, this.PE_measurement);
		fitnessFunction.setEvaluateMethod(this.evaluateMethod);
		fitnessFunction.setPBNs(pbns);
		fitnessFunction.setMeasurementData(measurementData);
		fitnessFunction.setCumPositionIndex(cumPositionIndex);
		double[] lastPosition = this.lastPosition.clone();
		fitnessFunction.setLastPosition(lastPosition);
		List<Double>[] bestFittedData = new ArrayList[this.bestFittedData.length];
		List<Double>[] lastFittedData = new ArrayList[this.lastFittedData.length];
		for (int i = 0; i < this.bestFittedData.length; i++)
		{
			bestFittedData[i] = new ArrayList<Double>();
			for (double tmp : this.bestFittedData[i])
				bestFittedData[i].add(tmp);
			lastFittedData[i] = new ArrayList<Double>();
			for (double tmp : this.lastFittedData[i])
				lastFittedData[i].add(tmp);
		}
		fitnessFunction.setBestFittedData(bestFittedData);
		fitnessFunction.setLastFittedData(lastFittedData);
		List<Property>[] properties = new ArrayList[this.properties.length];
		for (int i = 0; i < this.properties.length; i++)
		{
			properties[i] = new ArrayList<Property>();
			for (Property p : this.properties[i])
				properties[i].add(p);
		}
		fitnessFunction.setProperties(properties);
		
		try {
		// If building the engine fails, the error is printed and the clone is still returned.
		fitnessFunction.setSimulationMethod(this.precision, this.confidence, this.simulationMethod, this.additionalPara);} catch (Exception e) {e.printStackTrace();}
		
		fitnessFunction.setMaximize(maximize);
		// Must follow setMaximize, which would otherwise overwrite the copied best fitness with
		// its reset value.
		fitnessFunction.setBestFit(bestFit);
		fitnessFunction.setWeight(weight);
		
		return fitnessFunction;
	}
	
	@Override
	public void setMaximize(boolean maximize)
	{
		// Any previous best is discarded: bestFit becomes 0 when maximizing and Double.MAX_VALUE
		// when minimizing.
		this.maximize = maximize;
		if (maximize)
		{
			bestFit = 0;
		}
		else
		{
			bestFit = Double.MAX_VALUE;
		}
	}

}
