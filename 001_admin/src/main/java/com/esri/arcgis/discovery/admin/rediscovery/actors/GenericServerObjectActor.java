/*
 * Wraps one pooled service instance in an Akka actor. The constructor picks a GISService class
 * from a JSON mapping resource keyed by service type, falling back to ArcSOCGISService, and
 * initializes it; preStart starts it, and aroundPostStop uninitializes and stops it. Each
 * SERVICE_REQUEST is passed to the GISService, and the response or the exception goes back to the
 * sender. An ObjectPoolStats object handed in by the creating actor is updated at each stage,
 * tracking initializing, free and busy counts and invocation totals. With the idle timer enabled,
 * a ReceiveTimeout makes the actor report to its parent.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorInitializationException;
import akka.actor.ReceiveTimeout;
import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.rediscovery.service.ArcSOCGISService;
import com.esri.arcgis.discovery.admin.rediscovery.service.GISService;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.Duration;

public class GenericServerObjectActor extends UntypedActor {

	private final String folderName;
	private final String serviceName;
	private final String serviceType;
	private final Service serviceConfig;
	private final String fqServiceName;
	/**
	 * When true, preStart arms a receive timeout of maxIdleTime seconds, so an idle instance
	 * reports to its parent.
	 */
	private final boolean idleTimeoutTimerSet;
	/**
	 * Shared with the parent actor and all sibling instances, so every counter change made here is
	 * visible to them.
	 */
	private ObjectPoolStats poolStats;
	private GISService gisService=null;
	private long maxIdleTime = 0;
	/**
	 * Guards the free-count decrement in aroundPostStop, so an instance whose start failed is not
	 * subtracted from a free count it never joined.
	 */
	private boolean started = false; // counted free once its service started

	private final Logger logger = LoggerFactory.getServerLogger(
	PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
	PathFinder.getDefaultStatsDir());

	private static final String[] STRINGS;

	static {
		// Text is stored encoded and decoded once when the class is loaded.
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		STRINGS = decoded;
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5, so the keys repeat every
	 * five characters, and interns the result.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int position = 0; position < chars.length; position++) {
			int mask;
			switch (position % 5) {
				case 0:
					mask = 5;
					break;
				case 1:
					mask = 26;
					break;
				case 2:
					mask = 120;
					break;
				case 3:
					mask = 38;
					break;
				default:
					mask = 95;
					break;
			}
			chars[position] = (char) (chars[position] ^ mask);
		}
		return new String(chars).intern();
	}

	public GenericServerObjectActor(String folderName, String serviceName, String serviceType,
			ObjectPoolStats poolStats, Service serviceConfig, boolean idleTimeoutTimerSet){
		
		/**
			Creates a Generic Server Object. 
		**/
			
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
		this.poolStats = poolStats;
		this.serviceConfig = serviceConfig;
		// Read once here and used as a number of seconds for the receive timeout in preStart.
		maxIdleTime = serviceConfig.getMaxIdleTime();
		fqServiceName = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
		this.idleTimeoutTimerSet = idleTimeoutTimerSet;
				
		JSONObject configObj = null;
		//Map Actor to GISService implementation class. A missing or unreadable mapping falls back to ArcSOCGISService.
		try{
			ClassLoader classLoader = getClass().getClassLoader();
			// A missing resource (null URL), a failed read or a bad JSON parse all land in the
			// catch below, and the null configObj then selects the default class.
			URL url = classLoader.getResource(STRINGS[11]);
			String filePath = url.getFile();
			String mappingFileContent= FileUtil.readFileAsString(filePath);
			configObj = new JSONObject(mappingFileContent);
		}
		catch (Exception exc) {
			configObj = null;
		}

		//Derive the GISService object that has to handle messages sent to the Generic Server Object Actor. 
		try{
			// The mapped value must name a class with a public no-argument constructor that
			// implements GISService; otherwise reflection or the cast throws.
			if(configObj != null && configObj.has(serviceType))
				gisService=(GISService) Class.forName(configObj.getString(serviceType)).getConstructor().newInstance();
			else
				gisService=new ArcSOCGISService();
			
			gisService.init(folderName, serviceName, serviceType, serviceConfig);
		}
		catch (Exception exc) {
			logger.debug(exc);
			// Any failure while choosing, creating or initializing the service aborts construction
			// of the actor.
			throw new RuntimeException(exc);
		}
	}

	@Override
	public void preStart() throws Exception{
		logger.debug(STRINGS[3] + this.getClass().getName() + STRINGS[0] + fqServiceName);
		// Counted as initializing while start runs; the success path and the failure path both
		// undo this increment before leaving.
		poolStats.incrementInitializingObjects();
		super.preStart();
		try{
			gisService.start();
		}
		catch(Exception exc){
			String errString = STRINGS[2] + this.getClass().getName() + STRINGS[1] + fqServiceName;
			logger.debug(errString);
			logger.debug(exc);
			poolStats.decrementInitializingObjects();
			// Rethrown as an initialization failure so Akka treats the actor as not started, and
			// started stays false.
			throw new ActorInitializationException(getSelf(), errString, exc);
		}
		poolStats.decrementInitializingObjects();
		poolStats.incrementFreeObjects();
		started = true;
		poolStats.incrementMaxObjects();
		// The parent passes true only for instances it spawns on demand, so the minimum instances
		// created at startup never time out.
		if(idleTimeoutTimerSet)
			getContext().setReceiveTimeout(Duration.create(maxIdleTime,TimeUnit.SECONDS));
		
	}
	
	@Override
	public void aroundPostStop() {
		logger.debug(STRINGS[5] + this.getClass().getName() + STRINGS[4] + fqServiceName);
		if(started)
			poolStats.decrementFreeObjects();
		super.aroundPostStop();
		try{
			// uninit runs first, and the finally block makes stop run even if uninit throws; a
			// failure from either one is wrapped and rethrown.
			try{
				gisService.uninit();
			}
			finally{
				gisService.stop();
			}
		}
		catch(Exception exc){
			logger.debug(exc);
			throw new RuntimeException(exc);
		}
	}
	
	@Override
	public void onReceive(Object message) throws Exception {

		if (message instanceof Message){
			switch(((Message) message).type){
				case SERVICE_REQUEST:
					((Message)message).waitTimeoutLatch.countDown();
					if (!((Message)message).isMessageActive.get()) 
						return;
					poolStats.incrementInvocationCount(1L);
					try{
						Message msg = null;
						Request request = ((ServiceRequest) ((Message) message).messageData).request;
						// Moves this instance from free to busy while handleRequest runs; the
						// success path and the exception path both move it back.
						poolStats.decrementFreeObjects();
						poolStats.incrementBusyObjects();
						long startTime = System.currentTimeMillis();
						Response response = gisService.handleRequest(request);
						long endTime = System.currentTimeMillis();
						logger.debug(STRINGS[9] + fqServiceName + STRINGS[7] + (endTime - startTime) + STRINGS[8]);
						msg = Message.buildServiceResponse(response, Message.MessageType.SERVICE_RESPONSE);
						getSender().tell(msg, getSelf());
						// Elapsed wall-clock milliseconds; for example, a start of 1000 and an end
						// of 1250 add 250 to the total.
						poolStats.incrementInvocationTime(endTime - startTime);
						poolStats.decrementBusyObjects();
						poolStats.incrementFreeObjects();
					}
					catch (Exception e){
						poolStats.decrementBusyObjects();
						poolStats.incrementFreeObjects();
						// The exception itself is sent back, so the sender still gets a reply when
						// handling fails.
						getSender().tell(Message.buildExceptionMessage(e), getSelf());
					}
					break;
				default:
					//Ignore other messages
					break;
			}
			return;
		}
		else if (message instanceof ReceiveTimeout){
			// Arrives only after maxIdleTime seconds without a message; the parent compares the
			// text to decide whether to stop this instance.
			getContext().parent().tell(Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, new String(STRINGS[6])), getSelf());
		}
			
		
	}
	
}
