/*
 * Request with no body of its own; the constructor's URL names the resource.
 */
package com.esri.arcgis.discovery;

/**
 * A request for the WSDL of the resource at the request URL.
 */
public class WsdlRequest extends Request {
	private static final long serialVersionUID = 1L;

	public WsdlRequest(String requestURL) {
		setRequestURL(requestURL);
	}
}
