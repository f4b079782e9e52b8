/*
 * Callback contract that the agent calls around the server's life cycle. beforeStart is the only
 * callback with a result, and that result can veto the start.
 */
package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

/**
 * An observer of the node agent's life cycle: called before and after the agent starts and
 * stops the server, and on install, upgrade and uninstall.
 */
public interface NodeAgentObserver {

	String getName();

	/**
	 * Every callback may throw the unchecked NodeAgentException, so implementations report failure
	 * by throwing rather than by returning a value.
	 */
	void load(Map<String, String> properties, NodeAgentContext context) throws NodeAgentException;

	void install() throws NodeAgentException;

	/** @return false to keep the agent from starting the server */
	boolean beforeStart() throws NodeAgentException;

	void afterStart() throws NodeAgentException;

	void beforeStop() throws NodeAgentException;

	void afterStop() throws NodeAgentException;

	void beforeUninstall() throws NodeAgentException;

	void afterUninstall() throws NodeAgentException;

	void upgrade() throws NodeAgentException;
}
