package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * Base of every response of a service or utility object; carries the
 * exception when handling the request failed.
 */
public class Response implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Throwable is serializable, so a failure travels back with the response; null when none was
	 * set.
	 */
	private Throwable exception;

	public Throwable getException()
	{
		return exception;
	}

	public void setException(Throwable exception)
	{
		this.exception = exception;
	}

	@Override
	public String toString()
	{
		// A BinaryResponse with no exception prints "BinaryResponse"; with one, "BinaryResponse: "
		// followed by the exception's text.
		return exception == null ? getClass().getSimpleName() : getClass().getSimpleName() + ": " + exception;
	}
}
