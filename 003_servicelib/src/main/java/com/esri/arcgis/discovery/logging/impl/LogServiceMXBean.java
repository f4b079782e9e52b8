package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;

/** Management view of the log service of a machine. */
public interface LogServiceMXBean
{
	/** Applies the given settings to every logger of the machine. */
	void configure(LogConfig config);
}
