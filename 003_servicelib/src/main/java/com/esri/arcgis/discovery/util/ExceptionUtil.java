package com.esri.arcgis.discovery.util;

import java.util.IdentityHashMap;
import java.util.Map;

public class ExceptionUtil {
	/** Is an instance of the class anywhere in the cause chain? */
	public static boolean contains(Throwable t, Class<?> type) {
		Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
		for (; t != null && seen.put(t, Boolean.TRUE) == null; t = t.getCause()) {
			if (type.isInstance(t)) {
				return true;
			}
		}
		return false;
	}

	/** Does a message anywhere in the cause chain contain the text? */
	public static boolean containsMessage(Throwable t, String text) {
		Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
		for (; t != null && seen.put(t, Boolean.TRUE) == null; t = t.getCause()) {
			if (t.getMessage() != null && text != null && t.getMessage().contains(text)) {
				return true;
			}
		}
		return false;
	}
}
