/*
 * Maps each statistics code to the StatType it is filed under. StatisticsReader keeps a record
 * only when its code's type equals the type asked for, and ServiceStatistics.add interprets the
 * record's value according to its code.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Codes of statistics records ({@link com.esri.arcgis.discovery.logging.Level#STAT}); each belongs to one
 * {@link StatType}. The value of a record is the response time in seconds for a completed request and the
 * number of running instances for {@link #INSTANCES_RUNNING}; the other codes count one each.
 */
public enum StatLogCode implements LogCode
{
	REQUEST_COMPLETED(StatType.USAGE_STAT),
	REQUEST_FAILED(StatType.USAGE_STAT),
	REQUEST_USAGE_TIMEDOUT(StatType.USAGE_STAT),
	REQUEST_WAIT_TIMEDOUT(StatType.USAGE_STAT),
	INSTANCES_RUNNING(StatType.INSTANCE_STAT),
	SERVICE_STARTED(StatType.LIFECYCLE_STAT),
	SERVICE_STOPPED(StatType.LIFECYCLE_STAT);

	private final StatType type;

	StatLogCode(StatType type)
	{
		this.type = type;
	}

	public StatType getType()
	{
		return type;
	}
}
