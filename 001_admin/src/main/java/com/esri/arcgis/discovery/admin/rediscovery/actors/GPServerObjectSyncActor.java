/*
 * Rewrites a synchronous request as an ordinary service request before handing it to
 * GenericServerObjectActor, and passes every other message through unchanged.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;

/**
 * One instance of a GP service's server object in the sync pool, which executes jobs (execute-job requests and
 * synchronous requests). It hosts the instance the way a generic server object does.
 */
public class GPServerObjectSyncActor extends GenericServerObjectActor {

	public GPServerObjectSyncActor(String folderName, String serviceName, String serviceType, ObjectPoolStats poolStats,
			boolean idleTimeoutTimerSet) {
		super(folderName, serviceName, serviceType, poolStats,
				ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType), idleTimeoutTimerSet);
	}

	@Override
	public void onReceive(Object message) throws Exception {
		// Only SERVICE_SYNC_REQUEST messages are rewritten; the base class then sees a
		// SERVICE_REQUEST with the same service name and request.
		if (message instanceof Message && ((Message) message).type == Message.MessageType.SERVICE_SYNC_REQUEST) {
			// run it as a service request that shares the caller's latch and active flag
			Message syncMessage = (Message) message;
			Message request = Message.buildServiceRequest(((ServiceRequest) syncMessage.messageData).fqsn,
					((ServiceRequest) syncMessage.messageData).request, Message.MessageType.SERVICE_REQUEST);
			// Without these assignments, the rebuilt message would carry the new latch and flag
			// that build creates. Opening that latch would then not reach the caller, who holds
			// the original message.
			request.waitTimeoutLatch = syncMessage.waitTimeoutLatch;
			request.isMessageActive = syncMessage.isMessageActive;
			message = request;
		}
		super.onReceive(message);
	}
}
