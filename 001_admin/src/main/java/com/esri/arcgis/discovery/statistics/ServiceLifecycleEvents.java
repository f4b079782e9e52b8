/*
 * Collects one service's start and stop events, possibly from several machines, in the order added
 * until sort is called.
 */
package com.esri.arcgis.discovery.statistics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The start and stop events of one service, from one or more machines.
 */
public class ServiceLifecycleEvents
{
	private final List<ServiceLifeTimeEvent> events = new ArrayList<ServiceLifeTimeEvent>();

	public List<ServiceLifeTimeEvent> getServiceLifetimeEvents()
	{
		// Returns the live list, so callers such as StatisticsReader add to it directly.
		return events;
	}

	public void merge(ServiceLifecycleEvents other)
	{
		if (other != null)
			events.addAll(other.events);
	}

	/** Puts the events in time order. */
	public void sort()
	{
		// List.sort is stable, so events with equal timestamps keep their insertion order.
		events.sort(Comparator.comparingLong(e -> e.timestamp));
	}
}
