/*
 * Builds one StatisticsReader per .stat file in the folder for the requested type, leaving out
 * machines that have no matching records.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The statistics folder: one file {@code <machine>.stat} per machine, written by the logging from the
 * {@link com.esri.arcgis.discovery.logging.Level#STAT} records (see the logging's Logger for the line format).
 */
public class StatisticsStore
{
	static final String STAT_FILE_SUFFIX = ".stat";

	private final File dir;
	private Logger logger;

	public StatisticsStore(String dir)
	{
		this.dir = new File(dir);
	}

	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	/**
	 * @return a reader of the records of that type for each machine that has any
	 */
	public List<StatisticsReader> getReaders(StatType type)
	{
		List<StatisticsReader> readers = new ArrayList<StatisticsReader>();
		// A missing folder or a listing failure gives null, which is returned as an empty list.
		File[] files = dir.listFiles((d, name) -> name.endsWith(STAT_FILE_SUFFIX));
		if (files == null)
			return readers;
		// Files are sorted by path so that readers come back in file-name order.
		Arrays.sort(files);
		for (File file : files)
		{
			// The logger may still be null if setLogger was never called; the reader checks for
			// that.
			StatisticsReader reader = new StatisticsReader(file, type, logger);
			if (reader.getTimeSpan() != null)
				readers.add(reader);
		}
		return readers;
	}
}
