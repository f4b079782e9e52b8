/*
 * Bounded retry helper: the task runs up to maxTries times, and only a true answer ends the loop
 * early.
 */
package com.esri.arcgis.discovery.util;

import java.util.concurrent.Callable;

public class CallableUtil {
	/**
	 * Calls the task until it answers true, at most <code>maxTries</code> times, sleeping between the tries. A try that
	 * throws counts as a failed one. When no try succeeds an exception with the message is thrown.
	 */
	public static void retryUntil(int maxTries, int sleepMillis, String message, Callable<Boolean> task) throws Exception {
		Exception last = null;
		// The sleep comes only between tries, so 3 tries at 500 ms wait 1 s in all. With maxTries
		// of 0 the task never runs and the exception has no cause.
		for (int i = 0; i < maxTries; i++) {
			if (i > 0) {
				Thread.sleep(sleepMillis);
			}
			try {
				if (Boolean.TRUE.equals(task.call())) {
					return;
				}
			} catch (Exception e) {
				last = e;
			}
		}
		throw new Exception(message, last);
	}
}
