/*
 * Binds an AdminOperationContext to the calling thread through a static ThreadLocal, so each
 * thread sees only the context it registered or attached.
 */
package com.esri.arcgis.discovery.admin;

/**
 * Holds the administrative operation context of each thread.
 */
public class AdminOperationContextManager {

	private static final ThreadLocal<AdminOperationContext> contexts = new ThreadLocal<AdminOperationContext>();

	public static void registerContext(AdminOperationContext context) {
		contexts.set(context);
	}

	/**
	 * Makes the current thread (e.g. a worker started by an operation) run under the given context.
	 */
	public static void attachCurrentThreadToContext(AdminOperationContext context) {
		// Has the same effect as registerContext; either call replaces whatever the thread held
		// before.
		contexts.set(context);
	}

	public static AdminOperationContext getContext() {
		return contexts.get();
	}

	public static boolean contextExists() {
		return contexts.get() != null;
	}

	/**
	 * Removes the entry, so a reused pool thread starts with no context and contextExists returns
	 * false.
	 */
	public static void unregisterContext() {
		contexts.remove();
	}
}
