/*
 * Parses one machine's statistics file in full in the constructor, keeping only well-formed
 * records of the requested type and tracking their earliest and latest times. getData then sorts
 * the records into caller-given time slices per resource as ServiceStatistics. getLifecycleData
 * collects start and stop events per resource.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Reads back the statistics records of one type from one machine's statistics file. A line is
 * {@code <time ms> TAB <machine> TAB <source> TAB <code> TAB <value> [TAB <parameter>]...}; the source is the
 * resource (service) the record is about.
 */
public class StatisticsReader
{
	private static class Record
	{
		long time;
		String source;
		StatLogCode code;
		double value;
	}

	private final String machineName;
	private final List<Record> records = new ArrayList<Record>();
	private TimeSpan timeSpan;

	StatisticsReader(File file, StatType type, Logger logger)
	{
		String name = file.getName();
		// The machine name is the file name minus the suffix, so gis1.stat gives gis1; the machine
		// field inside each line is not used.
		this.machineName = name.substring(0, name.length() - StatisticsStore.STAT_FILE_SUFFIX.length());
		List<String> lines;
		try
		{
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			if (logger != null)
				logger.debug(e);
			// An unreadable file leaves no records and a null time span, which makes
			// StatisticsStore drop this reader.
			return;
		}
		long first = Long.MAX_VALUE;
		long last = Long.MIN_VALUE;
		for (String line : lines)
		{
			String[] fields = line.split("\t");
			// Lines with fewer than five tab-separated fields are skipped, and any fields after
			// the value are ignored.
			if (fields.length < 5)
				continue;
			Record r = new Record();
			try
			{
				r.time = Long.parseLong(fields[0]);
				r.code = StatLogCode.valueOf(fields[3]);
				r.value = Double.parseDouble(fields[4]);
			}
			catch (IllegalArgumentException e)
			{
				if (logger != null)
					logger.debug(e);
				continue;
			}
			// The type filter runs after parsing, so a malformed line of another type is still
			// logged before being skipped.
			if (r.code.getType() != type)
				continue;
			r.source = fields[2];
			records.add(r);
			first = Math.min(first, r.time);
			last = Math.max(last, r.time);
		}
		// The end is one past the last record's time so that the half-open check in getData
		// includes the last record; records at 1000 and 5000 give start 1000 and end 5001.
		if (!records.isEmpty())
			timeSpan = new TimeSpan(first, last + 1);
	}

	/**
	 * @return the span from the first record to the last, or null if there are none
	 */
	public TimeSpan getTimeSpan()
	{
		return timeSpan;
	}

	public String getMachineName()
	{
		return machineName;
	}

	/**
	 * @return for each of the resources that has records in the slices, its statistics per slice (null where a
	 *         slice has none)
	 */
	public HashMap<String, ServiceStatistics[]> getData(Set<String> resources, TimeSpan[] slices)
	{
		HashMap<String, ServiceStatistics[]> data = new HashMap<String, ServiceStatistics[]>();
		for (Record r : records)
		{
			if (!resources.contains(r.source))
				continue;
			for (int i = 0; i < slices.length; i++)
			{
				// Slices are half-open, [start, end), and a record counts only in the first slice
				// that matches, so overlapping slices never count it twice. Records outside every
				// slice, or of resources not asked for, are dropped. A resource with no record in
				// any slice is absent from the map.
				if (r.time >= slices[i].startTime() && r.time < slices[i].endTime())
				{
					// Each resource gets an array with one entry per slice, created on its first
					// record. An entry stays null until a record falls in that slice.
					ServiceStatistics[] stats = data.computeIfAbsent(r.source, k -> new ServiceStatistics[slices.length]);
					if (stats[i] == null)
						stats[i] = new ServiceStatistics();
					stats[i].add(r.code, r.value);
					break;
				}
			}
		}
		return data;
	}

	/**
	 * @return the start and stop events of each of the resources that has any
	 */
	public HashMap<String, ServiceLifecycleEvents> getLifecycleData(Set<String> resources)
	{
		HashMap<String, ServiceLifecycleEvents> data = new HashMap<String, ServiceLifecycleEvents>();
		for (Record r : records)
		{
			if (!resources.contains(r.source))
				continue;
			// Codes other than start and stop map to 0 and are ignored. Events stay in file order
			// and are not sorted here.
			int event = r.code == StatLogCode.SERVICE_STARTED ? ServiceLifeTimeEvent.STARTED
					: r.code == StatLogCode.SERVICE_STOPPED ? ServiceLifeTimeEvent.STOPPED : 0;
			if (event != 0)
				data.computeIfAbsent(r.source, k -> new ServiceLifecycleEvents()).getServiceLifetimeEvents()
						.add(new ServiceLifeTimeEvent(event, r.time));
		}
		return data;
	}
}
