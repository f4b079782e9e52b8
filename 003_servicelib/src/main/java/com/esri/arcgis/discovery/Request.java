package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * Base of every request handed to a service or utility object (it crosses
 * process borders, so it is serializable).
 */
public class Request implements Serializable
{
	private static final long serialVersionUID = 1L;
}
