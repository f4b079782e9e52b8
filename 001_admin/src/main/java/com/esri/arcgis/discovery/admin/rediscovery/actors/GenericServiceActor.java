/*
 * Manages the pool of GenericServerObjectActor instances for one service. The constructor loads
 * the service configuration and its per-node minimum and maximum instance counts, and preStart
 * creates the minimum number of children behind a smallest-mailbox router. Service requests are
 * routed to the children, and the pool grows on demand up to the maximum whenever the shared
 * ObjectPoolStats shows no free instance. Management requests for this service return the pool
 * statistics, and children that report idleness or terminate are removed from the router. The
 * children keep the counts in ObjectPoolStats, while this actor only reads them.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.routing.ActorRefRoutee;
import akka.routing.Routee;
import akka.routing.Router;
import akka.routing.SmallestMailboxRoutingLogic;

import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.ArrayList;
import java.util.List;

public class GenericServiceActor extends UntypedActor {

	/**
	 * Akka routers are immutable, so every add or remove reassigns this field; routees().size() is
	 * the current pool size.
	 */
	private Router router = null;
	private int minInstances = 0;
	private int maxInstances = 0;
	private String folderName = null;
	private String serviceName = null;
	private String serviceType = null;
	private Service service = null;
	private String fqServiceName = null;
	/**
	 * Created in the constructor and passed to every child; the children update it, and this actor
	 * reads the free count and its JSON form.
	 */
	private ObjectPoolStats poolStats;
	private Logger logger = LoggerFactory.getServerLogger(
		PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
		PathFinder.getDefaultStatsDir());

	private static final String[] STRINGS;

	static {
		// Text is stored encoded and decoded once when the class is loaded.
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		STRINGS = decoded;
	}

	/**
	 * Uses the same position-keyed XOR as the object actor, with its own set of five keys.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int position = 0; position < chars.length; position++) {
			int mask;
			switch (position % 5) {
				case 0:
					mask = 23;
					break;
				case 1:
					mask = 92;
					break;
				case 2:
					mask = 74;
					break;
				case 3:
					mask = 17;
					break;
				default:
					mask = 74;
					break;
			}
			chars[position] = (char) (chars[position] ^ mask);
		}
		return new String(chars).intern();
	}

	public GenericServiceActor(String folderName, String serviceName, String serviceType){

		this.folderName = folderName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
		this.fqServiceName = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType); 

		try{

			// A missing configuration becomes a RuntimeException naming the service; the catch
			// below wraps it again, so construction fails.
			service = ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType);
			
			if(service==null) {
				String fqClassicServName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
				throw new RuntimeException(STRINGS[1] + fqClassicServName
										   + STRINGS[0]);
			}

			minInstances = service.getMinInstancesPerNode();
			maxInstances = service.getMaxInstancesPerNode();
			poolStats = new ObjectPoolStats(minInstances, maxInstances);
		}
		catch(Exception exc){
			throw new RuntimeException(exc);
		}
		
	}

	@Override
	public void preStart() throws Exception{

		logger.debug(STRINGS[2]);
		super.preStart();
		logger.debug(STRINGS[3] + fqServiceName + "");
		List<Routee> tmpRoutees = new ArrayList<Routee>();
		for (int i = 0; i < minInstances; i++) {
			// Children created here pass false for the idle timer, so they stay alive until
			// stopped; watching them delivers Terminated when they die.
			ActorRef serviceHandler = getContext().actorOf(Props.create(GenericServerObjectActor.class, folderName, serviceName, serviceType, poolStats, service, false));
			getContext().watch(serviceHandler);
			tmpRoutees.add(new ActorRefRoutee(serviceHandler));
		}
		// With a minInstances of 0 the router starts empty, and the first request spawns a child,
		// provided maxInstances is above zero.
		router = new Router(new SmallestMailboxRoutingLogic(), tmpRoutees);

	}

	@Override
	public void aroundPostStop() {
		logger.debug(STRINGS[5]);
    		super.aroundPostStop();
	}

	@Override
	public void onReceive(Object message) throws Exception {
		
		if (message instanceof Message){
			switch(((Message) message).type){
				case SERVICE_REQUEST:
					routeMessage(message);
					break;
				case MANAGEMENT_REQUEST:
					ManagementRequest managementRequest = ((ManagementRequest) ((Message) message).messageData);
					String mgmtFqServiceName = ServiceNameBuilder.buildFQServiceName(managementRequest.folderName, managementRequest.serviceName, managementRequest.serviceType);
					ManagementRequest.Event evt = managementRequest.event;
					// Names are compared case-insensitively. A matching request for any event
					// other than STATS gets no reply, while a request for another service is
					// answered FAILED with no data.
					if(fqServiceName.equalsIgnoreCase(mgmtFqServiceName)){
						// Only STATS requests are answered for this service
						if(evt != ManagementRequest.Event.STATS)
							return;
						Message msg = Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, poolStats.toJSON());
						getSender().tell(msg,getSelf());
					}
					else{
						Message msg = Message.buildManagementResponse(ManagementResponse.ResponseStatus.FAILED, null);
						getSender().tell(msg,getSelf());
					}
					break;
				case MANAGEMENT_RESPONSE:
					Object response = ((ManagementResponse) ((Message) message).messageData).response;
					if(!(response instanceof String))
						return;
					String responseMsg = (String)response;
					// A child's idle report carries a String response; on a match, the child is
					// stopped and dropped from the router so later requests skip it.
					if(responseMsg.equalsIgnoreCase(STRINGS[4])){
						context().stop(getSender());
						router = router.removeRoutee(getSender());
					}
	    					break;
				case EXCEPTION:
					Exception e = (Exception)((Message) message).messageData;
					logger.debug(e);
					break;
				default:
					break;  
			}
		}
		else if (message instanceof Terminated){
			// A watched child that dies for any reason, including a failed start, is taken out of
			// the routing set here.
			router = router.removeRoutee(((Terminated) message).actor());
		}

	}

	private void routeMessage(Object serviceRequestMsg){

		/** Try and assign tasks to FreeObjects. If no free objects are available, create new actors
		 	until we reach maxInstances. If maxInstances have been created, then
		     	assign request to one of the objects until one of the objects has finished its current task.
		**/
		
		
		logger.debug(STRINGS[7] + router.routees().size());

		//check if we have free objects in our object pool

		Message serviceRequestMsgObj = (Message)serviceRequestMsg;

		// Example with min 1 and max 3, the single instance busy: the free count is 0 and 1 < 3,
		// so a timed child is added. Once 3 routees are all busy, nothing is added and the request
		// waits in the smallest mailbox.
		if(poolStats.getFreeObjects() == 0){//There are no free objects

			logger.debug(STRINGS[6] + router.routees().size());

			//Spawn new actor if max objects in pool has not been reached

			if (router.routees().size() < maxInstances) {
				ActorRef serviceHandler = getContext().actorOf(Props.create(GenericServerObjectActor.class, folderName, serviceName, serviceType, poolStats, service, true));
				getContext().watch(serviceHandler);
				router = router.addRoutee(new ActorRefRoutee(serviceHandler));
				// The latch is counted down here as well as by the child that later takes the
				// message.
				serviceRequestMsgObj.waitTimeoutLatch.countDown();
			}
			logger.debug(STRINGS[8] + router.routees().size());
		}

		// The requester is passed as the sender, so the child replies to it directly instead of
		// through this actor.
		router.route(serviceRequestMsg, getSender());

	}
}
