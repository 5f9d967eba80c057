/*
 * What a computation (dashboard analytics) of a log's data computes: its time step and which
 * results it runs and merges.
 */
package zalmerio.eye.computation;

import java.io.Serializable;

/**
 * Holds computation options through setters only. Until a setter is called, each field keeps its
 * Java default: zero steps and every flag false.
 */
public class ComputationQuery implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The time step of the computation; it stays 0 unless setSteps is called.
	 */
	protected long steps;
	protected boolean runComputation;
	protected boolean runStatistics;
	protected boolean runKnowledge;
	protected boolean runAnalytics;
	/**
	 * Nothing here reads ComputationConfiguration, so both merge flags stay false even though
	 * those settings default to true; the caller must copy them in.
	 */
	protected boolean mergeHourResults;
	protected boolean mergeDayResults;

	public void setSteps(long steps) {
		this.steps = steps;
	}

	public void setRunComputation(boolean runComputation) {
		this.runComputation = runComputation;
	}

	public void setRunStatistics(boolean runStatistics) {
		this.runStatistics = runStatistics;
	}

	public void setRunKnowledge(boolean runKnowledge) {
		this.runKnowledge = runKnowledge;
	}

	public void setRunAnalytics(boolean runAnalytics) {
		this.runAnalytics = runAnalytics;
	}

	public void setMergeHourResults(boolean mergeHourResults) {
		this.mergeHourResults = mergeHourResults;
	}

	public void setMergeDayResults(boolean mergeDayResults) {
		this.mergeDayResults = mergeDayResults;
	}
}
