/*
 * Request whose SOAP body stays null until setSoapRequest is called.
 */
package com.esri.arcgis.discovery;

/**
 * A request whose body is a SOAP message.
 */
public class SoapRequest extends Request {
	private static final long serialVersionUID = 1L;
	private String soapRequest;

	public String getSoapRequest() {
		return soapRequest;
	}

	public void setSoapRequest(String soapRequest) {
		this.soapRequest = soapRequest;
	}
}
