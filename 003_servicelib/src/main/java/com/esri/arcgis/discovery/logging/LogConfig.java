/*
 * Holds one machine's logging settings. The log folder is fixed, while the level and statistics
 * settings may be replaced at run time; they are volatile so that a change made through the log
 * service is seen by logging threads without locking.
 */
package com.esri.arcgis.discovery.logging;

import java.io.File;
import java.io.Serializable;

import com.esri.arcgis.discovery.statistics.StatConfig;

/**
 * Settings of logging on a machine: the log folder, the level and the
 * statistics settings.
 */
public class LogConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Levels before WARNING in declaration order (DEBUG, VERBOSE, FINE, INFO) are dropped under
	 * the default settings.
	 */
	private static final Level DEFAULT_LEVEL = Level.WARNING;
	private static final String ERROR_REPORTS_FOLDER = "errorreports";

	private final String logDir;
	private volatile Level logLevel;
	private volatile StatConfig statConfig;

	public LogConfig(String logDir, Level logLevel, StatConfig statConfig)
	{
		this.logDir = logDir;
		this.logLevel = logLevel;
		this.statConfig = statConfig;
	}

	public static LogConfig defaultLogConfig(String logDir, String statsDir)
	{
		return new LogConfig(logDir, DEFAULT_LEVEL, StatConfig.defaultStatConfig(statsDir));
	}

	public String getLogDir()
	{
		return logDir;
	}

	public Level getLogLevel()
	{
		return logLevel;
	}

	public void setLogLevel(Level logLevel)
	{
		this.logLevel = logLevel;
	}

	public StatConfig getStatConfig()
	{
		return statConfig;
	}

	public void setStatConfig(StatConfig statConfig)
	{
		this.statConfig = statConfig;
	}

	/** The folder for error reports of the given machine, under the log folder. */
	public String getErrorReportsDirOnMachine(String machine)
	{
		// For log folder /logs and machine m1 on a system with '/' as separator this gives
		// /logs/m1/errorreports.
		return logDir + File.separator + machine + File.separator + ERROR_REPORTS_FOLDER;
	}
}
