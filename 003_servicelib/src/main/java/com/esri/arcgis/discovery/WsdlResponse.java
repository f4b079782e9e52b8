/*
 * Response holding the WSDL text given at construction, returned by getWsdl.
 */
package com.esri.arcgis.discovery;

/**
 * The WSDL answering a {@link WsdlRequest}.
 */
public class WsdlResponse extends Response {
	private static final long serialVersionUID = 1L;
	private final String wsdl;

	public WsdlResponse(String wsdl) {
		this.wsdl = wsdl;
	}

	public String getWsdl() {
		return wsdl;
	}
}
