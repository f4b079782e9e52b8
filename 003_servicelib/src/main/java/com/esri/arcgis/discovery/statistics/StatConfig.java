/*
 * Immutable, serializable pair of a statistics folder and a sampling interval. The factory pairs a
 * given folder with the default interval of 1. Both values are stored as given, so a null folder
 * or a non-positive interval is not rejected here.
 */
package com.esri.arcgis.discovery.statistics;

import java.io.Serializable;

/**
 * Where statistics records are written and how often they are sampled
 * (in minutes). Part of the {@link com.esri.arcgis.discovery.logging.LogConfig}.
 */
public class StatConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final int DEFAULT_SAMPLING_INTERVAL = 1;

	private final String statisticsDir;
	private final int samplingInterval;

	public StatConfig(String statisticsDir, int samplingInterval)
	{
		this.statisticsDir = statisticsDir;
		this.samplingInterval = samplingInterval;
	}

	public static StatConfig defaultStatConfig(String statsDir)
	{
		return new StatConfig(statsDir, DEFAULT_SAMPLING_INTERVAL);
	}

	public String getStatisticsDir()
	{
		return statisticsDir;
	}

	public int getSamplingInterval()
	{
		return samplingInterval;
	}
}
