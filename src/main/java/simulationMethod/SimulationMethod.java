package simulationMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.function.BiFunction;

import PBN.BitSetPBN;
import PBN.PBN_2;
import PBN.Property;
import userInterface.AssaLog;

/**
 * A steady-state engine: it gives the long-run probability of each property of a PBN, either
 * estimated from simulated trajectories (to the precision at the confidence level) or computed
 * from the transition matrix.
 */
public abstract class SimulationMethod {
	protected AssaLog assalog;
	protected PBN_2 pbn;
	protected List<Property> expressions;
	/**
	 * The precision is a half-width, so 0.01 means each estimate is within plus or minus 0.01 at
	 * 95% confidence.
	 */
	protected double precision = 0.01, confidence = 0.95;
	protected boolean enableOutput = true;
	/** What row 1 of a run's result counts, as printed. */
	protected String sizeName = "sample size";

	/**
	 * @param assalog
	 *            where each run prints its results while output is enabled.
	 */
	public SimulationMethod(AssaLog assalog) {
		this.assalog = assalog;
	}

	/**
	 * Set the PBN used by a run that is handed no PBN (null).
	 */
	public void setPBN(PBN_2 pbn) {
		this.pbn = pbn;
	}

	/**
	 * @param parameters
	 *            {precision, confidence}: the half-width of the confidence interval of each
	 *            estimate and its confidence level.
	 */
	public void setParameters(double[] parameters) {
		precision = parameters[0];
		// A one-element array sets the precision only; the confidence keeps its value.
		if (parameters.length > 1) {
			confidence = parameters[1];
		}
	}

	/**
	 * @param enableOutput
	 *            true to print estimates, sample sizes and time of each run to the log.
	 */
	public void setEnableOutput(boolean enableOutput) {
		this.enableOutput = enableOutput;
	}

	/**
	 * @param expressions
	 *            the properties whose steady-state probabilities a run gives.
	 */
	public void setExpressions(List<Property> expressions) {
		this.expressions = expressions;
	}

	/**
	 * Give the steady-state probabilities of the properties.
	 * 
	 * @param pbn
	 *            the PBN, or null for the one set by setPBN.
	 * @param all
	 *            true for every property, false for the first one only.
	 * @return row 0 the probability of each property, row 1 the sample size behind each (the
	 *         exact methods give their count of iterations).
	 */
	public abstract double[][] run(PBN_2 pbn, boolean all);

	/**
	 * @return the probability of each property: row 0 of run(pbn, true).
	 */
	public double[] run(PBN_2 pbn) {
		return run(pbn, true)[0];
	}

	/**
	 * The frame of every run: picks the PBN and properties, times the engine and prints what it
	 * gives. The engines are BitSetPBNs underneath, since stepping a state needs nextState.
	 */
	protected double[][] timed(PBN_2 pbn, boolean all, BiFunction<BitSetPBN, List<Property>, double[][]> engine) {
		// A null PBN keeps the one already set, so later runs reuse the last PBN given.
		if (pbn != null) {
			this.pbn = pbn;
		}
		// With no properties set, the list is empty. With all false, only the first property is
		// used, and an empty list stays empty. subList is a view of expressions, not a copy.
		List<Property> props = expressions == null ? new ArrayList<Property>()
				: all || expressions.isEmpty() ? expressions : expressions.subList(0, 1);
		long t0 = System.nanoTime();
		// A PBN_2 that is not a BitSetPBN fails this cast with ClassCastException; null passes the
		// cast as null.
		double[][] result = engine.apply((BitSetPBN) this.pbn, props);
		if (enableOutput && assalog != null) {
			assalog.println(getClass().getSimpleName() + ": steady-state probabilities");
			for (int p = 0; p < props.size(); p++) {
				// a row 2 is the thinning k the two-state engines chose
				assalog.println(String.format(Locale.ROOT, "property %d: estimate %.6f, %s %d", p + 1, result[0][p],
						sizeName, (long) result[1][p]) + (result.length > 2 ? ", k " + (long) result[2][p] : ""));
			}
			assalog.println(String.format(Locale.ROOT, "time: %.3f s", (System.nanoTime() - t0) / 1e9));
		}
		return result;
	}

	/**
	 * Run the tasks on up to the given number of threads and wait for all. A fresh pool per call
	 * keeps no idle threads between runs; its cost is small beside a simulation round. It is a
	 * ForkJoinPool because the main window's Cancel stops the threads named after it.
	 * 
	 * @throws CancellationException
	 *             when the calling thread is interrupted (the user cancelled the task).
	 */
	protected static void inParallel(int threads, List<Runnable> tasks) {
		// With one thread or one task, the tasks run on the calling thread, with no pool and no
		// interrupt check.
		if (threads <= 1 || tasks.size() <= 1) {
			tasks.forEach(Runnable::run);
			return;
		}
		// Never more threads than tasks.
		ExecutorService pool = new ForkJoinPool(Math.min(threads, tasks.size()));
		try {
			List<Callable<Object>> calls = new ArrayList<Callable<Object>>();
			for (Runnable t : tasks) {
				calls.add(Executors.callable(t));
			}
			// invokeAll waits for every task; get then rethrows the first failure in task order.
			for (Future<Object> f : pool.invokeAll(calls)) {
				f.get();
			}
		} catch (InterruptedException e) {
			// Restore the interrupt flag so that callers further up still see the cancel.
			Thread.currentThread().interrupt();
			throw new CancellationException("Simulation interrupted.");
		} catch (ExecutionException e) {
			// Rethrow what the task threw, so that an OutOfMemoryError stays one.
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
					: new IllegalStateException(e.getCause());
		} finally {
			// shutdownNow interrupts any task still running after an interrupt.
			pool.shutdownNow();
		}
	}
}
