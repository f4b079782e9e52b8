/*
 * Searches a throwable's cause chain with a predicate, either by type or by message text. A null
 * throwable or null text gives false.
 */
package com.esri.arcgis.discovery.util;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class ExceptionUtil {
	/** Is an instance of the class anywhere in the cause chain? */
	public static boolean contains(Throwable t, Class<?> type) {
		return anyInChain(t, type::isInstance);
	}

	/** Does a message anywhere in the cause chain contain the text? */
	public static boolean containsMessage(Throwable t, String text) {
		return anyInChain(t, e -> e.getMessage() != null && text != null && e.getMessage().contains(text));
	}

	private static boolean anyInChain(Throwable t, Predicate<Throwable> test) {
		// An identity set of visited throwables ends the walk when a cause loops back. For
		// example, A caused by B caused by A stops after two checks.
		Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
		for (; t != null && seen.put(t, Boolean.TRUE) == null; t = t.getCause()) {
			if (test.test(t)) {
				return true;
			}
		}
		return false;
	}
}
