/*
 * Serializable request base holding the environment map, request URL, folder name and credential;
 * subclasses add the body.
 */
package com.esri.arcgis.discovery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every request handed to a service or utility object (it crosses
 * process borders, so it is serializable). It carries the caller's
 * environment properties, request URL, folder and credential.
 */
public class Request implements Serializable
{
	/**
	 * Serialization checks this number, so both sides of a process border must share compatible
	 * versions of these fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Final and returned as is by getAllEnvProperties, so changes made through the returned map
	 * change the request itself.
	 */
	private final Map<String, String> envProperties = new HashMap<String, String>();
	private String requestURL;
	private String folderName;
	/**
	 * Must itself be serializable, as SecurityCredential is, or serializing the request fails.
	 */
	private SecurityCredential securityCredential;

	public Map<String, String> getAllEnvProperties()
	{
		return envProperties;
	}

	public void setEnvProperty(String name, String value)
	{
		// Setting a name again replaces its value; HashMap accepts a null name or value.
		envProperties.put(name, value);
	}

	public String getRequestURL()
	{
		return requestURL;
	}

	public void setRequestURL(String requestURL)
	{
		this.requestURL = requestURL;
	}

	public String getFolderName()
	{
		return folderName;
	}

	public SecurityCredential getSecurityCredential()
	{
		return securityCredential;
	}

	public void setSecurityCredential(SecurityCredential securityCredential)
	{
		this.securityCredential = securityCredential;
	}
}
