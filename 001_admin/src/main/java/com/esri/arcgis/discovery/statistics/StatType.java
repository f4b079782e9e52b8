/*
 * Three categories that select which statistics records a reader keeps.
 */
package com.esri.arcgis.discovery.statistics;

/**
 * The kinds of statistics records: request usage of services, running instances of services, and the
 * start/stop events of services.
 */
public enum StatType
{
	USAGE_STAT,
	INSTANCE_STAT,
	LIFECYCLE_STAT
}
