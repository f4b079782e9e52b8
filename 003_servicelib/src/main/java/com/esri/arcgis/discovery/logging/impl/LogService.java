/*
 * Keeps the process-wide current log service in a volatile static field. LogServiceLoader sets and
 * clears it, and every Logger reads it on each call; while it is set, its settings and machine
 * name override the loggers' defaults.
 */
package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;

/**
 * The log service of a machine: holds the logging settings that every logger
 * of the machine follows. It lives in the node agent's process, one per server
 * home (a process has one server home), created by {@link LogServiceLoader}.
 */
public class LogService implements LogServiceMXBean
{
	private static volatile LogService current;

	private volatile LogConfig config;
	private final String machineName;

	LogService(LogConfig config, String machineName)
	{
		this.config = config;
		this.machineName = machineName;
	}

	/** The running log service of the server home whose etc folder is given, or null when none runs. */
	public static LogServiceMXBean getLogServiceMXBean(String etcDir)
	{
		return current;
	}

	/** The running log service, or null. */
	public static LogService getLogService()
	{
		return current;
	}

	static void setLogService(LogService service)
	{
		current = service;
	}

	@Override
	public void configure(LogConfig config)
	{
		// A null configuration is ignored, so configure cannot clear the settings.
		if (config != null)
			this.config = config;
	}

	public LogConfig getConfig()
	{
		return config;
	}

	public String getMachineName()
	{
		return machineName;
	}
}
