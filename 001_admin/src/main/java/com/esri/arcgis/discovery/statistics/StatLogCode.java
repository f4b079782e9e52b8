package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Codes of statistics records. The logged text is the code's name, followed by its parameters (see LogCode).
 */
public enum StatLogCode implements LogCode {

	INSTANCES_RUNNING;
}
