/*
 * Logger compares levels by declaration order, so reordering the constants changes which records
 * pass the configured level; STAT never takes part in that comparison.
 */
package com.esri.arcgis.discovery.logging;

/**
 * Log levels, declared from the most detailed to the most severe: a logger
 * writes a record when its level is at or after the configured one.
 * {@link #STAT} records are statistics; they always go to the statistics
 * folder (see {@link Logger}), whatever the configured level.
 */
public enum Level
{
	DEBUG,
	VERBOSE,
	FINE,
	INFO,
	WARNING,
	SEVERE,
	STAT
}
