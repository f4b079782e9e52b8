/*
 * A ZooKeeper watcher that writes each event it receives to the debug log, through
 * ZooKeeperConfig's shared logger.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * Watcher for one-off ZooKeeper handles (reconfiguration, config reads): it
 * only logs the events it is given.
 */
public class BasicWatcher implements Watcher {

	@Override
	public void process(WatchedEvent event) {
		ZooKeeperConfig.logger.debug(event.toString());
	}
}
