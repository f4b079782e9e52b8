/*
 * Accumulates one time slice's counters from statistics records through add, and merges slices or
 * machines through include. Every request code raises the total. Response times and running
 * instances feed Statistic objects that keep a count, a maximum and a sum, from which the average
 * is derived.
 */
package com.esri.arcgis.discovery.statistics;

/**
 * The statistics of one service in one time slice: request counts, response times (seconds) and running
 * instances (sampled).
 */
public class ServiceStatistics
{
	/** Count, maximum and sum of a series of values. */
	public static class Statistic
	{
		private long count;
		private double maximum;
		private double sum;

		Statistic()
		{
		}

		void add(double value)
		{
			// The first value sets the maximum outright instead of being compared with the field's
			// initial 0. Adding 2.5 and then 1.0 gives count 2, maximum 2.5, sum 3.5 and average
			// 1.75.
			maximum = count == 0 ? value : Math.max(maximum, value);
			count++;
			sum += value;
		}

		void include(Statistic other)
		{
			// An empty other is skipped so that its 0 maximum is never taken; when this one is
			// empty, it adopts the other's maximum.
			if (other.count == 0)
				return;
			maximum = count == 0 ? other.maximum : Math.max(maximum, other.maximum);
			count += other.count;
			sum += other.sum;
		}

		public long getCount()
		{
			return count;
		}

		public double getMaximum()
		{
			return maximum;
		}

		public double average()
		{
			// Returns 0 for no values instead of the NaN that 0/0 would give.
			return count == 0 ? 0 : sum / count;
		}
	}

	private long totalRequests;
	private long failedRequests;
	private long usageTimedoutRequests;
	private long waitTimedoutRequests;
	private final Statistic responseTimes = new Statistic();
	private final Statistic runningInstances = new Statistic();

	public ServiceStatistics()
	{
	}

	public ServiceStatistics(ServiceStatistics other)
	{
		include(other);
	}

	/** Adds the statistics of the other (e.g. of another machine) to these. */
	public void include(ServiceStatistics other)
	{
		totalRequests += other.totalRequests;
		failedRequests += other.failedRequests;
		usageTimedoutRequests += other.usageTimedoutRequests;
		waitTimedoutRequests += other.waitTimedoutRequests;
		responseTimes.include(other.responseTimes);
		runningInstances.include(other.runningInstances);
	}

	/** Counts one statistics record in. */
	void add(StatLogCode code, double value)
	{
		switch (code)
		{
		// Every request code raises totalRequests, but only completed requests add a response
		// time, and a NaN value still counts the request. Completed 0.2, completed 0.4 and failed
		// give total 3, failed 1, response count 2, maximum 0.4 and average about 0.3.
		case REQUEST_COMPLETED:
			totalRequests++;
			if (!Double.isNaN(value))
				responseTimes.add(value);
			break;
		case REQUEST_FAILED:
			totalRequests++;
			failedRequests++;
			break;
		case REQUEST_USAGE_TIMEDOUT:
			totalRequests++;
			usageTimedoutRequests++;
			break;
		case REQUEST_WAIT_TIMEDOUT:
			totalRequests++;
			waitTimedoutRequests++;
			break;
		// Instance samples do not count as requests.
		case INSTANCES_RUNNING:
			if (!Double.isNaN(value))
				runningInstances.add(value);
			break;
		// Lifecycle codes change nothing here.
		default:
			break;
		}
	}

	public long getTotalRequests()
	{
		return totalRequests;
	}

	public long getFailedRequests()
	{
		return failedRequests;
	}

	public long getUsageTimedoutRequests()
	{
		return usageTimedoutRequests;
	}

	public long getWaitTimedoutRequests()
	{
		return waitTimedoutRequests;
	}

	public Statistic getResponseTimesStatistic()
	{
		return responseTimes;
	}

	public Statistic getRunningInstancesStatistic()
	{
		return runningInstances;
	}
}
