/*
 * Runs an application-server role whose service lifecycle, statistics and request traffic go
 * through a single in-process Akka actor, while configuration, security, EJB lookup properties and
 * archive creation are handed to a GeronimoAppServer whose failures are logged at debug level and
 * not rethrown. start must run before anything that talks to the actor, because it creates the
 * actor system and the one actor; stop shuts the system down and clears leftover processes and
 * running-table state. Each actor call builds a Message, sends it with Patterns.ask, blocks on
 * Await.result with an operation-specific timeout, and turns the reply type into a return value or
 * an exception. Two concurrent maps cache each service's configuration and the name its requests
 * are sent under; resolveServiceName fills them lazily, and deploy and undeploy clear them.
 * Statistics for a remote machine are fetched through an AdminClient instead of the actor.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.pattern.Patterns;
import akka.util.Timeout;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.GeronimoAppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.rediscovery.util.ArcSOCManager;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceResponse;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.type.ProviderInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.EJBRunningTable;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public class RediscoveryAppServer extends AppServer {
	
	
	/**
	 * Receives every management, service and catalog message; it stays null until start assigns
	 * it.
	 */
	private ActorRef actor;
	/**
	 * Owns the actor; start creates it and stop shuts it down.
	 */
	private ActorSystem actorSystem;
	/**
	 * Volatile so that a thread calling isStarted sees the latest start or stop; start and stop
	 * read it to turn repeat calls into no-ops.
	 */
	private volatile boolean isServerStarted = false;
	/**
	 * Keyed by the name from buildFQServiceName; resolveServiceName adds entries and removeService
	 * drops them.
	 */
	private Map<String, Service> services = new ConcurrentHashMap<String, Service>();
	/**
	 * Same keys as services, holding the name a request is sent under; it equals the key unless
	 * the provider's properties redirect it.
	 */
	private Map<String, String> resolvedServiceNames = new ConcurrentHashMap<String, String>();
	private Logger logger = LoggerFactory.getServerLogger(
			PathFinder.getDefaultLogHomeDir(),
			PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir()
			);
	/**
	 * Stays null if its construction fails; each delegating method calls it inside a try block
	 * that logs any exception.
	 */
	private GeronimoAppServer geronimoAppServer = null;
	
	
	/**
	 * A failure to build the delegate is logged, not thrown, so construction of this server still
	 * succeeds.
	 */
	public RediscoveryAppServer(){
		try {
			geronimoAppServer = new GeronimoAppServer();
		} catch (Exception e) {
			logger.debug(e);
		}
	}
	
	@Override
	public Set<String> getAllPortNames() {
		Set<String> allPortNames = new HashSet<String>();
		// Four port names come from the decoded table; a set means any duplicate names collapse
		// into one entry.
		allPortNames.add(stringTable[34]);
		allPortNames.add(stringTable[36]);
		allPortNames.add(stringTable[33]);
		allPortNames.add(stringTable[35]);
		return allPortNames;
	}

	@Override
	public Map<String, Integer> assignPorts(Map<String, Integer> preDefinedPorts, int lowerPort,	int upperPort) throws Exception {
		// No ports are reserved: whatever ranges or predefined ports are passed in, the result is
		// a new empty map.
		Map<String, Integer> ports = new HashMap<String, Integer>();
		return ports;
	}

	@Override
	public void configure(ServerMachineConfig machine, String hostName, String adminPort) throws Exception{
		// Although the method declares Exception, a failure in the delegate is only logged, so
		// callers cannot see it.
		try {
			geronimoAppServer.configure(machine, hostName, adminPort);
		} catch (Exception e) {
			logger.debug(e);
		}
	}

	@Override
	public void setupSecurity(String adminUserName, String adminPassword) throws Exception {
		try {
			geronimoAppServer.setupSecurity(adminUserName, adminPassword);
		} catch (Exception e) {
			logger.debug(e);
		}
	}
	
	@Override
	public Properties getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> machines) throws Exception {
		try {
			return geronimoAppServer.getEJBLookupProperties(cluster, machines);
		} catch (Exception e) {
			logger.debug(e);
		}
		// Reached only when the delegate throws, so callers get empty properties rather than null.
		return new Properties();
	}	
	
	/**
	 * Does nothing; this server keeps no cluster membership of its own.
	 */
	@Override
	public void joinCluster(Cluster cluster, ServerMachineConfig[] smc, String adminUserName, String adminPassword) throws Exception {	
	}
	
	/**
	 * Does nothing; the credentials are ignored.
	 */
	@Override
	public void delete(String adminUserName, String adminPassword) throws Exception {
	}

	
	@Override
	public byte[] createServiceArchive(String archiveFileName, Service service) throws Exception{
		// Starts as an empty array so that a delegate failure returns zero bytes instead of null.
		byte serviceArchive[] = new byte[0];
		try {
			serviceArchive = geronimoAppServer.createServiceArchive(archiveFileName, service);
		} catch (Exception e) {
			logger.debug(e);
		}
		return serviceArchive;
	}
	
	@Override
	public void start(String adminUserName, String adminPassword, long waitTimeInMins) throws Exception{
		logger.debug(stringTable[22]);
		// A second call after a successful start returns here, so only one actor system is
		// created.
		if(isServerStarted)
			return;
		actorSystem = ActorSystem.create(stringTable[24]);
		actor = actorSystem.actorOf(Props.create(AkkaAppServerActor.class), stringTable[23]);
		// The flag is set before the running-table cleanup, so a cleanup failure, which is only
		// logged, leaves the server marked started.
		isServerStarted = true;
		try {
			EJBRunningTable.clean(PathFinder.getRuntimeDir(false));
		} catch (Exception e) {
			logger.debug(e);
		}
	}
	
	
	@Override
	public void stop(String adminUserName, String adminPassword, long waitTimeInMins) throws Exception{
		try{
			logger.debug(stringTable[28]);
			// This early return still runs the finally block below, so process and running-table
			// cleanup happen even when the server was never started.
			if(!isServerStarted)
				return;
			if(actorSystem != null)
				actorSystem.shutdown();
			isServerStarted = false;
		}
		catch(Exception e){
			logger.debug(e);
			// The exception is swallowed here; the finally block still runs after this return.
			return;
		}
		finally{
			try {
				// The argument 30 is passed through unchanged to killArcSOCProcesses.
				ArcSOCManager arcSOCManager = new ArcSOCManager();
				arcSOCManager.killArcSOCProcesses(30);
				EJBRunningTable.clean(PathFinder.getRuntimeDir(false));
			} catch (Exception e) {
				logger.debug(e);
			}
		}
	}
	
	
	@Override
	public boolean isStarted(String adminUserName, String adminPassword)
			throws Exception {
		// Reports only this process's flag; the credentials are not checked.
		return isServerStarted;
	}

	@Override
	public boolean isStartedOnMachine(String adminUserName, String sharedSecret,
		ServerMachineConfig machine) throws Exception {
		Args.checkForNull(machine);
		String localMachineName = AGSIPUtil.getFQLocalHost();
		// Machine names are compared without regard to case against the fully qualified local host
		// name; a match answers from the local flag without any remote call.
		if(machine.getMachineName().equalsIgnoreCase(localMachineName))
			return isServerStarted;
		// For any other machine a token is generated from the site's configuration store and that
		// machine's admin endpoint is asked instead.
		String adminToken = AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getConfigStore());
		String remoteMachineAdminURL = SiteManager.getInstance().getServerMachineManager().getServerMachine(machine.getMachineName()).getAdminURL();
		AdminClient adminClient = new AdminClient(remoteMachineAdminURL, adminToken);
		return adminClient.isAppServerStartedOnMachine();
	}
	
	
	@Override
	public void deployService(String folderName, String serviceName, String serviceType, InputStream in, boolean overwriteServiceDir) throws Exception {
		// overwriteServiceDir is boxed for the null check; it and the input stream are not
		// otherwise used here.
		Args.checkForNull(folderName, serviceName, serviceType, overwriteServiceDir);
		logger.debug(stringTable[8] + serviceName);
		// Dropping the cached entries first means the next request re-reads the service
		// configuration instead of using what was cached before the redeploy.
		removeService(folderName, serviceName, serviceType);
		String fQCSName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
		Service service = ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType);
		if(service == null){
			throw new RuntimeException(AgsadminLogCode.SERVICE_CFG_NOT_FOUND.params(fQCSName).message());
		}
		// The same 300-second duration bounds both the ask and the blocking wait, so Await.result
		// throws TimeoutException if no reply arrives in time.
		Timeout timeout = new Timeout(Duration.create(300L, TimeUnit.SECONDS));
		Message message = Message.buildManagementRequest(folderName, serviceName, serviceType, ManagementRequest.Resource.SERVICE, ManagementRequest.Event.START);
		Future<Object> future = Patterns.ask(actor, message, timeout);
		message = (Message) Await.result(future, timeout.duration());
		// Only a management reply whose status is not FAILED counts as success; an EXCEPTION reply
		// is rethrown as it is, and any other reply type becomes a start-failure exception.
		if(message.type == Message.MessageType.MANAGEMENT_RESPONSE){
			ManagementResponse response = (ManagementResponse)message.messageData;
			if(response.messageResponseStatus == ManagementResponse.ResponseStatus.FAILED){
				throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
			}
		}
		else if(message.type == Message.MessageType.EXCEPTION){
			throw (Exception) message.messageData;
		}
		else{
			throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
		}
	}

	@Override
	public void undeployService(String folderName, String serviceName, String serviceType) throws Exception {
		// The cache is cleared before the null check, so entries go away even if the arguments are
		// rejected.
		removeService(folderName, serviceName, serviceType);
		try {
			Args.checkForNull(folderName, serviceName, serviceType);
			logger.debug(stringTable[9] + serviceName);
			String fQCSName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
			// The fully qualified name built above is used only in error messages.
			Timeout timeout = new Timeout(Duration.create(300L, TimeUnit.SECONDS));
			Message message = Message.buildManagementRequest(folderName, serviceName, serviceType, ManagementRequest.Resource.SERVICE, ManagementRequest.Event.STOP);
			Future<Object> future = Patterns.ask(actor, message, timeout);
			message = (Message) Await.result(future, timeout.duration());
			if(message.type == Message.MessageType.MANAGEMENT_RESPONSE){
				ManagementResponse response = (ManagementResponse)message.messageData;
				if(response.messageResponseStatus == ManagementResponse.ResponseStatus.FAILED){
					throw new Exception(AgsadminLogCode.SERVICE_STOP_FAILED.params(fQCSName).message());
				}
			}
			else if(message.type == Message.MessageType.EXCEPTION){
				throw (Exception) message.messageData;
			}
			else{
				throw new Exception(AgsadminLogCode.SERVICE_STOP_FAILED.params(fQCSName).message());
			}
		}finally{
			try {
				// Runs after every outcome of the actor stop, including a timeout or a failed
				// reply; errors here are logged and do not replace an exception already in flight.
				geronimoAppServer.undeployService(folderName, serviceName, serviceType);
			} catch (Exception e) {
				logger.debug(e.getMessage());
			}
		}
	}

	@Override
	public int isServiceStarted(String folderName, String serviceName, String serviceType, String adminUserName, String adminPassword) throws Exception {
		try {
			ServiceStatInfo serviceStatInfo = getServiceStats(folderName, serviceName, serviceType, adminUserName, adminPassword);
			// -1 means no count is known, both when statistics are unavailable and when the lookup
			// throws.
			if(serviceStatInfo == null || !serviceStatInfo.isStatisticsAvailable()){
				return -1;
			}
			// The instance count is busy plus free; for example, 2 busy and 3 free gives 5.
			return (int) (serviceStatInfo.getBusy() + serviceStatInfo.getFree());
		} catch (Exception e) {
			logger.debug(e.getMessage());
		}
		return -1;
	}
	
	@Override
	public int isServiceStartedOnMachine(String folderName, String serviceName, String serviceType, String adminUserName, String adminPassword, ServerMachineConfig machine) throws Exception {
		try {
			ServiceStatInfo serviceStatInfo = getServiceStatsOnMachine(folderName, serviceName, serviceType, adminUserName, adminPassword, machine);
			if(serviceStatInfo == null || !serviceStatInfo.isStatisticsAvailable()){
				return -1;
			}
			return (int) (serviceStatInfo.getBusy() + serviceStatInfo.getFree());
		} catch (Exception e) {
		}
		return -1;
	}	

	@Override
	public ServiceStatInfo getServiceStats(String folderName, String serviceName, String serviceType, String adminUserName, String adminPassword) throws Exception {
		Args.checkForNull(serviceName, serviceType, adminUserName, adminPassword);
		// Statistics are always taken for the configured local machine; a missing local
		// configuration is an error, not an unavailable result.
		ServerMachineConfig machine = ServerMachineConfigurator.getServerMachineConfig();
		if(machine == null){
			throw new Exception(AgsadminLogCode.ADMIN_LOCAL_MACHINE_UNCONFIGURED.params(AGSIPUtil.getFQLocalHost()).message());
		}
		return getServiceStatsOnMachine(folderName, serviceName, serviceType, adminUserName, adminPassword, machine);
	}	
	
	@Override
	public ServiceStatInfo getServiceStatsOnMachine(String folderName, String serviceName, String serviceType, String adminUserName, String adminPassword, ServerMachineConfig machine) throws Exception {
		// folderName is not checked; only the name, type and credentials must be non-null.
		Args.checkForNull(serviceName, serviceType, adminUserName, adminPassword);
		try {
			// The built name is discarded, but an exception from building it still lands in the
			// catch below and yields an unavailable result.
			ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
			String localMachineName = AGSIPUtil.getFQLocalHost();
			if(machine.getMachineName().equalsIgnoreCase(localMachineName)){
				// Statistics use the longest wait among the per-service calls, 1800 seconds.
				Timeout timeout = new Timeout(Duration.create(1800L, TimeUnit.SECONDS));
				Message message = Message.buildManagementRequest(folderName, serviceName, serviceType, ManagementRequest.Resource.SERVICE, ManagementRequest.Event.STATS);
				Future<Object> future = Patterns.ask(actor, message, timeout);
				message = (Message) Await.result(future, timeout.duration());
				if(message.type == Message.MessageType.MANAGEMENT_RESPONSE){
					ManagementResponse response = (ManagementResponse)message.messageData;
					// A FAILED reply is reported as unavailable statistics, not as an exception.
					if(response.messageResponseStatus == ManagementResponse.ResponseStatus.FAILED){
						ServiceStatInfo statInfo = new ServiceStatInfo(folderName, serviceName, serviceType);
						statInfo.setMachineName(machine.getMachineName());
						statInfo.setStatisticsAvailable(false);
						return statInfo;
					}
					// The reply carries a JSON object whose seven integer fields are copied into
					// the result under keys from the decoded table.
					JSONObject responseObj = (JSONObject) response.response;
					if(responseObj != null){
						ServiceStatInfo statInfo = new ServiceStatInfo(folderName, serviceName, serviceType);
						statInfo.setMachineName(machine.getMachineName());
						statInfo.setMax(responseObj.getInt(stringTable[0]));
						statInfo.setBusy(responseObj.getInt(stringTable[5]));
						statInfo.setFree(responseObj.getInt(stringTable[4]));
						statInfo.setNotCreated(responseObj.getInt(stringTable[1]));
						statInfo.setInitializing(responseObj.getInt(stringTable[2]));
						statInfo.setTransactions(responseObj.getInt(stringTable[3]));
						statInfo.setTotalBusyTime(responseObj.getInt(stringTable[6]));
						return statInfo;
					}
					else{
						ServiceStatInfo statInfo = new ServiceStatInfo(folderName, serviceName, serviceType);
						statInfo.setMachineName(machine.getMachineName());
						statInfo.setStatisticsAvailable(false);
						return statInfo;
					}
				}
				else{
					ServiceStatInfo statInfo = new ServiceStatInfo(folderName, serviceName, serviceType);
					statInfo.setMachineName(machine.getMachineName());
					statInfo.setStatisticsAvailable(false);
					return statInfo;
				}
			}
			else{
				// Another machine is asked over its admin URL with a token generated from the
				// machine manager's configuration store.
				String machineAdminURL = SiteManager.getInstance().getServerMachineManager().getServerMachine(machine.getMachineName()).getAdminURL();
				String adminToken = AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getServerMachineManager().getConfigStore());
				AdminClient client = new AdminClient(machineAdminURL, adminToken);
				return client.getServiceStats(folderName, serviceName, serviceType);
			}
		}catch(Exception e){
			// Every failure inside the try becomes an unavailable result instead of an exception;
			// IllegalArgumentException is the only kind not logged.
			if(!(e instanceof IllegalArgumentException)){
				logger.debug(e);
			}
			ServiceStatInfo statInfo = new ServiceStatInfo(folderName, serviceName, serviceType);
			statInfo.setMachineName(machine.getMachineName());
			statInfo.setStatisticsAvailable(false);
			return statInfo;
		}
	}	
	
	@Override
	public void initializeAllServices() throws Exception {
		logger.debug(stringTable[10]);
		// Initializing all services is given up to an hour, the longest timeout here, and the
		// names are empty because the message targets the services manager, not one service.
		Timeout timeout = new Timeout(Duration.create(3600L, TimeUnit.SECONDS));
		Message message = Message.buildManagementRequest(
			"", 
			"", 
			"", 
			ManagementRequest.Resource.SERVICES_MANAGER, 
			ManagementRequest.Event.INITIALIZE
		);
		Future<Object> future = Patterns.ask(actor, message, timeout);
		message = (Message) Await.result(future, timeout.duration());
		// Unlike deployService, an EXCEPTION reply is not rethrown; any reply other than a
		// non-FAILED management response becomes the same start-failure exception.
		if(message.type == Message.MessageType.MANAGEMENT_RESPONSE){
			ManagementResponse response = (ManagementResponse)message.messageData;
			if(response.messageResponseStatus == ManagementResponse.ResponseStatus.FAILED){
				throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
			}
		}
		else{
			throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
		}
	}

	@Override
	public void cleanAllServices(String adminUserName, String adminPassword) throws Exception {
		logger.debug(stringTable[37]);
		// When the server is not started there is nothing to stop, and the call returns quietly.
		if(!isServerStarted)
			return;
		// Stopping all services through the services manager is bounded at 600 seconds.
		Timeout timeout = new Timeout(Duration.create(600L, TimeUnit.SECONDS));
		Message message = Message.buildManagementRequest(
			"", 
			"", 
			"", 
			ManagementRequest.Resource.SERVICES_MANAGER, 
			ManagementRequest.Event.STOP
		);
		Future<Object> future = Patterns.ask(actor, message, timeout);
		message = (Message) Await.result(future, timeout.duration());
		if(message.type == Message.MessageType.MANAGEMENT_RESPONSE){
			ManagementResponse response = (ManagementResponse)message.messageData;
			if(response.messageResponseStatus == ManagementResponse.ResponseStatus.FAILED){
				throw new Exception(AgsadminLogCode.SERVICE_CLEANUP_FAILED.message());
			}
		}
		else{
			throw new Exception(AgsadminLogCode.SERVICE_CLEANUP_FAILED.message());
		}
	}
	
	@Override
	public Response handleRequestNoWait(String folderName, String serviceName, String serviceType, Request request) throws Exception {
		String fQCSName = null;
		try {
			// Resolution fills both caches on first use, so the two lookups below see the entries
			// it stored.
			fQCSName = resolveServiceName(folderName, serviceName, serviceType);
			logger.debug(stringTable[25] + fQCSName);
			Service service = services.get(fQCSName);
			if(service == null)
				throw new RuntimeException(stringTable[26] + fQCSName + stringTable[27]);
			String resolvedName = resolvedServiceNames.get(fQCSName);
			// The reply wait is the service's maximum usage time plus its maximum wait time; for
			// example, 600 and 60 give a 660-second limit.
			Timeout timeout = new Timeout(Duration.create(service.getMaxUsageTime() + service.getMaxWaitTime(), TimeUnit.SECONDS));
			// The request goes out under the resolved name, which can differ from the name the
			// caller gave.
			Message message = Message.buildServiceRequest(resolvedName, request, Message.MessageType.SERVICE_REQUEST);

			Future<Object> future = Patterns.ask(actor, message, timeout);
			message = (Message) Await.result(future, timeout.duration());
			if(message.type == Message.MessageType.SERVICE_RESPONSE){
				ServiceResponse response = (ServiceResponse)message.messageData;
				return response.response;
			}
			else if(message.type == Message.MessageType.EXCEPTION){
				// Only the message text of the actor's exception is kept; the exceptions thrown
				// inside this try are caught by the last clause and wrapped once more.
				throw new Exception(((Exception) message.messageData).getLocalizedMessage());
			}
			else{
				throw new Exception(AgsadminLogCode.CANNOT_SERVICE_REQUEST.message());
			}
		}
		catch(TimeoutException e){
			logger.debug(e);
			throw new Exception(AgsadminLogCode.REQUEST_TIMED_OUT.params(fQCSName).message());
		}
		catch(Exception e){
			logger.debug(e);
			throw new Exception(e);
		}
	}	
	
	
	@Override
	public Response handleRequest(String folderName, String serviceName, String serviceType, Request request) throws Exception{

		String fQCSName = null;
		try {
			fQCSName = resolveServiceName(folderName, serviceName, serviceType);
			logger.debug(stringTable[30] + fQCSName);
			Service service = services.get(fQCSName);
			if(service == null)
				throw new RuntimeException(stringTable[29] + fQCSName + stringTable[31]);
			String resolvedName = resolvedServiceNames.get(fQCSName);
			Timeout timeout = new Timeout(Duration.create(service.getMaxUsageTime() + service.getMaxWaitTime(), TimeUnit.SECONDS));
			Message message = 
				Message.buildServiceRequest(
					resolvedName, 
					request, 
					Message.MessageType.SERVICE_REQUEST
				);
			Future<Object> future = Patterns.ask(actor, message, timeout);
			
			long timeRequestBefore = System.currentTimeMillis();
			// Unlike handleRequestNoWait, this first waits up to the service's maximum wait time
			// for the message's latch; if the latch is not released in time, the message is
			// flagged inactive and the call fails before waiting for any reply.
			if(!message.waitTimeoutLatch.await(service.getMaxWaitTime(), TimeUnit.SECONDS)){
				message.isMessageActive.set(false);
				throw new WaitTimeoutException(stringTable[32]);
			}
			// The elapsed queue wait in milliseconds is logged at FINE.
			long timeRequestAfter = System.currentTimeMillis();
			long waitTime = timeRequestAfter - timeRequestBefore;
			logger.log(Level.FINE, AgsadminLogCode.WAIT_TIME_FOR_REQUEST.params(fQCSName, String.valueOf(waitTime)));

			// The reply wait starts only after the latch is released, with the full
			// usage-plus-wait limit; for example, 60 and 600 allow up to 60 seconds on the latch
			// and then up to 660 more.
			message = (Message) Await.result(future, timeout.duration());
			if(message.type == Message.MessageType.SERVICE_RESPONSE){
				ServiceResponse response = (ServiceResponse)message.messageData;
				return response.response;
			}
			else if(message.type == Message.MessageType.EXCEPTION){
				throw new Exception(((Exception) message.messageData).getLocalizedMessage());
			}
			else{
				throw new Exception(AgsadminLogCode.CANNOT_SERVICE_REQUEST.message());
			}
		}
		catch(WaitTimeoutException e){
			logger.debug(e);
			throw new TimeoutException(e.getLocalizedMessage());
		}
		catch(TimeoutException e){
			logger.debug(e);
			throw new Exception(AgsadminLogCode.REQUEST_TIMED_OUT.params(fQCSName).message());
		}
		catch(Exception e){
			logger.debug(e);
			throw new Exception(e);
		}
	}	
	
	/**
	 * Marks expiry of the latch wait so that the catch clauses can tell it apart from a reply
	 * timeout raised by Await.result.
	 */
	private class WaitTimeoutException extends Exception{
		public WaitTimeoutException(String message){
			super(message);
		}
	}	
	
	
	@Override
	public Response handleCatalogRequest(Request request) throws Exception{
		try {
			logger.debug(stringTable[7]);
			// Catalog requests carry no service name and get a fixed 60-second limit.
			Timeout timeout = new Timeout(Duration.create(60L, TimeUnit.SECONDS));
			Message message = Message.buildServiceRequest("", request, Message.MessageType.CATALOG_REQUEST);
			Future<Object> future = Patterns.ask(actor, message, timeout);
			message = (Message) Await.result(future, timeout.duration());
			if(message.type == Message.MessageType.CATALOG_RESPONSE){
				ServiceResponse response = (ServiceResponse)message.messageData;
				return response.response;
			}
			else if(message.type == Message.MessageType.EXCEPTION){
				throw new Exception(((Exception) message.messageData).getLocalizedMessage());
			}
			else{
				throw new Exception(AgsadminLogCode.CANNOT_SERVICE_REQUEST.message());
			}
		}
		catch(Exception e){
			logger.debug(e);
			throw new Exception(e);
		}
	}		
	
	
	// Caches the service and the name its requests are sent to, which the provider's properties may redirect.
	private String resolveServiceName(String folderName, String serviceName, String serviceType) throws Exception{
		// The cache key comes from buildFQServiceName, not the classic builder used in the deploy
		// and undeploy messages; a cache hit needs the key in both maps.
		String fQCSName = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
		if(services.containsKey(fQCSName) && resolvedServiceNames.containsKey(fQCSName)){
			return fQCSName;
		}	
		// The redirected name defaults to the requested name, so any case that is not redirected
		// maps a service to itself.
		String resolvedFQCSName = fQCSName;
		Service service = ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType);
		if(service == null){
			throw new RuntimeException(stringTable[12] + fQCSName + stringTable[15]);
		}
		String providerName = service.getProvider();
		// Without a provider there is nothing to redirect, and the identity mapping is cached at
		// once.
		if(providerName == null || providerName.isEmpty()){
			services.put(fQCSName, service);
			resolvedServiceNames.put(fQCSName, resolvedFQCSName);
			return fQCSName;
		}
		TypeManager typeManager = TypeManager.getTypeManager(providerName);
		ProviderInfo providerInfo = typeManager.getProviderInfo(providerName);
		// Redirection is considered only when the provider reports a type that matches the table
		// entry, compared without regard to case.
		if(providerInfo != null && providerInfo.getProviderType() != null && providerInfo.getProviderType().equalsIgnoreCase(stringTable[19])){
			Map<?, ?> properties = providerInfo.getProperties();
			// The three properties must all be present; otherwise the identity mapping set above
			// stays in place.
			if(properties != null && properties.containsKey(stringTable[13])
				&& properties.containsKey(stringTable[21])
				&& properties.containsKey(stringTable[18])
			){
				String serviceFolder = (String) properties.get(stringTable[11]);
				String serviceNameClassic = (String) properties.get(stringTable[20]);
				String serviceTypeClassic = (String) properties.get(stringTable[17]);
				// Folder, name and type read from the provider properties form the name requests
				// are actually sent under.
				resolvedFQCSName = ServiceNameBuilder.buildFQServiceName(serviceFolder, serviceNameClassic, serviceTypeClassic);
				logger.debug(stringTable[16] + fQCSName + stringTable[14] + resolvedFQCSName);
			}
		}
		// Both maps are written together, so a later call finds the key in both and takes the fast
		// path.
		services.put(fQCSName, service);
		resolvedServiceNames.put(fQCSName, resolvedFQCSName);
		return fQCSName;
	}
	
	private void removeService(String folderName, String serviceName, String serviceType) throws Exception{
		// Removing keys that are absent does nothing, so this is harmless for a service that was
		// never resolved.
		String fQCSName = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
		services.remove(fQCSName);
		resolvedServiceNames.remove(fQCSName);
	}	
	
	
	/**
	 * Holds the decoded log texts, port names, actor names and statistics keys that the methods
	 * above read by index.
	 */
	private static final String stringTable[];

	// Strings are kept XOR-encoded and decoded once when the class loads.
	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};
		// The decoded array has the same length as the encoded one, so each index keeps its
		// meaning.
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				// The key depends only on the character's position modulo 5, so positions 0, 5, 10
				// and so on share the first key.
				switch (pos % 5) {
				case 0:
					key = 28;
					break;
				case 1:
					key = 51;
					break;
				case 2:
					key = 98;
					break;
				case 3:
					key = 90;
					break;
				default:
					key = 91;
					break;
				}
				// XOR is its own inverse, so applying the same key cycle to a decoded string would
				// give back the encoded one.
				chars[pos] = (char) (chars[pos] ^ key);
			}
			// Interning makes equal decoded strings share a single instance.
			decoded[index] = new String(chars).intern();
		}
		// The final field is assigned once, after every entry has been decoded.
		stringTable = decoded;
	}
}
