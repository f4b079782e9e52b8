/*
 * A Request subclass with no fields; its type alone carries the meaning.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Request;

/**
 * A request that asks the worker taking it to stop.
 */
public class ShutdownRequest extends Request
{
	private static final long serialVersionUID = 1L;
}
