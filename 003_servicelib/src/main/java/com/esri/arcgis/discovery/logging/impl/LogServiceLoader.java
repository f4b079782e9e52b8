/*
 * Starts and stops the process's single log service. Creating one makes the log and statistics
 * folders and replaces any service already current; destroying clears the current one, after which
 * loggers fall back to their own default settings.
 */
package com.esri.arcgis.discovery.logging.impl;

import java.io.File;

import com.esri.arcgis.discovery.logging.LogConfig;

/** Starts and stops the log service of this machine. */
public class LogServiceLoader
{
	private LogServiceLoader()
	{
	}

	/**
	 * Starts the log service with the given settings (the default settings for
	 * the given log and statistics folders when none are given) and creates
	 * those folders.
	 */
	public static LogServiceMXBean createLogService(LogConfig config, String logConfigFilePath, String logDir,
			String statsDir, String machineName, LogServiceType type)
	{
		if (config == null)
			config = LogConfig.defaultLogConfig(logDir, statsDir);
		// The folders are made from the logDir and statsDir arguments, even when a given config
		// names other folders.
		new File(logDir).mkdirs();
		new File(statsDir).mkdirs();
		LogService service = new LogService(config, machineName);
		LogService.setLogService(service);
		return service;
	}

	/** Stops the log service of the server home whose etc folder is given. */
	public static void destroyLogService(String etcDir)
	{
		LogService.setLogService(null);
	}
}
