package com.esri.arcgis.discovery.nodeagent;

/**
 * Base of the plug-ins that the node agent runs periodically: the agent calls {@link #run()}
 * every {@link NodeAgentPlugin#getPeriodicInterval()} minutes while the server runs.
 */
public abstract class NodeAgentPeriodicTask implements Runnable {
}
