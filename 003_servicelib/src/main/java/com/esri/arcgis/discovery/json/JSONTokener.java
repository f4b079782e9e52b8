/*
 * Extends the org.json tokener so that values opening with '{' or '[' are parsed into this
 * package's JSONObject and JSONArray. Every syntax error, whether raised here or by the base
 * tokener, comes out as this package's JSONException.
 */
package com.esri.arcgis.discovery.json;

/**
 * Reads JSON text; nested objects and arrays come out as the project's own
 * {@link JSONObject} and {@link JSONArray}, syntax errors as its own {@link JSONException}.
 */
public class JSONTokener extends org.json.JSONTokener
{
	public JSONTokener(String s)
	{
		super(s);
	}

	@Override
	public Object nextValue() throws JSONException
	{
		try
		{
			char c = nextClean();
			// back() pushes the peeked character back, so the JSONObject or JSONArray constructor
			// reads the opening bracket itself; strings, numbers and literals go to the base
			// parser.
			back();
			if (c == '{')
				return new JSONObject(this);
			if (c == '[')
				return new JSONArray(this);
			return super.nextValue();
		}
		catch (org.json.JSONException e)
		{
			throw JSONException.of(e);
		}
	}

	@Override
	public JSONException syntaxError(String message)
	{
		return new JSONException(message + toString());
	}

	@Override
	public JSONException syntaxError(String message, Throwable causedBy)
	{
		return new JSONException(message + toString(), causedBy);
	}
}
