/*
 * Plug-in contract with a simpler life cycle than the observer: load, install, start, stop,
 * uninstall. isPeriodicTask chooses between being started once and being run repeatedly.
 */
package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

/**
 * A plug-in of the node agent. The agent loads it, starts it after the app server is up and
 * stops it on shutdown; a periodic one ({@link #isPeriodicTask()}) is run by the agent every
 * {@link #getPeriodicInterval()} minutes instead.
 */
public interface NodeAgentPlugin {

	String getName();

	void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException;

	void install() throws NodeAgentException;

	void start() throws NodeAgentException;

	void stop() throws NodeAgentException;

	void uninstall() throws NodeAgentException;

	boolean isPeriodicTask();

	long getPeriodicInterval();
}
