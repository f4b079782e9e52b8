/*
 * Holds the remote address, the X-Forwarded-For value and the referer of a request, all fixed at
 * construction, for TokenManager.validateToken, which takes it as an argument.
 */
package com.esri.arcgis.discovery.admin.security;

/**
 * Where a request came from, as far as a token's origin check needs it.
 */
public class RequestParams {

	private final String remoteIPAddr;
	private final String xForwardedFor;
	private final String referer;

	public RequestParams(String remoteIPAddr, String xForwardedFor, String referer) {
		this.remoteIPAddr = remoteIPAddr;
		this.xForwardedFor = xForwardedFor;
		this.referer = referer;
	}

	public String getRemoteIPAddr() {
		return remoteIPAddr;
	}

	public String getxForwardedFor() {
		return xForwardedFor;
	}

	public String getReferer() {
		return referer;
	}
}
