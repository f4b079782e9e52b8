/*
 * A service start or stop event, held in public mutable fields, with the kind encoded as 1 or 2.
 */
package com.esri.arcgis.discovery.statistics;

/**
 * A service was started ({@link #STARTED}) or stopped ({@link #STOPPED}) at a time (ms since 1970).
 */
public class ServiceLifeTimeEvent
{
	public static final int STARTED = 1;
	public static final int STOPPED = 2;

	public int event;
	public long timestamp;

	public ServiceLifeTimeEvent(int event, long timestamp)
	{
		this.event = event;
		this.timestamp = timestamp;
	}
}
