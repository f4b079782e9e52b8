/*
 * JSON object that hands out every nested object or array as a project type and every error as a
 * project JSONException. opt is the single conversion point: own copies a library value one level
 * deep, and opt writes the copy back under its key. Repeated reads therefore see one instance, and
 * deeper levels are converted as they are read in turn. The typed getters and put call the library
 * inside JSONException.wrap.
 */
package com.esri.arcgis.discovery.json;

import java.util.Map;

/**
 * A JSON object. Objects and arrays read from it are always of the project's
 * own types (values put in as maps or library objects are converted, in place,
 * when first read); errors are the project's own unchecked {@link JSONException}.
 */
public class JSONObject extends org.json.JSONObject
{
	public JSONObject()
	{
		super();
	}

	public JSONObject(String source) throws JSONException
	{
		// Parses with the JSONTokener of this package, not the library's.
		super(new JSONTokener(source));
	}

	public JSONObject(org.json.JSONTokener x) throws JSONException
	{
		super(x);
	}

	public JSONObject(Map<?, ?> m)
	{
		super(m);
	}

	public JSONObject(org.json.JSONObject jo, String... names)
	{
		super(jo, names);
	}

	public JSONObject(Object bean, String... names)
	{
		super(bean, names);
	}

	/** Copies a library object or array (one level) into the project's own type; other values pass unchanged. */
	static Object own(Object value)
	{
		// Only library instances that are not already project instances are copied; anything else
		// is returned as is, so opt's identity test sees no change.
		if (value instanceof org.json.JSONObject && !(value instanceof JSONObject))
		{
			org.json.JSONObject jo = (org.json.JSONObject) value;
			JSONObject copy = new JSONObject();
			// One level only: nested values are copied by reference and are converted later, when
			// read through the copy's own opt.
			for (String key : jo.keySet())
				copy.put(key, jo.opt(key));
			return copy;
		}
		if (value instanceof org.json.JSONArray && !(value instanceof JSONArray))
		{
			org.json.JSONArray ja = (org.json.JSONArray) value;
			JSONArray copy = new JSONArray();
			for (int i = 0; i < ja.length(); i++)
				copy.put(ja.opt(i));
			return copy;
		}
		return value;
	}

	@Override
	public Object opt(String key)
	{
		Object value = super.opt(key);
		Object owned = own(value);
		// own returns the same reference when it converted nothing, so the value is written back
		// only when a copy was made.
		if (owned != value)
			super.put(key, owned);
		return owned;
	}

	@Override
	public Object get(String key) throws JSONException
	{
		// A null key and a missing key both throw the project exception; get("a") on {} throws
		// with the message JSONObject["a"] not found.
		Object value = key == null ? null : opt(key);
		if (value == null)
			throw new JSONException("JSONObject[" + quote(key) + "] not found.");
		return value;
	}

	@Override
	public String getString(String key) throws JSONException
	{
		return JSONException.wrap(() -> super.getString(key));
	}

	@Override
	public boolean getBoolean(String key) throws JSONException
	{
		return JSONException.wrap(() -> super.getBoolean(key));
	}

	@Override
	public int getInt(String key) throws JSONException
	{
		return JSONException.wrap(() -> super.getInt(key));
	}

	@Override
	public long getLong(String key) throws JSONException
	{
		return JSONException.wrap(() -> super.getLong(key));
	}

	@Override
	public JSONObject getJSONObject(String key) throws JSONException
	{
		// The cast relies on the library getter reading through the overridden get and opt, which
		// have already converted the value.
		return JSONException.wrap(() -> (JSONObject) super.getJSONObject(key));
	}

	@Override
	public JSONArray getJSONArray(String key) throws JSONException
	{
		return JSONException.wrap(() -> (JSONArray) super.getJSONArray(key));
	}

	@Override
	public JSONObject optJSONObject(String key)
	{
		return (JSONObject) super.optJSONObject(key);
	}

	@Override
	public JSONArray optJSONArray(String key)
	{
		return (JSONArray) super.optJSONArray(key);
	}

	@Override
	public JSONObject put(String key, Object value) throws JSONException
	{
		// Library errors, such as a non-finite double, come back as the project JSONException; the
		// library's return is dropped so this can be returned as the project type.
		JSONException.wrap(() -> super.put(key, value));
		return this;
	}

	@Override
	public JSONObject put(String key, int value) throws JSONException
	{
		// Boxing sends int and long writes through the one wrapped Object put.
		return put(key, (Object) Integer.valueOf(value));
	}

	@Override
	public JSONObject put(String key, long value) throws JSONException
	{
		return put(key, (Object) Long.valueOf(value));
	}

	@Override
	public JSONObject putOpt(String key, Object value) throws JSONException
	{
		// A null key or null value leaves the object unchanged and throws nothing.
		if (key != null && value != null)
			put(key, value);
		return this;
	}
}
