/*
 * JSON array whose reads turn nested library objects and arrays into the project's types, storing
 * each converted copy back so later reads return the same instance. get throws when a slot is
 * empty. The typed getters rethrow library errors as the project's JSONException.
 */
package com.esri.arcgis.discovery.json;

/**
 * A JSON array. Objects and arrays read from it are always of the project's
 * own types; errors are the project's own unchecked {@link JSONException}.
 */
public class JSONArray extends org.json.JSONArray
{
	public JSONArray()
	{
		super();
	}

	public JSONArray(org.json.JSONTokener x) throws JSONException
	{
		super(x);
	}

	@Override
	public Object opt(int index)
	{
		Object value = super.opt(index);
		// A plain org.json.JSONObject at index 0 is copied one level into a JSONObject and written
		// back at index 0, so a second opt returns that same copy.
		Object owned = JSONObject.own(value);
		if (owned != value)
			super.put(index, owned);
		return owned;
	}

	@Override
	public Object get(int index) throws JSONException
	{
		Object value = opt(index);
		if (value == null)
			throw new JSONException("JSONArray[" + index + "] not found.");
		return value;
	}

	@Override
	public String getString(int index) throws JSONException
	{
		return JSONException.wrap(() -> super.getString(index));
	}

	@Override
	public JSONObject getJSONObject(int index) throws JSONException
	{
		// The cast relies on the library getter reading through the overridden get and opt, which
		// have already converted the value.
		return JSONException.wrap(() -> (JSONObject) super.getJSONObject(index));
	}

	@Override
	public JSONArray getJSONArray(int index) throws JSONException
	{
		return JSONException.wrap(() -> (JSONArray) super.getJSONArray(index));
	}

	@Override
	public JSONObject optJSONObject(int index)
	{
		return (JSONObject) super.optJSONObject(index);
	}

	@Override
	public JSONArray put(Object value) throws JSONException
	{
		// The library's return is dropped and this returned, so chained calls keep the project
		// type.
		JSONException.wrap(() -> super.put(value));
		return this;
	}
}
