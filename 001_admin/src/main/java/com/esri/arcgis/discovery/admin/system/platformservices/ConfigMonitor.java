/*
 * Runs once on its own thread after the local ZooKeeper server is launched. It opens a client to
 * this host's client port, waits up to 60 seconds for a connection, and hands the connected client
 * to the connections listener.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConfig;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConnectionsListener;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.RetryNTimes;

/**
 * Waits until the local ZooKeeper server that was just launched answers, then
 * has the connections listener watch the ensemble through a client to it.
 */
class ConfigMonitor implements Runnable {
	private static final int WAIT_SECONDS = 60;

	private final ZooKeeper zooKeeper;
	private final ZooKeeperConfig config;

	ConfigMonitor(ZooKeeper zooKeeper, ZooKeeperConfig config) {
		this.zooKeeper = zooKeeper;
		this.config = config;
	}

	@Override
	public void run() {
		// RetryNTimes(3, 1000) retries a failed operation three times, with one second between
		// tries.
		CuratorFramework client = ZooKeeper.cfcFactory.newClient(AGSIPUtil.getFQLocalHost() + ":" + config.getClientPort(),
				30000, 15000, new RetryNTimes(3, 1000), null);
		try {
			client.start();
			ZooKeeperConnectionsListener listener = zooKeeper.getConnectionsListener();
			if (client.blockUntilConnected(WAIT_SECONDS, TimeUnit.SECONDS) && listener != null) {
				listener.startMonitoring(client, zooKeeper.getId());
				// On success the client is not closed, because the listener goes on using it.
				return;
			}
			// Reached on timeout or when there is no listener; the address is logged and the
			// client is closed below.
			ZooKeeper.logger.debug(AGSIPUtil.getFQLocalHost() + ":" + config.getClientPort());
		} catch (Throwable t) {
			ZooKeeper.logger.debug(t);
		}
		client.close();
	}
}
