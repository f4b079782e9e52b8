/*
 * Hands plug-ins a logger that belongs to each context and an AWS flag shared by the whole
 * process.
 */
package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.Logger;

/**
 * What the node agent hands to its plug-ins: its logger, and whether the machine runs on AWS
 * (taken from the agent's settings).
 */
public class NodeAgentContext {

	/**
	 * This field is static and volatile, and every constructor overwrites it. isRunningOnAWS
	 * therefore returns, to any thread, the flag of the most recently built context.
	 */
	private static volatile boolean runningOnAWS;

	private final Logger logger;

	public NodeAgentContext(Logger logger, boolean runningOnAWS) {
		this.logger = logger;
		NodeAgentContext.runningOnAWS = runningOnAWS;
	}

	public Logger getLogger() {
		return logger;
	}

	public static boolean isRunningOnAWS() {
		return runningOnAWS;
	}
}
