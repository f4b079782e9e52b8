/*
 * Kinds of process a log service is created for; SERVER is the only one.
 */
package com.esri.arcgis.discovery.logging.impl;

/** The kind of process a log service serves. */
public enum LogServiceType
{
	SERVER
}
