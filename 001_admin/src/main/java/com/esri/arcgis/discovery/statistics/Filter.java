/*
 * Machine filter for statistics reads, in which an empty collection stands for all machines.
 */
package com.esri.arcgis.discovery.statistics;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Limits the statistics read to those of the given machines; no machine names means all machines.
 */
public class Filter
{
	private final Collection<String> machineNames;

	public Filter(Collection<String> machineNames)
	{
		// Null becomes an empty list, so getMachineNames never returns null. A collection that is
		// given is kept as the same object, not copied.
		this.machineNames = machineNames == null ? new ArrayList<String>() : machineNames;
	}

	public Collection<String> getMachineNames()
	{
		return machineNames;
	}
}
