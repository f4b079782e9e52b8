/*
 * A Response subclass with no fields of its own, serialized as a bare response.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Response;

/**
 * A response without content, e.g. one that only carries an exception.
 */
public class EmptyResponse extends Response
{
	private static final long serialVersionUID = 1L;
}
