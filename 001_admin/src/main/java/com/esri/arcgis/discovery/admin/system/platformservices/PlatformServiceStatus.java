/*
 * Holds a platform service's configured state together with a per-machine map of run-time states.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.State;

import java.util.Map;
import java.util.TreeMap;

/**
 * Status of a platform service in the site: the state kept in the config
 * store and the run-time state on each machine.
 */
public class PlatformServiceStatus {
	private State configuredState;
	/**
	 * A TreeMap keeps the machine names sorted; setting the same machine again replaces its
	 * earlier state.
	 */
	private final Map<String, State> rtStates = new TreeMap<String, State>();

	public State getConfiguredState() {
		return this.configuredState;
	}

	public void setConfiguredState(final State state) {
		this.configuredState = state;
	}

	public void setRtState(final String machineName, final State state) {
		this.rtStates.put(machineName, state);
	}
}
