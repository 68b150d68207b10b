/*
 * Scores a candidate set of node-function selection probabilities. It writes them into every PBN,
 * computes the steady-state probability of each property with the configured simulation engine,
 * and averages the weighted squared differences from the measured values. Callers set the PBNs
 * first, then the fitted nodes (which also lay out the position and take a start position from the
 * first PBN), then the property file and the simulation method, after which evaluate calls
 * squareMean. Each evaluation records its fitted values, and the best fit so far is kept with its
 * fitted data in the direction set by maximize. clone gives a copy with its own engine and
 * fitted-data lists that still shares the PBNs, measurements and weights.
 */
package garviZa;

import PBN.PBN_2;
import PBN.Property;

import functionLib.Parameters;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import simulationMethod.GelmanFullStateParallel;
import simulationMethod.SimulationMethod;
import simulationMethod.TwoStateBitSet;
import simulationMethod.TwoStateMultiProperty;
import simulationMethod.TwostateMultiPropertyParallel;

import userInterface.AssaLog;

public class PBNFitnessFunction extends FitnessFunction {
	/**
	 * Holds one list per PBN, indexed like pbns. Within each list, the entries of measurementData,
	 * weight, properties, lastFittedData and bestFittedData line up, one per property block read
	 * by setProperties.
	 */
	private List<Double>[] measurementData;
	private List<Double>[] lastFittedData;
	private List<Double>[] bestFittedData;
	/**
	 * Starts at Double.MAX_VALUE, but setProperties and setMaximize reset it to 0.0 when
	 * maximising and to Double.MAX_VALUE when minimising.
	 */
	private double bestFit = Double.MAX_VALUE;
	private double[] lastPosition;
	private List<Double>[] weight;
	private List<Property>[] properties;
	/**
	 * Holds one {node index, number of probabilities taken from the position} pair per fitted
	 * node. The second entry is the node's function count minus one, because the last probability
	 * is derived.
	 */
	private List<int[]> parameterIndices;
	/**
	 * Holds prefix sums of the second entries of parameterIndices. Entry i is where node i's
	 * probabilities start in a position, and the last entry is the position length.
	 */
	private int[] cumPositionIndex;
	private int evaluateMethod;
	private SimulationMethod ts = null;
	private AssaLog assalog = null;
	private int simulationMethod;
	private double precision;
	private double confidence;
	private int additionalPara;
	private int type;
	private int PE_measurement;
	private int parameters;
	private List<PBN_2> pbns;

	/**
	 * Refuses to build without a log, because the setup and evaluation methods print to it.
	 */
	public PBNFitnessFunction() throws Exception {
		throw new Exception("set log file please!");
	}

	public PBNFitnessFunction(AssaLog assalog) {
		this.assalog = assalog;
		type = 0;
		PE_measurement = 0;
	}

	public PBNFitnessFunction(AssaLog assalog, int type, int PE_measurement) {
		this.assalog = assalog;
		this.type = type;
		this.PE_measurement = PE_measurement;
	}

	public void setMeasurementData(List<Double>[] measurementData) {
		this.measurementData = measurementData;
	}

	public void setParameter(int parameters) {
		this.parameters = parameters;
	}

	public void setCumPositionIndex(int[] cumPositionIndex) {
		this.cumPositionIndex = cumPositionIndex;
	}

	public void setLastPosition(double[] lastPosition) {
		this.lastPosition = lastPosition;
	}

	public void setBestFittedData(List<Double>[] bestFittedData) {
		this.bestFittedData = bestFittedData;
	}

	public void setLastFittedData(List<Double>[] lastFittedData) {
		this.lastFittedData = lastFittedData;
	}

	public void setWeight(List<Double>[] weight) {
		this.weight = weight;
	}

	public void setProperties(List<Property>[] properties) {
		this.properties = properties;
	}

	public void setEvaluateMethod(int evaluateMethod) {
		this.evaluateMethod = evaluateMethod;
	}

	/**
	 * Set up the method to evaluate the fitness. By default,
	 * the precision is set as 0.001, the confidence level is set as 0.95
	 * @throws Exception
	 */
	public void setSimulationMethod() throws Exception {
		setSimulationMethod(0.001,0.95);
	}

	/**
	 * Set up the default method to evaluate the fitness with the given
	 * precision and confidence level.
	 *
	 * @param precision
	 * @param confidence
	 * @throws Exception
	 */
	public void setSimulationMethod(double precision, double confidence) throws Exception {
		setSimulationMethod(precision, confidence, 0, 0);
	}

	/**
	 * method selects the steady-state engine. Method 0 and any unknown value build the
	 * single-property two-state engine from precision and confidence, and 1 and 3 build engines
	 * without them. Method 2 builds the parallel multi-property engine, whose M is additionalPara,
	 * or the processor count when that is 0. Every engine still receives precision and confidence
	 * through setParameters, and all four settings are kept so clone can rebuild the same engine.
	 */
	public void setSimulationMethod(double precision, double confidence, int method, int additionalPara) throws Exception {
		double[] parameters = { precision, confidence };
		this.confidence = confidence;
		this.precision = precision;
		this.additionalPara = additionalPara;
		simulationMethod = method;
		String output = "Method used for computing steady-state probability: ";
		switch (method) {
		case 0:
			ts = new TwoStateBitSet(assalog, precision, confidence, Parameters.epsilon, 1);
			output += "two-state Markov chain approach.";
			break;
		case 1:
			ts = new GelmanFullStateParallel(null, assalog);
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
		}
		output += "\nprecision is " + precision + ", confidence level is " + confidence + ".";
		if (Parameters.printlevel == 0)
			assalog.println(output);
		ts.setParameters(parameters);
		ts.setEnableOutput(false);
	}

	public void setPBNs(List<PBN_2> pbns) {
		this.pbns = pbns;
	}

	public List<int[]> getParameterIndices() {
		return parameterIndices;
	}

	public int[] getCumPositionIndex() {
		return cumPositionIndex;
	}

	public List<Double>[] getLastFittedData() {
		return lastFittedData;
	}

	public List<Double>[] getBestFittedData() {
		return bestFittedData;
	}

	public double getBestFit() {
		return bestFit;
	}

	public List<Double>[] getMeasurementData() {
		return measurementData;
	}

	public double[] getLastPosition() {
		return lastPosition;
	}

	/**
	 * Reads one node index per line, and a line that is not an integer ends the method with a
	 * NumberFormatException. Function counts are taken from the first PBN only.
	 */
	public void setParameterIndices(String parameterFile) throws Exception {
		if(pbns == null) {
			throw new Exception("PBNs are not defined. Please define PBNs before set parameters of PSO.");
		}
		String line = "";
		parameterIndices = new ArrayList<int[]>();
		assalog.println("\nAssigning the nodes which are to be fitted.");
		InputStreamReader reader = new InputStreamReader(new FileInputStream(parameterFile));
		try (BufferedReader br = new BufferedReader(reader)) {
			int [] nf = pbns.get(0).getNf();
			while ((line = br.readLine()) != null) {
				int nodeIndex = Integer.parseInt(line);
				int [] indices = new int[2];
				indices[0] = nodeIndex;
				indices[1] = nf[nodeIndex] - 1;
				parameterIndices.add(indices);
			}
			setCumPositionIndex();
		}
		assalog.println("Finish assigning the nodes which are to be fitted.");
	}

	/**
	 * Builds the offsets and a start position from the first PBN's current probabilities, leaving
	 * out each node's last one. Example: fitted nodes with 3 and 2 functions give offsets [0, 2,
	 * 3] and a position of length 3 holding node one's first two probabilities and node two's
	 * first.
	 */
	private void setCumPositionIndex() {
		cumPositionIndex = new int[parameterIndices.size() + 1];
		cumPositionIndex[0] = 0;
		for (int i = 1; i < parameterIndices.size() + 1; i++) {
			cumPositionIndex[i] = cumPositionIndex[i - 1] + parameterIndices.get(i - 1)[1];
		}
		lastPosition = new double[cumPositionIndex[cumPositionIndex.length-1]];
		List<double[]> cijs = pbns.get(0).getCij();
		double [] cijElement;
		int count = 0;
		for(int i=0; i<parameterIndices.size(); i++) {
			cijElement = cijs.get(parameterIndices.get(i)[0]);
			for(int j=0;j<cijElement.length-1;j++) {
				lastPosition[count] = cijElement[j];
				count ++;
			}
		}
	}
	/**
	 * Recomputes the offsets and the start position from the first PBN, so setPBNs must have been
	 * called first.
	 */
	public void setParameterIndices(List<int[]> parameterIndices) {
		this.parameterIndices = parameterIndices;
		setCumPositionIndex();
	}

	/**
	 * Skips lines starting with // and blank lines, and a pbnindex=k line sends the following
	 * blocks to PBN k. Each block has four lines: indices for the positive part, indices for the
	 * negative part, the measurement line and the weight. Inside a block only // lines are
	 * skipped, and a file that ends mid-block throws through nextLine.
	 */
	public void setProperties(String propertyFile) throws Exception {
		String line = "";
		int pbnIndex = 0;
		assalog.println("\nAssigning measurement data for fitting.");
		if(pbns == null) {
			throw new Exception("Please set PBNs first!");
		}
		measurementData = new ArrayList[pbns.size()];
		lastFittedData = new ArrayList[pbns.size()];
		bestFittedData = new ArrayList[pbns.size()];
		// The starting best fit is the worst value in the chosen direction, so any strictly better
		// first result replaces it.
		if(maximize) {
			bestFit = 0.0;
		}
		else {
			bestFit = Double.MAX_VALUE;
		}
		
		weight = new ArrayList[pbns.size()];
		properties = new ArrayList[pbns.size()];
		InputStreamReader reader = new InputStreamReader(new FileInputStream(propertyFile));
		BufferedReader br = new BufferedReader(reader);
		double tmp;
		for (int i = 0; i < pbns.size(); i++) {
			measurementData[i] = new ArrayList<Double>();
			lastFittedData[i] = new ArrayList<Double>();
			bestFittedData[i] = new ArrayList<Double>();
			weight[i] = new ArrayList<Double>();
			properties[i] = new ArrayList<Property>();
		}
		while ((line = br.readLine()) != null) {
			if (line.startsWith("//") || line.isBlank())
				continue;
			if (line.trim().toLowerCase().startsWith("pbnindex")) {
				StringTokenizer token = new StringTokenizer(line, "=");
				token.nextToken();
				pbnIndex = Integer.parseInt(token.nextToken());
				continue;
			}
			List<Integer> positiveIndex = new ArrayList<Integer>();
			List<Integer> negativeIndex = new ArrayList<Integer>();
			StringTokenizer token = new StringTokenizer(line, " ");
			int value = 0;
			while (token.hasMoreTokens()) {
				value = Integer.parseInt(token.nextToken());
				// Negative values on either index line are dropped.
				if (value >= 0)
					positiveIndex.add(value);
			}
			while ((line = nextLine(br, propertyFile)).startsWith("//"))
				;
			token = new StringTokenizer(line, " ");
			while (token.hasMoreTokens()) {
				value = Integer.parseInt(token.nextToken());
				if (value >= 0)
					negativeIndex.add(value);
			}
			Property property = new Property();
			property.setExpressions(positiveIndex, negativeIndex);
			properties[pbnIndex].add(property);
			tmp = 0;
			while ((line = nextLine(br, propertyFile)).startsWith("//"))
				;
			// With PE_measurement 1 the measurement is the mean of all space-separated values, so
			// "0.2 0.4" gives 0.3. With 0, only the first value is used.
			if (PE_measurement == 1) {
				String[] strs = line.split(" ");
				for (int i = 0; i < strs.length; i++)
					tmp += Double.parseDouble(strs[i]);
				tmp /= strs.length;
				measurementData[pbnIndex].add(tmp);
			} else if (PE_measurement == 0)
				measurementData[pbnIndex].add(Double.parseDouble(line.split(" ")[0]));
			while ((line = nextLine(br, propertyFile)).startsWith("//"))
				;
			weight[pbnIndex].add(Double.parseDouble(line));
			// Placeholder zeros keep the fitted-data lists as long as the measurement list before
			// any evaluation has run.
			lastFittedData[pbnIndex].add(0.0);
			bestFittedData[pbnIndex].add(0.0);
		}
		br.close();
		assalog.println("Finish assigning measurement data for fitting.");
	}

	/**
	 * Returns the weighted squared error averaged over all properties of all PBNs, or 0 when there
	 * are no properties.
	 */
	public double squareMean(double[] position) throws Exception {
		double[] steadys = null;
		double sum = 0.0;
		double fitness = 0.0;
		double tmp;
		List<double[]> cij;
		double[] cijElement;
		int divisor = 0;
		List<Property> tmpProperty = new ArrayList<Property>();
		for (int index = 0; index < pbns.size(); index++) {
			cij = pbns.get(index).getCij();

			for (int i = 0; i < parameterIndices.size(); i++) {
				cijElement = cij.get(parameterIndices.get(i)[0]);
				sum = 0.0;
				for (int j = 0; j < cijElement.length - 1; j++) {
					// Each node takes its slice from the position, and its last probability is 1
					// minus the slice sum. For example, slice [0.2, 0.5] for a three-function node
					// gives [0.2, 0.5, 0.3].
					cijElement[j] = position[cumPositionIndex[i] + j];
					sum += cijElement[j];
				}
				cijElement[cijElement.length - 1] = 1.0 - sum;
			}

			// Engines 2 and 3 get all of the PBN's properties in one run, and the first row of the
			// result is read. The other engines run once per property, keeping each run's first
			// value.
			if (simulationMethod == 2 || simulationMethod == 3) {
				tmpProperty.clear();
				for (Property e : properties[index]) {
					tmpProperty.add(e);
				}
				ts.setExpressions(tmpProperty);
				steadys = ts.run(pbns.get(index), true)[0];
			} else {
				steadys = new double[properties[index].size()];
				for (int i = 0; i < steadys.length; i++) {
					tmpProperty.clear();
					tmpProperty.add(properties[index].get(i));
					ts.setExpressions(tmpProperty);
					steadys[i] = ts.run(pbns.get(index))[0];
				}
			}

			sum = 0.0;
			lastFittedData[index].clear();
			for (int i = 0; i < steadys.length; i++) {
				// Example: weight 2, steady-state 0.4 and measurement 0.5 give (2 × -0.1)^2 =
				// 0.04.
				tmp = weight[index].get(i) * (steadys[i] - measurementData[index].get(i));
				sum += tmp * tmp;
				lastFittedData[index].add(steadys[i]);
			}
			// The divisor counts properties across all PBNs, so the result is a mean over
			// properties rather than over PBNs.
			divisor += steadys.length;
			fitness += sum;
		}
		if (divisor == 0)
			fitness = 0;
		else
			fitness = fitness / divisor;
		// lastPosition keeps a reference to the caller's array, not a copy.
		lastPosition = position;
		// The fitted data is copied only when the new fitness is strictly better, so later
		// evaluations cannot overwrite the stored best.
		if(isBetterThan(bestFit, fitness)) {
			bestFit = fitness;
			for (int index = 0; index < pbns.size(); index++) {
				bestFittedData[index].clear();
				for(Double d:lastFittedData[index]) {
					bestFittedData[index].add(d);
				}
			}
		}
		return fitness;
	}

	@Override
	public double evaluate(double[] position) {
		double result = 0.0;
		// Only evaluateMethod 0 computes a fitness; any other value returns 0.0.
		switch (evaluateMethod) {
		case 0:
			try {
				result = squareMean(position);
			} catch (Exception e) {
				assalog.println("Error happens when evaluating a position: " + e.getLocalizedMessage());
				e.printStackTrace();
				// a failed position gets the worst fitness, never a perfect one
				result = maximize ? 0.0 : Double.MAX_VALUE;
			}
			break;
		default:

		}
		return result;
	}

	public void setBestFit(double bestFit) {
		this.bestFit = bestFit;
	}

	@Override
	public PBNFitnessFunction clone() throws CloneNotSupportedException {
		// The copy gets its own fitted-data lists, property lists and simulation engine. It shares
		// the PBNs, measurement data, parameter indices, offsets, weights and the Property objects
		// themselves.
		PBNFitnessFunction fitnessFunction = new PBNFitnessFunction(assalog, type, PE_measurement);

		fitnessFunction.setEvaluateMethod(evaluateMethod);
		fitnessFunction.setPBNs(pbns);
		fitnessFunction.setMeasurementData(measurementData);
		// setPBNs must come first, because setParameterIndices rebuilds the offsets and a start
		// position from the first PBN. Both are then replaced by this object's values.
		fitnessFunction.setParameterIndices(parameterIndices);
		fitnessFunction.setCumPositionIndex(cumPositionIndex);

		double [] lastPosition = this.lastPosition.clone();
		fitnessFunction.setLastPosition(lastPosition);
		@SuppressWarnings("unchecked")
		List<Double>[] bestFittedData = new ArrayList[this.bestFittedData.length];

		@SuppressWarnings("unchecked")
		List<Double>[] lastFittedData = new ArrayList[this.lastFittedData.length];
		for(int i=0;i<this.bestFittedData.length;i++) {
			bestFittedData[i] = new ArrayList<Double>();
			for(Double d:this.bestFittedData[i]) {
				bestFittedData[i].add(d);
			}

			lastFittedData[i] = new ArrayList<Double>();
			for(Double d:this.lastFittedData[i]) {
				lastFittedData[i].add(d);
			}
		}
		fitnessFunction.setBestFittedData(bestFittedData);
		fitnessFunction.setLastFittedData(lastFittedData);

		@SuppressWarnings("unchecked")
		List<Property>[] properties = new ArrayList[this.properties.length];
		for(int i=0; i<this.properties.length;i++) {
			properties[i]  = new ArrayList<Property>();
			for(Property p:this.properties[i]) {
				properties[i].add(p);
			}
		}

		fitnessFunction.setProperties(properties);
		try {
			fitnessFunction.setSimulationMethod(precision, confidence, simulationMethod, additionalPara);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// setMaximize resets bestFit, so the best fit is copied only after it.
		fitnessFunction.setMaximize(maximize);

		fitnessFunction.setBestFit(bestFit);

		fitnessFunction.setWeight(weight);

		return fitnessFunction;
	}

	@Override
	public void setMaximize(boolean maximize) {
		this.maximize = maximize;
		if(maximize) {
			bestFit = 0.0;
		}
		else {
			bestFit = Double.MAX_VALUE;
		}
	}
	
}
