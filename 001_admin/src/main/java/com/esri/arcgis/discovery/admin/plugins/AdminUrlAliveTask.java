/*
 * Wraps one admin-URL liveness probe as a Callable so a retry helper can poll it; each call
 * returns the observer's isAdminUrlAlive result for the stored machine.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;

import java.util.concurrent.Callable;

class AdminUrlAliveTask implements Callable<Boolean> {

	final ServerUpgradeObserver observer;
	final ServerMachine machine;

	AdminUrlAliveTask(final ServerUpgradeObserver observer, final ServerMachine serverMachine) {
		this.observer = observer;
		machine = serverMachine;
	}

	@Override
	public Boolean call() throws Exception {
		return observer.isAdminUrlAlive(machine);
	}
}
