/*
 * Holds one operation's name and two string maps; setOption and getAllRequestProperties lock the
 * same instance, so threads sharing a context use the maps one at a time.
 */
package com.esri.arcgis.discovery.admin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes the administrative operation a thread is running: its name, options and the properties of the request
 * that started it.
 */
public class AdminOperationContext {

	private final String name;
	private final Map<String, String> options = new HashMap<String, String>();
	private final Map<String, String> requestProperties = new HashMap<String, String>();

	public AdminOperationContext(String name) {
		this.name = name;
	}

	public synchronized void setOption(String key, String value) {
		options.put(key, value);
	}

	/**
	 * Returns a read-only copy taken under the lock: later changes to the context don't show in
	 * it, and callers can't change the context through it.
	 */
	public synchronized Map<String, String> getAllRequestProperties() {
		return Collections.unmodifiableMap(new HashMap<String, String>(requestProperties));
	}
}
