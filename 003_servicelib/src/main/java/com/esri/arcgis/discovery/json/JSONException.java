/*
 * Unchecked project exception for JSON errors, with helpers JSONObject and JSONArray use to
 * convert library errors. wrap runs a library call and sends any org.json.JSONException through
 * of. That passes the project's own exception through unchanged and wraps any other, keeping its
 * message and cause.
 */
package com.esri.arcgis.discovery.json;

import java.util.function.Supplier;

/**
 * Unchecked error of the JSON types: a missing key, a value of the wrong
 * type, or text that is not JSON.
 */
public class JSONException extends org.json.JSONException
{
	private static final long serialVersionUID = 1L;

	public JSONException(String message)
	{
		super(message);
	}

	public JSONException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/** Gives the project's own exception for an error of the underlying library. */
	static JSONException of(org.json.JSONException e)
	{
		// Avoids double wrapping when the error came from an overridden method, such as get, that
		// already throws the project type.
		return e instanceof JSONException ? (JSONException) e : new JSONException(e.getMessage(), e);
	}

	/** Runs a call of the underlying library, giving its errors as the project's own exception. */
	static <T> T wrap(Supplier<T> call)
	{
		try
		{
			return call.get();
		}
		catch (org.json.JSONException e)
		{
			throw of(e);
		}
	}
}
