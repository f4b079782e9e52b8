/*
 * Wraps one started-state check as a Callable so a retry helper can poll it; each call looks up
 * the stored machine's status by name and reports whether its real-time state equals STARTED.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;

import java.util.concurrent.Callable;

class ServerStartedTask implements Callable<Boolean> {

	final ServerUpgradeObserver observer;
	final ServerMachineManager serverMachineManager;
	final ServerMachine serverMachine;

	ServerStartedTask(final ServerUpgradeObserver observer, final ServerMachineManager serverMachineManager,
			final ServerMachine serverMachine) {
		this.observer = observer;
		this.serverMachineManager = serverMachineManager;
		this.serverMachine = serverMachine;
	}

	@Override
	public Boolean call() throws Exception {
		// The equals call is made on the state the manager returns, so a null real-time state
		// throws instead of yielding false.
		return serverMachineManager.getServerMachineStatus(serverMachine.getMachineName()).getRealTimeState()
				.equals(State.STARTED);
	}
}
