package garviZa;

import PBN.BitSetPBNIO;
import PBN.PBN_2;

import java.util.ArrayList;
import java.util.List;

import userInterface.AssaLog;

/**
 * Base of the estimation strategies. Subclasses implement run on already loaded PBNs.
 */
public abstract class Estimate {
	protected AssaLog assalog;
	protected List<Double>[] bestFittedData;
	protected List<Double>[] measurementData;
	protected int type;
	protected int PE_measurement;
	/**
	 * The defaults 0.0 and Integer.MAX_VALUE apply unless a setter changes them.
	 */
	protected double stopThreshold = 0.0;
	protected int maxIterations = Integer.MAX_VALUE;

	public Estimate(AssaLog assalog, int type, int PE_measurement) {
		this.assalog = assalog;
		this.type = type;
		this.PE_measurement = PE_measurement;
	}

	/**
	 * type and PE_measurement stay 0 with this constructor.
	 */
	public Estimate(AssaLog assalog) {
		this.assalog = assalog;
	}

	/**
	 * Sets the stop threshold of the estimation.
	 * @param stopThreshold
	 */
	public void setStopThreshold(double stopThreshold) {
		this.stopThreshold = stopThreshold;
	}

	/**
	 *
	 * @return The fit data of the best particle. Each term of the array corresponds to one PBN.
	 */
	public List<Double>[] getBestFittedData() {
		return bestFittedData;
	}

	/**
	 *
	 * @return reference data
	 */
	public List<Double>[] getMeasurementData() {
		return measurementData;
	}

	/**
	 * Loads the PBNs from the given files and runs the estimation on them.
	 */
	public double run(String[] fileName, String parameterFile, String propertyFile, double precision,
					  double confidence, int simulationMethod, int m, boolean parallel, int evaluateMethod, int numberParticles,
					  int numberIterations, int startPolicy, boolean adaptive) throws Exception {
		List<PBN_2> pbns = new ArrayList<>();
		BitSetPBNIO io = new BitSetPBNIO(assalog);
		assalog.println("Loading models for parameter estimation now.");
		// PBNs are loaded in file order, so list index i matches fileName[i]. Any load failure
		// propagates.
		for (int i = 0; i < fileName.length; i++) {
			PBN_2 pbn = io.loadPBN(fileName[i]);
			pbns.add(pbn);
		}
		return run(pbns, parameterFile, propertyFile, precision, confidence, simulationMethod, m, parallel, evaluateMethod, numberParticles, numberIterations, startPolicy, adaptive);
	}

	public abstract double run(List<PBN_2> pbns, String parameterFile, String propertyFile, double precision,
							   double confidence, int simulationMethod, int m, boolean parallel, int evaluateMethod, int numberParticles,
							   int numberIterations, int startPolicy, boolean adaptive) throws Exception;

}
