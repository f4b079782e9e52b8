package com.esri.arcgis.discovery.admin.rediscovery.actors;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SecurityCredential;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.rediscovery.util.ExecuteJobRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.GPServerHelperWrapper;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.util.GPJobUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.gp.CloudJobScanner;
import com.esri.arcgis.discovery.util.gp.DirJobScanner;
import com.esri.arcgis.discovery.util.gp.Job;
import com.esri.arcgis.discovery.util.gp.JobStoreUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * GPJobExecutorSingleton - executes the GP jobs of a single GP service.
 * A scanner thread loads submitted jobs into a job queue and executor threads
 * submit them to the app server.
 */
public class GPJobExecutorSingleton {
	
	public static String BEAN_NOT_FOUND_MSG;
	public static String INVALID_RESPONSE_SERVER;
	public static String UNKNOWN_CONTAINER_EXCEPTION;
	public static String CONNECTION_RESET_MSG;
	
	private static final boolean CREATE_ETC_DIR = false;
	public static boolean testMode;
	
	public static final long CAPACITY_CHECK_INTERVAL = 1000;
	public static final String SERVICE_TYPE = "";

	public static final String SUBMITTED_FOLDER = "";
	
	private String folderName = null;
	private String serviceName = null;
	private String objectType = null;
	private String fqServiceName = null; // used only internally 
	private String serviceLookupName = null;
	private JSONObject cloudJobConfig = null;
	
	private Logger logger;
	private GPServerHelperWrapper helperWrapper;
	private AdminClient adminClient = null;
	
	public static String executeJobSoapRequest;
	
	// Executor objects
	private ArrayList<ExecutorThread> executorThreads = new ArrayList<ExecutorThread>();
	private LinkedBlockingQueue<Job> jobQueue = new LinkedBlockingQueue<Job>();
	private volatile boolean shutdownRequested = false;
	private int maxInstancesPerNode = 2;
	private String jobDirectoryPath = null;
	private ScannerThread scannerThread = null;
	private AtomicInteger availableSlots = new AtomicInteger();
	private AtomicBoolean initialized = new AtomicBoolean(false);

	private volatile long pollIntervalMillis = CAPACITY_CHECK_INTERVAL;
	
	public GPJobExecutorSingleton(String folderName, String serviceName) {
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.objectType = lookupStrings[12];
		this.logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), 
				PathFinder.getEtcDir(CREATE_ETC_DIR), PathFinder.getDefaultStatsDir());
		this.helperWrapper = new GPServerHelperWrapper();
		
		init();
	}
	
	public void init() {
		try {
			if (folderName == null || folderName.equals(SUBMITTED_FOLDER)) folderName = null;
			this.fqServiceName = ServiceNameBuilder.buildClassicFQServiceName(this.folderName, serviceName, null);
			
			logger.debug(lookupStrings[30] + fqServiceName + lookupStrings[29]);
			
			serviceLookupName = ServiceNameBuilder.getServiceLookupName(folderName, this.serviceName, lookupStrings[31]);

			InitializerThread initializerThread = new InitializerThread();
			initializerThread.start();
		}
		catch (Exception ex) {
			throw new RuntimeException(ex); 
		}
		
	}
	
	/**
	 * Shuts down the executor for this service.
	 */
	public void shutdown() {
		shutdownRequested = true;		
		helperWrapper.cleanup();
	}
	
	/**
	 * Start the executor worker threads for this service. If the service
	 * configuration is not found, this method throws a FileNotFoundException, which is a
	 * signal to the initializer thread to try again after a brief sleep. This
	 * method is called repeatedly until it completes successfully.
	 */
	private synchronized void startWorkers() throws Exception {
		boolean testMode = GPJobExecutorSingleton.testMode;

		if (initialized.get())
			return;

		// Get the latest copy of the service configuration.
		adminClient = new AdminClient();
		Service service = adminClient.getService(folderName, serviceName, lookupStrings[24]);
		if (service == null) {
			throw new FileNotFoundException(AgsadminLogCode.SERVICE_CFG_NOT_FOUND.params(fqServiceName).message());
		}

		// Determine if we're polling the jobs directory or a cloud store directory
		String jobDirPath = service.getServiceProperty(lookupStrings[18]);
		boolean scanJobDirectory = true;
		if (JobStoreUtil.isCloudJobDirectory(jobDirPath)) {
			cloudJobConfig = GPJobUtil.processCloudStoreJobDir(jobDirPath, service, logger);
			if (cloudJobConfig != null) {
				helperWrapper.initialize(fqServiceName, cloudJobConfig.toString());
				logger.debug(lookupStrings[15] + fqServiceName + lookupStrings[13] + jobDirPath + lookupStrings[16]);
			}
			// In test mode a valid cloud configuration also sets up the directory-based job store
			scanJobDirectory = cloudJobConfig != null && testMode;
		}

		if (scanJobDirectory) {
			logger.debug(lookupStrings[17] + fqServiceName + lookupStrings[25] + jobDirPath + lookupStrings[19]);

			ServerDirectory[] serverDirs = adminClient.getAllDirectories(ServerDirectoryType.JOBREGISTRY);
			if (serverDirs.length == 0) {
				throw new Exception(AgsadminLogCode.SERVER_DIR_NOT_CONFIGURED
						.params(ServerDirectoryType.JOBREGISTRY, lookupStrings[14]).message());
			}
			String jobRegistryDir = serverDirs[0].getDirectoryPath() + File.separator + lookupStrings[26];
			logger.debug(lookupStrings[21] + jobRegistryDir + lookupStrings[23]);
			helperWrapper.initialize(fqServiceName, jobRegistryDir, jobDirPath);
			this.jobDirectoryPath = jobDirPath + File.separator + fqServiceName.toLowerCase()
					+ lookupStrings[20];
		}
		
		logger.debug(lookupStrings[22]);

		this.maxInstancesPerNode = service.getMaxInstancesPerNode();

		// Start the scanner thread
		scannerThread = new ScannerThread();
		scannerThread.start();

		// Start the executor worker threads
		logger.log(Level.DEBUG, AgsadminLogCode.EXECUTOR_CAPACITY_SET.params(maxInstancesPerNode));
		availableSlots.set(maxInstancesPerNode);
		for (int i = 1; i <= maxInstancesPerNode; i++) { // One execute thread per available slot.
			ExecutorThread executorThread = new ExecutorThread();
			executorThreads.add(executorThread);
			executorThread.start();
			if (testMode) {
				break;
			}
		}
	}
	
	/**
	 * Builds the execute request to be submitted to JES
	 */
	private Request buildExecuteRequest(String jobID, JSONObject requestProps) throws Exception {
		String soapRequest;
		ExecuteJobRequest request;
		
		RequestTarget target = RequestTarget.SERVER_OBJECT;
		
		if (requestProps != null) {
			if (requestProps.has(lookupStrings[7]))
				target = RequestTarget.valueOf(requestProps.getString(lookupStrings[5]));
			
			request = new ExecuteJobRequest(target);
			
			// Re-stuff request environment properties
			if (requestProps.has(lookupStrings[9])) {
				request.setEnvProperty(lookupStrings[8], requestProps.getString(lookupStrings[2]));
			}
			if (requestProps.has(lookupStrings[3])) {
				request.setEnvProperty(lookupStrings[0], requestProps.getString(lookupStrings[10]));
			}
			
			// Set existing credentials
			if (requestProps.has(lookupStrings[6])) {
				SecurityCredential credential = new SecurityCredential();
				credential.setUsername(requestProps.getString(lookupStrings[1]));
				credential.setRoles(requestProps.getString(lookupStrings[4]));
	            request.setSecurityCredential(credential);
	        }
			
			// Build the SOAP request
			soapRequest = executeJobSoapRequest.replace(lookupStrings[11], jobID);

		} else { // No request properties
			request = new ExecuteJobRequest(target);
			soapRequest = executeJobSoapRequest.replace(lookupStrings[11], jobID);
		}

		request.setSoapRequest(soapRequest);
		request.setJobID(jobID);
		
		return request;
	}

	/**
	 * Submits an Execute Job request to the AGS app server, with retry logic
	 */
	private Response sendRequestWithRetry(Request request, String serviceName) throws Exception {
		while (!shutdownRequested) {
			try {
				// Submit the async execute request
				Response response = AppServer.getInstance().handleRequestNoWait(folderName, this.serviceName, objectType, request);
				logger.debug(response.toString());
				
				return response;
			} catch (Exception ex) { 
				
				logger.debug(lookupStrings[27] + fqServiceName + "");
				
				// A reset connection is not retried
				if (ExceptionUtil.contains(ex, RemoteException.class)) {
					if (ExceptionUtil.containsMessage(ex, CONNECTION_RESET_MSG))
						throw ex;
				}

				// If the service bean was not found or another remote error occurred,
				// wait 5 seconds, then try again.
				if (ExceptionUtil.containsMessage(ex, BEAN_NOT_FOUND_MSG) || 
								 ExceptionUtil.contains(ex, RemoteException.class)) {
					logger.debug(lookupStrings[28] + fqServiceName + "" + ex.getMessage());
					Thread.sleep(5000);
					// Short-circuit execution during test cases
					if (testMode) {
						throw ex;
					}
				} else {
					// Error cannot be handled via a retry
					throw ex;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Updates the status of the GP job in the job registry
	 */
	private void writeJobStatus(String jobID, String serviceName, int status, String logMsg) {
		try {
			helperWrapper.writeJobStatusAndMessage(jobID, serviceName, status, logMsg);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.JOB_UPDATE_FAILED.params(serviceName, jobID), e);
		}
	}
	
	/**
	 * Polls the services configuration looking for the GP service, and starts the executor threads when the
	 * service configuration is found. If it is not found, we sleep and try again.
	 */
	public class InitializerThread extends Thread {
		
		/**
		 * Constructor.
		 */
		public InitializerThread() {
			this.setDaemon(true);
			this.setName(initializerThreadName);
		}
		
		/**
		 * Called when the thread starts.
		 */
		@Override
		public void run() {
			while (!initialized.get()) {				
				try {
					startWorkers();
					initialized.set(true);
				}  catch (FileNotFoundException notReady) {	
					try {
						Thread.sleep(1000);
					} catch (InterruptedException unused) {
						return;
					}
				} catch (InterruptedException unused) {
					return;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		
	}

	/**
	 * The scanner polls the GP service's job store and loads
	 * incoming GP jobs into the job queue when executor threads are available.
	 */
	public class ScannerThread extends Thread {
		
		/**
		 * Constructor.
		 */
		public ScannerThread() {
			this.setDaemon(true);
			this.setName(messages[2]);
		}
		
		/**
		 * Called when the thread starts.
		 */
		@Override
		public void run() {
			boolean testMode = GPJobExecutorSingleton.testMode;
			logger.debug(AgsadminLogCode.STARTING_SCANNER_THREAD.message());
			
			File jobsDirectory = null;
			if (jobDirectoryPath != null) {
				jobsDirectory = new File ( jobDirectoryPath + File.separator + messages[1] );
			}
			
			Job.IJobScanner dirJobScanner = null;
			if (jobsDirectory != null) { // Using default directory-based job store
				dirJobScanner = new DirJobScanner(jobsDirectory);
			} else if (cloudJobConfig != null){ // Using a cloud job store
				dirJobScanner = new CloudJobScanner(fqServiceName, cloudJobConfig, logger);
			}
			
			while (!shutdownRequested) {
				
				try {
					Thread.sleep(CAPACITY_CHECK_INTERVAL); // Sleep for the time interval period
										
					// Continue while there are vacancies in the executor thread pool
					if ((availableSlots.get() > 0) || testMode) {
						
						// Continue if a job directory or cloud job store has been defined
						// and a defined job directory exists
						if ((jobDirectoryPath != null || cloudJobConfig != null || testMode)
								&& (jobDirectoryPath == null || jobDirectoryPath.isEmpty() || jobsDirectory.exists() || testMode)) {
							
							// Scan for GP jobs and add them to the job queue
							while(dirJobScanner.pluckJobsAndPutIntoExecutorQueue(jobQueue, availableSlots)) ;
						}
					}
				}
				catch (InterruptedException e) {
					logger.log(Level.DEBUG, AgsadminLogCode.STOPPING_SCANNER.params(fqServiceName), e.getLocalizedMessage());
					break;
				}
				catch (Exception e) {
					logger.debug(messages[0] + e.getLocalizedMessage());
					
					// Short-circuit execution during test cases
					if(testMode) {
						break;
					}
				}
			}
		}
	}
	
	/**
	 * The executor thread pulls jobs from the job queue and submits them to the app server.
	 * Each executor thread represents one simultaneous job.
	 */
	public class ExecutorThread extends Thread {
		
		/**
		 * Constructor.
		 */
		public ExecutorThread() {
			this.setDaemon(true);
			this.setName(statusNames[12]);
		}
		
		/**
		 * Called when the thread is started.
		 */
		@Override
		public void run() {
			boolean testMode = GPJobExecutorSingleton.testMode;
			
			while (!shutdownRequested) {
				Job job;
				boolean slotDecremented = false;
				try {
					// Block for 10 seconds waiting for a message to be delivered
					job = jobQueue.poll(10, TimeUnit.SECONDS);
					if(job != null) {
						slotDecremented = true;
						availableSlots.decrementAndGet();
						String jobID = job.getJobID();

						// If the request has been canceled while in the queue, do not execute it.
						// Only jobs with status 1 are executed.
						int jobStatus = helperWrapper.getJobStatus(jobID);

						if (jobStatus != 1) {
							logger.log(Level.INFO, 
									AgsadminLogCode.NOT_EXECUTING_JOB_AS_STATUS_NOT_EXPECTED.params(jobID, fqServiceName,
									statusName(jobStatus), 
									statusNames[13]));
						}
						// In test mode the job is executed whatever its status
						if (jobStatus == 1 || testMode) {
							logger.log(Level.VERBOSE, AgsadminLogCode.GP_JOB_EXECUTING.params(jobID));
							
							// Build the execute request
							Request request = buildExecuteRequest(jobID, job.getRequestProperties());

							// Submit the execute request
							long sendStartTime = System.currentTimeMillis();
							try {
								sendRequestWithRetry(request, serviceLookupName);
							}
							catch (Exception ex) {
								// Mark the job as having an error
								logger.debug(ex.getMessage());
								if (!ExceptionUtil.contains(ex, AGSUsageTimeoutException.class)) {
									logger.log(Level.SEVERE, AgsadminLogCode.JOB_EXECUTION_FAILED.params(fqServiceName, jobID));
								}
								writeJobStatus(jobID, fqServiceName, 5, ex.getMessage());
							}
							long sendEndTime = System.currentTimeMillis();

							// Log the total duration the execute request waited for a response
							try {
								jobStatus = helperWrapper.getJobStatus(jobID);
								logger.log(Level.VERBOSE, 
										AgsadminLogCode.GP_JOB_EXECUTION_COMPLETED.params(jobID , fqServiceName , 
										statusName(jobStatus) , String.valueOf(sendEndTime-sendStartTime)));
							} catch (Exception ex) {
								// ignore if unable to get the job status
							}

						}
					}
				}
				catch (InterruptedException e) {
					logger.debug(AgsadminLogCode.STOPPING_EXECUTOR.message() + e.getLocalizedMessage());
					break;
				}
				catch (Exception e) {
					logger.debug(e.getLocalizedMessage());
				}
				finally {
					// Give back the execute slot (available thread) taken for the job
					if(slotDecremented) {
						availableSlots.incrementAndGet();
					}
				}
				
				// Short-circuit execution during test cases
				if(testMode)
					break;
			}
		}
		
		/**
		 * Returns a string name for a status code.
		 */
		private String statusName(int status) {
			switch (status) {
				case 0:
					return statusNames[5];
				case 1:
					return statusNames[1];
				case 2:
					return statusNames[8];
				case 3:
					return statusNames[4];
				case 4:
					return statusNames[0];
				case 5:
					return statusNames[9];
				case 6:
					return statusNames[6];
				case 7:
					return statusNames[11];
				case 8:
					return statusNames[7];
				case 9:
					return statusNames[2];
				case 10:
					return statusNames[10];
				default:
					return statusNames[3];
			}
		}
	}
	
	// Strings are stored XOR-masked with a key of five values, applied by position
	private static String decode(String encoded, int[] key) {
		char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
		}
		return new String(chars).intern();
	}
	
	private final static String[] lookupStrings;
	static {
		int[] key = {56, 73, 125, 1, 63};
		String[] encoded = {
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", ""
		};
		String[] strings = new String[32];
		for (int index = 0; index < strings.length; index++) {
			strings[index] = decode(encoded[index], key);
		}
		lookupStrings = strings;
		
		executeJobSoapRequest = decode("", key);
		BEAN_NOT_FOUND_MSG = decode("", key);
		INVALID_RESPONSE_SERVER = decode("", key);
		UNKNOWN_CONTAINER_EXCEPTION = decode("", key);
		CONNECTION_RESET_MSG = decode("", key);
	}
	
	private final static String initializerThreadName;
	static {
		int[] key = {11, 46, 30, 118, 88};
		initializerThreadName = decode("", key);
	}
	
	private final static String[] messages;
	static {
		int[] key = {48, 114, 54, 61, 127};
		String[] encoded = { "", "", "" };
		String[] strings = new String[3];
		for (int index = 0; index < strings.length; index++) {
			strings[index] = decode(encoded[index], key);
		}
		messages = strings;
	}
	
	private final static String[] statusNames;
	static {
		int[] key = {21, 87, 9, 89, 62};
		String[] encoded = {
				"", "", "", "", "", "", "",
				"", "", "", "", "", "", ""
		};
		String[] strings = new String[14];
		for (int index = 0; index < strings.length; index++) {
			strings[index] = decode(encoded[index], key);
		}
		statusNames = strings;
	}
}
