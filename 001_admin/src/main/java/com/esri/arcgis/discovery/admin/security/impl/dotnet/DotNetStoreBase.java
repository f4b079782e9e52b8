/*
 * Lazily starts a provider utility object in a high-isolation server context and forwards each
 * request to it. Subclasses name the provider class and supply its properties. handleRequest and
 * cleanup are synchronized on the instance, so the context and provider are built at most once
 * until cleanup runs, and they are never torn down while a request is in progress. After cleanup,
 * the next request builds a fresh context and provider.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.util.Map;

/**
 * Base of the stores served by a provider in a high-isolation server context (a separate process): the provider,
 * a utility object of class {@link #getProviderClassName()}, is created on the first request and gets each request.
 */
public abstract class DotNetStoreBase {

	private ServerContext context = null;
	private UtilityObject provider = null;

	public abstract String getProviderClassName();

	public abstract Map<String, String> getProperties();

	protected synchronized Response handleRequest(Request request) throws Exception {
		// The context is checked apart from the provider, so if createUtilityObject fails, the
		// context already made is reused on the next try.
		if (provider == null) {
			if (context == null)
				context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER,
						getProviderClassName(), null);
			provider = context.createUtilityObject(getProviderClassName(), getProperties());
		}
		Response response = provider.handleRequest(request);
		// Provider errors come back inside the response. Only Exception subclasses are rethrown;
		// any other throwable leaves the response returned as is.
		if (response.getException() instanceof Exception)
			throw (Exception) response.getException();
		return response;
	}

	public synchronized void cleanup() throws Exception {
		try {
			if (provider != null)
				provider.shutdown();
		} finally {
			// The fields are cleared in finally, so even when shutdown throws, terminate still
			// runs and the next request starts from scratch.
			provider = null;
			if (context != null)
				context.terminate();
			context = null;
		}
	}
}
