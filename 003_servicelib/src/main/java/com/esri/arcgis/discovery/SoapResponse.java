/*
 * Response holding the SOAP text it was built with, fixed at construction.
 */
package com.esri.arcgis.discovery;

/**
 * The SOAP message answering a {@link SoapRequest}.
 */
public class SoapResponse extends Response {
	private static final long serialVersionUID = 1L;
	private final String soapResponse;

	public SoapResponse(String soapResponse) {
		this.soapResponse = soapResponse;
	}
}
