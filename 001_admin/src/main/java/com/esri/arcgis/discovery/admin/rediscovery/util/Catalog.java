/*
 * Runs catalog requests on one daemon worker thread and hands each result back to the caller
 * through two shared blocking queues: handleRequest puts a request on inQueue and blocks on
 * outQueue until the reply arrives. init must run first, because it sets the id and logger, loads
 * library jars, starts the worker and waits on a latch until the worker has set up the engine and
 * license. The worker turns a binary or SOAP request into a message and dispatches it by name to
 * builders that ask AdminClient for folders, services, token settings or message settings. The
 * reply message is then serialized back in the request's format. Processing errors travel back as
 * responses carrying the exception, which handleRequest rethrows, and cleanup queues a shutdown
 * request that ends the worker.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.BinaryResponse;
import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SecurityCredential;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.impl.EmptyResponse;
import com.esri.arcgis.discovery.servicelib.impl.ShutdownRequest;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.arcgis.discovery.util.JarUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServiceDescription3;
import com.esri.arcgis.server.IServiceDescription3Proxy;
import com.esri.arcgis.server.IServiceDescriptionArray;
import com.esri.arcgis.server.IServiceDescriptionArrayProxy;
import com.esri.arcgis.system.AoInitialize;
import com.esri.arcgis.system.EngineInitializer;
import com.esri.arcgis.system.IDocumentVersion;
import com.esri.arcgis.system.IMemoryBlobStream2;
import com.esri.arcgis.system.IMessage;
import com.esri.arcgis.system.IPersistStream;
import com.esri.arcgis.system.IStream;
import com.esri.arcgis.system.IStringArray;
import com.esri.arcgis.system.IXMLSerializeData;
import com.esri.arcgis.system.IXMLStream;
import com.esri.arcgis.system.MemoryBlobStream;
import com.esri.arcgis.system.StrArray;
import com.esri.arcgis.system.XMLStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Main class to handle requests and responses to and from the catalog.
 *
 */
public class Catalog {
	
	/**
	 * Catalog id stored by init and returned by getCatalogID; it stays null until init has run.
	 */
	protected String id = null;
	
	/**
	 * Worker started by init; cleanup checks it for null, so calling cleanup before init does
	 * nothing.
	 */
	protected CatalogWorker catalogThread = null;
	/**
	 * These two queue instances are handed to the worker's constructor, so the worker reads and
	 * writes these same objects. The worker handles one request at a time, so responses come out
	 * in the order the requests went in.
	 */
	protected BlockingQueue<Request> inQueue = new LinkedBlockingQueue<Request>();
	protected BlockingQueue<Response> outQueue = new LinkedBlockingQueue<Response>();
	
	/**
	 * Created in init and shared with the worker through setLogger; handleRequest and the queue
	 * helpers call it, so they need init to have run.
	 */
	protected Logger logger = null;
	
	// key of the encoded texts of this class
	private static final int[] TEXT_KEY = {14, 38, 7, 118, 86};
	/**
	 * Decoded once when the class loads; loadClasspath uses entries 0 to 3.
	 */
	private static final String[] TEXTS = decodeAll(new String[] {"", "", "", ""}, TEXT_KEY);
	
	public Catalog() {}
	
	/**
	 * Decodes an encoded text by XOR with a repeating five-value key.
	 */
	private static String decode(String encoded, int[] key) {
		// Each character is XORed with key[index % 5], so the key needs at least five entries; the
		// character at index 7 uses key[2]. Applying the same key a second time restores the
		// input, because XOR undoes itself.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			chars[index] = (char) (chars[index] ^ key[index % 5]);
		}
		// Interning makes equal decoded texts share one String instance.
		return new String(chars).intern();
	}
	
	/**
	 * Returns a new array of the same length and order; a null element would fail in toCharArray.
	 */
	private static String[] decodeAll(String[] encoded, int[] key) {
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index], key);
		}
		return decoded;
	}
	
	/**
	 * Validates and stores the id, builds the server logger, loads jars, then starts the worker
	 * and blocks until it reports success or failure. A startup failure is logged and rethrown as
	 * a RuntimeException.
	 */
	public void init(String catalogId) throws Exception {
		Args.checkForNull(catalogId);
		id = catalogId;
		// The logger is built from the default log home, etc and stats folders, and it must exist
		// before loadClasspath, which logs failures through it.
		logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		
		// Runs before the worker starts, so the jars are already on the classpath when run()
		// initializes the engine.
		loadClasspath();
		
		// start catalog thread
		CountDownLatch startLatch = new CountDownLatch(1);
		catalogThread = new CatalogWorker(inQueue, outQueue, startLatch);
		// Replaces the worker's own default logger with this one, before start, so both threads
		// log through the same instance.
		catalogThread.setLogger(logger);
		catalogThread.start();
		startLatch.await(); // blocks till the thread gives us a (possible) exception or is started successfully
		// By the time await returns, a failed startup has already queued an error response,
		// because the worker enqueues it in its catch block before the finally block releases the
		// latch. If the queue is empty, the loop is skipped and init returns normally.
		synchronized (outQueue) {
			while (outQueue.peek() != null) {
				Response errorResponse = outQueue.poll();
				if (errorResponse != null && errorResponse.getException() != null) {
					Throwable ex = errorResponse.getException();
					logger.log(Level.SEVERE, CatalogLogCode.INTERNAL_SERVER_ERROR.params(ex.getLocalizedMessage()), ex);
					// The worker has already returned from run() at this point, so no worker is
					// left serving requests.
					throw new RuntimeException(ex);
				} else {
					break;
				}
			}
		}
	}
	
	protected void loadClasspath() {
		// load the matching files of the library folder onto the classpath
		File libDir = new File(PathFinder.getArcGISLibDir(false)+File.separator+TEXTS[3]);
		// Lists a subfolder of the lib folder and loads every file whose lower-cased name ends
		// with TEXTS[0]. A jar that fails to load is only logged at debug level, and the remaining
		// jars are still tried.
		File[] jars = libDir.listFiles();
		for (File jar: jars) {
			String jarName = jar.getName();
			if (jarName.toLowerCase().endsWith(TEXTS[0])) {
				try {
					JarUtil.loadJar(jar.getAbsolutePath());
				} catch (Throwable t) {
					logger.debug(TEXTS[1]+jar.getName()+TEXTS[2]+t.getLocalizedMessage());
				}
			}
		}
	}
	
	public String getCatalogID() {
		return id;
	}
	
	/**
	 * Sends one request to the worker and waits for its response. This is the only path in the
	 * shown code that feeds inQueue apart from stopThread.
	 */
	protected Response handleRequest(Request req) throws Exception {
		logger.log(Level.FINE, CatalogLogCode.REQUEST_RECEIVED);
		// A null request is rejected here, before queueing. The worker would read a null as a quit
		// signal, and LinkedBlockingQueue rejects null elements in any case.
		if (req == null) {
			logger.log(Level.SEVERE, CatalogLogCode.REQUEST_CANNOT_BE_NULL);
			throw new Exception(CatalogLogCode.REQUEST_CANNOT_BE_NULL.message());
		}
		enqueueRequest(req);
		// Blocks until the worker answers this request, whether it succeeded or failed.
		Response resp = dequeueResponse();
		// The worker reports a processing failure as a response that holds the exception; it is
		// rethrown here wrapped in a checked Exception.
		if (resp.getException() != null) {
			throw new Exception(resp.getException());
		}
		logger.log(Level.FINE, CatalogLogCode.PROCESSED_REQUEST);
		return resp;
	}
	
	/**
	 * Only acts when the worker was started and is still running; stopThread sets the stop flag
	 * and queues a ShutdownRequest.
	 */
	public void cleanup() {
		if (catalogThread != null && catalogThread.isAlive()) {
			catalogThread.stopThread();
		}
	}
	
	/**
	 * The queue is unbounded, so put only waits if the thread is interrupted.
	 */
	protected void enqueueRequest(Request req) {
		try {
			inQueue.put(req);
		} catch (InterruptedException e) {
			logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN);
			Thread.currentThread().interrupt(); // so dequeueResponse waits for no answer to a request never sent
		}
	}
	
	/**
	 * Returns null when interrupted while waiting, after logging the shutdown.
	 */
	protected Response dequeueResponse() {
		try {
			return outQueue.take();
		} catch (InterruptedException e) {
			logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN);
			return null;
		}
	}
	
	/**
	 * Private class to handle communication with the catalog.
	 * 
	 */
	private class CatalogWorker extends Thread {
		
		// key of the encoded texts of this class
		private static final int[] WORKER_TEXT_KEY = {49, 114, 102, 107, 6};
		private static final String RESERVED_TEXT = decode("", WORKER_TEXT_KEY);
		private static final String SPARE_TEXT = decode("", WORKER_TEXT_KEY);
		private static final String EXTRA_TEXT = decode("", WORKER_TEXT_KEY);
		private static final String LEFTOVER_TEXT = decode("", WORKER_TEXT_KEY);
		
		/**
		 * These initial queues are replaced by the constructor arguments, so the worker uses the
		 * Catalog's queues.
		 */
		protected BlockingQueue<Request> inQueue = new LinkedBlockingQueue<Request>();
		protected BlockingQueue<Response> outQueue = new LinkedBlockingQueue<Response>();
		
		/**
		 * Checked at the top of each loop pass; set from the caller's thread by stopThread, which
		 * also queues a ShutdownRequest so that a worker waiting in take() wakes up.
		 */
		private boolean stopRequested = false;
		
		/**
		 * Default logger, replaced by setLogger before the thread starts.
		 */
		private Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		
		/**
		 * Counted down exactly once, in the finally block of run's startup section, whether
		 * startup succeeded or failed.
		 */
		private CountDownLatch startLatch = null;
		/**
		 * Created on the worker thread at the start of run(); every builder method queries it for
		 * folders, services and settings.
		 */
		private AdminClient adminClient = null;
		
		/**
		 * Fifty decoded texts indexed 0 to 49; they supply the thread name, the message and
		 * parameter names matched or written by the builders, and the debug log texts.
		 */
		private static final String[] WORKER_TEXTS = decodeAll(new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", ""
		}, WORKER_TEXT_KEY);
		
		/**
		 * setDaemon must be called before start, and init constructs the worker before starting
		 * it; as a daemon, the worker does not keep the JVM alive on its own.
		 */
		public CatalogWorker(BlockingQueue<Request> inQueue, BlockingQueue<Response> outQueue, CountDownLatch startLatch) {
			this.inQueue = inQueue;
			this.outQueue = outQueue;
			this.startLatch = startLatch;
			setName(WORKER_TEXTS[25]);
			setDaemon(true);
		}
		
		/**
		 * Startup creates the AdminClient, initializes the engine for the server product and then
		 * the license. The worker then serves requests until it takes a null or a ShutdownRequest,
		 * or until the stop flag is seen at the top of the loop.
		 */
		@Override
		public void run() {
			try {
				adminClient = new AdminClient();
				
				// Initialize engine & license
				logger.log(Level.FINE, CatalogLogCode.INIT_ENGINE);
				EngineInitializer.initializeServer(EsriProductCode.SERVER.toInt());
				logger.log(Level.FINE, CatalogLogCode.INIT_LICENSE);
				AoInitialize aoLicenseInitialize = new AoInitialize();
				aoLicenseInitialize.initialize(30);
			} catch (Throwable t) {
				// Any Throwable during startup becomes an error response for init to find, and the
				// thread ends without entering the request loop.
				logger.log(Level.SEVERE, CatalogLogCode.CATALOG_STARTUP_FAILED, t);
				Response errorResponse = new EmptyResponse();
				errorResponse.setException(t);
				enqueueResponse(errorResponse);
				return;
			} finally {
				// Let the catalog.init() thread continue, whether startup succeeded or not
				startLatch.countDown();
			}
			
			while (!stopRequested) {
				try {
					Request req = takeRequest();
					
					// A null comes from an interrupted takeRequest; neither a null nor a shutdown
					// request gets a response on outQueue.
					if (req == null || req instanceof ShutdownRequest) {
						// Quit
						logger.log(Level.FINE, CatalogLogCode.SHUTTING_DOWN);
						return;
					} else {
						// Each request that completes normally or throws an Exception produces
						// exactly one response, either here or in a catch block below. This keeps
						// outQueue in step with the callers waiting in dequeueResponse.
						Response resp = processRequest(req);
						enqueueResponse(resp);
					}
				} catch (AutomationException ae) {
					// Rewrites the message with replaceAll, so WORKER_TEXTS[26] is read as a
					// regular expression, and the error code is appended in hexadecimal; a code of
					// 4096 becomes 1000. This branch logs without the stack trace, unlike the
					// others.
					String message = ae.getMessage().replaceAll(WORKER_TEXTS[26], WORKER_TEXTS[27]+Long.toHexString(ae.getCode())+"");
					logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(message));
					Response errorResponse = new EmptyResponse();
					errorResponse.setException(ae);
					enqueueResponse(errorResponse);
				} catch (IOException ioe) {
					logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(ioe.getLocalizedMessage()), ioe);
					Response errorResponse = new EmptyResponse();
					errorResponse.setException(ioe);
					enqueueResponse(errorResponse);
				} catch (UnsupportedOperationException uoe) {
					// UnsupportedOperationException is a RuntimeException, so it has to be caught
					// before the RuntimeException clause; all of these branches log the error and
					// queue it the same way.
					logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(uoe.getLocalizedMessage()), uoe);
					Response errorResponse = new EmptyResponse();
					errorResponse.setException(uoe);
					enqueueResponse(errorResponse);
				} catch (RuntimeException re) {
					logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(re.getLocalizedMessage()), re);
					Response errorResponse = new EmptyResponse();
					errorResponse.setException(re);
					enqueueResponse(errorResponse);
				} catch (Exception e) {
					logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(e.getLocalizedMessage()), e);
					Response errorResponse = new EmptyResponse();
					errorResponse.setException(e);
					enqueueResponse(errorResponse);
				} 
			}
		}
		
		/**
		 * Process the request and create a response.
		 */
		private Response processRequest(Request request) throws AutomationException, IOException, Exception {
			// Binary requests are checked first and SOAP second; any other request type becomes an
			// IOException, which run turns into an error response.
			if (request instanceof BinaryRequest) {
				return handleBinaryRequest((BinaryRequest) request);
			}
			
			if (request instanceof SoapRequest) {
				return handleSoapRequest((SoapRequest)request);
			}
			
			throw new IOException(CatalogLogCode.UNKNOWN_REQUEST_TYPE.message());
		}
		
		/**
		 * Handles a soap request to a catalog.
		 */
		private Response handleSoapRequest(SoapRequest request) throws AutomationException, IOException, Exception {
			// The SOAP text is loaded into an XML stream and read into a message. Environment
			// properties come from a JSON string stored under WORKER_TEXTS[47] and stay an empty
			// map when that key is missing.
			String soapString = request.getSoapRequest();
			logger.debug(WORKER_TEXTS[48]);
			IXMLStream xmlStream = new XMLStream();
			xmlStream.loadFromString(soapString);
			IMessage inputMsg = new com.esri.arcgis.system.Message();
			inputMsg.readXML((IStream) xmlStream);
			
			Map envProps = new HashMap<String, String>();
			String envPropsString = request.getAllEnvProperties().get(WORKER_TEXTS[47]);
			if (envPropsString != null) {
				JSONObject envPropsJSONObj = new JSONObject(envPropsString);
				envProps = JSONUtil.toMap(envPropsJSONObj);
			}
			
			// Dispatching is the same for SOAP and binary requests; only decoding the input and
			// encoding the reply differ.
			IMessage outputMsg = dispatchMessage(inputMsg, 
									request.getRequestURL(), 
									request.getFolderName(), 
									request.getSecurityCredential(),
									envProps);
			logger.debug(WORKER_TEXTS[46]);
			// A new stream is used for the reply so that the request XML already loaded into the
			// old stream is not written out with it.
			xmlStream = new XMLStream();
			outputMsg.writeXML((IStream) xmlStream);
			
			String outputString = xmlStream.saveToString();
			
			return new SoapResponse(outputString);
		}
		
		/**
		 * Handles a binary request to a catalog.
		 */
		private Response handleBinaryRequest(BinaryRequest request) throws AutomationException, IOException, Exception {
			// The request bytes are imported into a memory blob stream and loaded into a message
			// through IPersistStream. Environment properties come from WORKER_TEXTS[21], with the
			// same JSON-to-map step as the SOAP path.
			logger.debug(WORKER_TEXTS[19]);
			MemoryBlobStream stream = new MemoryBlobStream();
			byte[] requestBytes = request.getBinaryRequest();
			((IMemoryBlobStream2)stream).importFromMemory(requestBytes, requestBytes.length);
			IPersistStream persistStream = new com.esri.arcgis.system.Message();
			persistStream.load(stream);
			IMessage inputMsg = (IMessage)persistStream;
			Map envProps = new HashMap<String, String>();
			String envPropsString = request.getAllEnvProperties().get(WORKER_TEXTS[21]);
			if (envPropsString != null) {
				JSONObject envPropsJSONObj = new JSONObject(envPropsString);
				envProps = JSONUtil.toMap(envPropsJSONObj);
			}
			IMessage outputMsg = dispatchMessage(inputMsg, 
									request.getRequestURL(), 
									request.getFolderName(), 
									request.getSecurityCredential(),
									envProps);
			
			// A new blob stream receives the reply; its document version is set to 9 before the
			// message is saved into it.
			stream = new MemoryBlobStream();
			logger.debug(WORKER_TEXTS[20]);
			((IDocumentVersion)stream).setDocumentVersion(9);
			((IPersistStream)outputMsg).save(stream, -1);
			// getMemory is called twice: the first call writes the byte count into size[0], the
			// array is then allocated with that length, and the second call copies the bytes into
			// it.
			byte[] result = null;
			int[] size = new int[1];
			((IMemoryBlobStream2)stream).getMemory(result, size);
			result = new byte[size[0]];
			((IMemoryBlobStream2)stream).getMemory(result, size);
			return new BinaryResponse(result);
		}
		
		/**
		 * Dispatch message from catalog and return a corresponding message from catalog.
		 */
		private IMessage dispatchMessage(IMessage msg, String baseURL, String inputFolder, 
				SecurityCredential cred, Map<String, String> envProps) throws AutomationException, IOException, Exception {
			// A null message raises a NullPointerException, which run reports through its
			// RuntimeException branch. Otherwise the message name is compared, ignoring case, with
			// seven names, and any other name becomes an IOException.
			if (msg == null) {
				throw new NullPointerException(CatalogLogCode.INPUT_MESSAGE_MUST_NOT_BE_NULL.message());
			}
			
			String msgName = msg.getName();
			
			IMessage outputMsg = null;
			
			if (msgName.equalsIgnoreCase(WORKER_TEXTS[41])) {
				outputMsg = buildFolderServicesMessage(msg, baseURL, inputFolder, cred, envProps);
			} else if (msgName.equalsIgnoreCase(WORKER_TEXTS[40])) {	
				outputMsg = buildServicesMessage(msg, baseURL, inputFolder, cred, envProps);
			} else if (msgName.equalsIgnoreCase(WORKER_TEXTS[42])) { 
				outputMsg = buildFolderNamesMessage(msg, inputFolder, cred);
			} else if (msgName.equalsIgnoreCase(WORKER_TEXTS[45])) {
				outputMsg = buildMessageVersionMessage(msg);
			} else if (msgName.equalsIgnoreCase(WORKER_TEXTS[44])) {
				outputMsg = buildMessageFormatMessage(msg);
			} else if (msgName.equalsIgnoreCase(WORKER_TEXTS[39])) {
				outputMsg = buildTokenUrlMessage(msg, baseURL);
			} else if (msgName.equalsIgnoreCase(WORKER_TEXTS[43])) {
				outputMsg = buildTokenRequiredMessage(msg);
			} else {
				throw new IOException(CatalogLogCode.UNKNOWN_REQUEST_TYPE.message());
			}
			
			return outputMsg;
		}

		/**
		 * Build Message for token required.
		 */
		private IMessage buildTokenRequiredMessage(IMessage msg) throws Exception {
			// Replies under the request's namespace, when it has one, with a single boolean
			// parameter taken from adminClient.isTokenRequired.
			logger.debug(WORKER_TEXTS[14]);
			IMessage outputMsg = new com.esri.arcgis.system.Message();
			if (msg.getNamespaceURI() != null) {
				outputMsg.setNamespaceURI(msg.getNamespaceURI());
			}
			boolean isTokenRequired = adminClient.isTokenRequired();
			outputMsg.setName(WORKER_TEXTS[12]);
			IXMLSerializeData data = outputMsg.getParameters();
			data.addBoolean(WORKER_TEXTS[13], isTokenRequired);
			return outputMsg;
		}

		/**
		 * Build Message for token url.
		 */
		private IMessage buildTokenUrlMessage(IMessage msg, String baseURL) throws Exception {
			// Removes every occurrence of WORKER_TEXTS[17] from the base URL; replace is literal,
			// not a regular expression. When the admin client returns no token service URL, the
			// reply carries an empty string. Otherwise the base and service URLs are joined, and
			// the result is converted to https when TomcatUtil reports SSL as enabled with a value
			// above zero.
			logger.debug(WORKER_TEXTS[18]);
			IMessage outputMsg = new com.esri.arcgis.system.Message();
			if (msg.getNamespaceURI() != null) {
				outputMsg.setNamespaceURI(msg.getNamespaceURI());
			}
			baseURL = baseURL.replace(WORKER_TEXTS[17], "");
			String serviceURL = adminClient.getTokenServiceURL();
			String tokenServiceURL = "";
			if (serviceURL != null && !serviceURL.equals("")) {
				tokenServiceURL = baseURL+serviceURL;
				boolean isSSLEnabled = TomcatUtil.isSSLEnabled(PathFinder.getWebServerHomeDir(false)) > 0;
				if (isSSLEnabled) {
					tokenServiceURL = TomcatUtil.convertToHttpsURL(tokenServiceURL);
				}
			}
			outputMsg.setName(WORKER_TEXTS[15]);
			IXMLSerializeData data = outputMsg.getParameters();
			data.addString(WORKER_TEXTS[16], tokenServiceURL);
			return outputMsg;
		}

		/**
		 * Build Message for message format.
		 */
		private IMessage buildMessageFormatMessage(IMessage msg) throws Exception {
			// When the admin client has no message format, the reply keeps only the copied
			// namespace, with no name and no parameters.
			logger.debug(WORKER_TEXTS[10]);
			IMessage outputMsg = new com.esri.arcgis.system.Message();
			if (msg.getNamespaceURI() != null) {
				outputMsg.setNamespaceURI(msg.getNamespaceURI());
			}
			String format = adminClient.getMessageFormat();
			if (format == null) {
				return outputMsg;
			}
			outputMsg.setName(WORKER_TEXTS[9]);
			IXMLSerializeData data = outputMsg.getParameters();
			data.addString(WORKER_TEXTS[11], format);
			
			return outputMsg;
		}

		/**
		 * Build Message for message version.
		 */
		private IMessage buildMessageVersionMessage(IMessage msg) throws Exception {
			// Same pattern as the format builder: a null version yields a message without a name
			// or parameters.
			logger.debug(WORKER_TEXTS[22]);
			IMessage outputMsg = new com.esri.arcgis.system.Message();
			if (msg.getNamespaceURI() != null) {
				outputMsg.setNamespaceURI(msg.getNamespaceURI());
			}
			String version = adminClient.getMessageVersion();
			if (version == null) {
				return outputMsg;
			}
			outputMsg.setName(WORKER_TEXTS[24]);
			IXMLSerializeData data = outputMsg.getParameters();
			data.addString(WORKER_TEXTS[23], version);
			
			return outputMsg;
		}

		// returns Message of Array of Strings
		private IMessage buildFolderNamesMessage(IMessage msg, String inputFolder, SecurityCredential cred) throws Exception {
			// Folder names are listed only for a request at the root; a non-blank input folder
			// gives an empty list. Anonymous requests pass null user and roles, federated servers
			// use the no-argument lookup, and other servers filter by the credential's user and
			// parsed roles.
			logger.debug(WORKER_TEXTS[8]);
			IMessage outputMsg = new com.esri.arcgis.system.Message();
			if (msg.getNamespaceURI() != null) {
				outputMsg.setNamespaceURI(msg.getNamespaceURI());
			}
			
			String[] filteredFolderNames = {};
			if (!isBlank(inputFolder)) { // input folder given, return empty
			} else if (cred == null) {
				filteredFolderNames = adminClient.getFolderNames(null, null);
			} else {
				if (SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
					filteredFolderNames = adminClient.getFolderNames();
				} else {
					String user = cred.getUsername();
					List<String> roles = parseRoles(cred.getRoles());
					filteredFolderNames = adminClient.getFolderNames(user, roles);
				}
			}
		
			
			// A null result from the admin client and blank folder names both leave the array
			// without those entries, so the reply always carries an array, possibly empty.
			IStringArray folderNames = new StrArray();
			if (filteredFolderNames != null) {
				for (String folderName: filteredFolderNames) {
					if (!isBlank(folderName)) {
						folderNames.add(folderName); 
					}
				}
			}
			outputMsg.setName(WORKER_TEXTS[7]);
			IXMLSerializeData data = outputMsg.getParameters();
			data.addObject(WORKER_TEXTS[6], folderNames);
			return outputMsg;
		}

		/**
		 * The folder comes from two places: inputFolder from the request and an optional folder
		 * parameter inside the message. Services are looked up anonymously, in federated mode with
		 * ACCESS privilege, or by user and roles. The returned array is always included in the
		 * reply.
		 */
		private IMessage buildServicesMessage(IMessage msg, String baseURL, String inputFolder, SecurityCredential cred, Map<String, String> envProps) throws Exception {
			logger.debug(WORKER_TEXTS[0]);
			IServiceDescriptionArray outputServiceDescriptions = new IServiceDescriptionArrayProxy(WORKER_TEXTS[2], WORKER_TEXTS[4], null);
			
			// folder name parameter of the message
			String folderName = null;
			IXMLSerializeData data = msg.getParameters();
			// find returns a negative index when the message has no such parameter, and folderName
			// then stays null.
			int folderIndex = data.find(WORKER_TEXTS[1]);
			if (folderIndex >= 0) { // param found
				folderName = data.getString(folderIndex);
			}
			
			if (!isBlank(inputFolder)) {
				// When the request folder and the message's folder parameter disagree, the initial
				// empty array is returned.
				if (folderName != null && !inputFolder.equalsIgnoreCase(folderName)) { 
					// folder parameter differs from the input folder, nothing to add
				} else if (cred == null) {
					// folderName is passed as null here, so these services get no folder prefix on
					// their names or URLs.
					Service[] services = adminClient.getServices(inputFolder, null, null);
					outputServiceDescriptions = appendServices(null, services, baseURL, outputServiceDescriptions);
				} else {
					Service[] services = null;
					if (SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
						services = adminClient.getServicesInFederatedMode(inputFolder, Privilege.ACCESS, envProps);
					} else {
						services = adminClient.getServices(inputFolder, cred.getUsername(), parseRoles(cred.getRoles()));
					}
					outputServiceDescriptions = appendServices(null, services, baseURL, outputServiceDescriptions);
				}
			} else { // inputFolder is blank, use folderName value
				// The root's services come first, then each folder's services with the folder as
				// prefix. Both go into the same array, which appendServices fills in place, so its
				// return value can be ignored in the loops.
				if (folderName == null) { // root folder services, then the services of every folder
					if (cred == null) {
						Service[] services = adminClient.getServices("", null, null);
						outputServiceDescriptions = appendServices(null, services, baseURL, outputServiceDescriptions);
					} else {
						Service[] services = null;
						if (SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
							services = adminClient.getServicesInFederatedMode("", Privilege.ACCESS, envProps);
						} else {
							services = adminClient.getServices("", cred.getUsername(), parseRoles(cred.getRoles()));
						}
						outputServiceDescriptions = appendServices(null, services, baseURL, outputServiceDescriptions);
					}
					
					// append folder services 
					if (cred == null) {
						String[] folderNames = adminClient.getFolderNames(null, null);
						for (String fname: folderNames) {
							Service[] services = adminClient.getServices(fname, null, null);
							appendServices(fname, services, baseURL, outputServiceDescriptions);
						}
					} else if (SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
						// In federated mode the folder list comes from the no-argument lookup, not
						// from the credential's user and roles.
						String[] folderNames = adminClient.getFolderNames();
						for (String fname: folderNames) {
							Service[] services = adminClient.getServicesInFederatedMode(fname, Privilege.ACCESS, envProps);
							appendServices(fname, services, baseURL, outputServiceDescriptions);
						}
					} else {
						String user = cred.getUsername();
						List<String> roles = parseRoles(cred.getRoles());
						String[] folderNames = adminClient.getFolderNames(user, roles);
						for (String fname: folderNames) {
							Service[] services = adminClient.getServices(fname, user, roles);
							appendServices(fname, services, baseURL, outputServiceDescriptions);
						}
					}
				} else { // folderName specified, case we have a folder service
					if (cred == null) {
						Service[] services = adminClient.getServices(folderName, null, null);
						// Passing null makes appendServices create a new array; the one made at
						// the top of the method is discarded.
						outputServiceDescriptions = appendServices(folderName, services, baseURL, null);
					} else {
						Service[] services = null;
						if (SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
							services = adminClient.getServicesInFederatedMode(folderName, Privilege.ACCESS, envProps);
						} else {
							services = adminClient.getServices(folderName, cred.getUsername(), parseRoles(cred.getRoles()));
						}
						outputServiceDescriptions = appendServices(folderName, services, baseURL, null);
					}
				}
			}
			
			IMessage outputMsg = new com.esri.arcgis.system.Message();
			if (msg.getNamespaceURI() != null) {
				outputMsg.setNamespaceURI(msg.getNamespaceURI());
			}
			outputMsg.setName(WORKER_TEXTS[3]);
			data = outputMsg.getParameters();
			data.addObject(WORKER_TEXTS[5], outputServiceDescriptions);
			return outputMsg;
		}
		
		/**
		 * Builds the message with the services of the root and of all folders,
		 * or with the services of the given folder only.
		 */
		private IMessage buildFolderServicesMessage(IMessage msg, String baseURL, String inputFolderName, 
								SecurityCredential cred, Map<String, String> envProps) throws Exception {
			// Like buildServicesMessage but with no folder parameter: a blank input folder lists
			// the root and then every folder, and a given folder lists only its own services,
			// without a prefix.
			logger.debug(WORKER_TEXTS[28]);
			
			IServiceDescriptionArrayProxy folderServiceDescriptions = new IServiceDescriptionArrayProxy(
					WORKER_TEXTS[31], WORKER_TEXTS[30], null);
			
			IMessage outputMsg = new com.esri.arcgis.system.Message();
			if (msg.getNamespaceURI() != null) {
				outputMsg.setNamespaceURI(msg.getNamespaceURI());
			}
			
			IServiceDescriptionArray tempServiceDescriptions = null; // joined services and folder 
			
			if (isBlank(inputFolderName)) {
				// Get all Services on Root
				if (cred == null) {
					Service[] rootServices = adminClient.getServices("", null, null);
					tempServiceDescriptions = appendServices(null, rootServices, baseURL, folderServiceDescriptions);
				} else {
					Service[] rootServices = null;
					if (SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
						rootServices = adminClient.getServicesInFederatedMode("", Privilege.ACCESS, envProps);
					} else {
						rootServices = adminClient.getServices("", cred.getUsername(), parseRoles(cred.getRoles()));
					}
					tempServiceDescriptions = appendServices(null, rootServices, baseURL, folderServiceDescriptions);
				}
				
				// Get all Services on all other Folders
				if (cred == null) {
					String[] folderNames = adminClient.getFolderNames(null, null);
					for (String folderName: folderNames) {
						Service[] services = adminClient.getServices(folderName, null, null);
						appendServices(folderName, services, baseURL, tempServiceDescriptions);
					}
				} else {
					// With a credential, folder names are always filtered by user and roles here,
					// even on a federated server; only the service lookup for each folder switches
					// to federated mode.
					List<String> roles = parseRoles(cred.getRoles());
					String user = cred.getUsername();
					String[] folderNames = adminClient.getFolderNames(user, roles);
					for (String folderName: folderNames) {
						Service[] services = null;
						if (SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
							services = adminClient.getServicesInFederatedMode(folderName, Privilege.ACCESS, envProps);
						} else {
							services = adminClient.getServices(folderName, user, roles);
						}
						appendServices(folderName, services, baseURL, tempServiceDescriptions);
					}
				}
			} else {
				// Get the Services of the given Folder
				if (cred == null) {
					Service[] services = adminClient.getServices(inputFolderName, null, null);
					// A null array makes appendServices allocate a new one, and
					// folderServiceDescriptions goes unused in this branch.
					tempServiceDescriptions = appendServices(null, services, baseURL, null);
				} else {
					Service[] services = null;
					if (SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
						services = adminClient.getServicesInFederatedMode(inputFolderName, Privilege.ACCESS, envProps);
					} else {
						services = adminClient.getServices(inputFolderName, cred.getUsername(), parseRoles(cred.getRoles()));
					}
					tempServiceDescriptions = appendServices(null, services, baseURL, null);
				}
			}
			
			outputMsg.setName(WORKER_TEXTS[32]);
			IXMLSerializeData data = outputMsg.getParameters();
			data.addObject(WORKER_TEXTS[29], tempServiceDescriptions);
			return outputMsg;
		}
		
		/**
		 * Appends descriptions of the started services and of their enabled extensions.
		 * 
		 * @param outputServiceDescriptions -- possibly null, we'll create descriptions in case this is the case.
		 */
		@SuppressWarnings("unchecked")
		private IServiceDescriptionArray appendServices(String folderName, Service[] services, String baseURL, IServiceDescriptionArray outputServiceDescriptions) throws Exception {
			// Fills the given array in place and returns it, or allocates one when it is null.
			// Each started, non-deprecated service adds one description, plus one more for every
			// enabled extension. A service with two extensions, one of them enabled, therefore
			// adds two entries.
			if (outputServiceDescriptions == null) {
				outputServiceDescriptions = new IServiceDescriptionArrayProxy(WORKER_TEXTS[36], WORKER_TEXTS[33], null);
			}
			
			if (services != null) {
				for (Service service: services) {

					// only started services are listed
					if (service.getConfiguredState() != com.esri.arcgis.discovery.admin.State.STARTED){ 
						continue; 
					}
					
					if (service.isDeprecated()) {
						// Exclude deprecated services from the results
						continue;
					}
					
					IServiceDescription3Proxy serviceDescription = new IServiceDescription3Proxy(
							WORKER_TEXTS[34], WORKER_TEXTS[38], null);
					
					// The name gets the folder as prefix only when a non-blank folder is given;
					// the URL below is built from the base URL, the folder, the service name and
					// the type.
					if (service.getName() != null) {
						String name = service.getName();
						if (!isBlank(folderName)) {
							name = folderName+""+name;
						}
						serviceDescription.setName(name);
					}
						if (service.getType() != null) {
							serviceDescription.setType(service.getType().toString());
						}
						
						if (service.getDescription() != null) {
							serviceDescription.setDescription(service.getDescription());
						}
						
						if (service.getCapabilities() != null) {
							serviceDescription.setCapabilities(service.getCapabilities());
						}
	
					StringBuilder sb = new StringBuilder(baseURL+"");
					if (!isBlank(folderName)) {
						sb.append(folderName+"");
					}
					sb.append(service.getName()+"" + service.getType());
					String serviceURL = sb.toString();
					serviceDescription.setURL(serviceURL);
					outputServiceDescriptions.add(serviceDescription);
					
					// Extension descriptions reuse the service's name and description. They take
					// the extension name as their type and the service type as their parent type,
					// and their capabilities come from the extension itself.
					Map allExtensions = service.getAllExtensions();
					for (String extensionName : (Set<String>) allExtensions.keySet()) {
						
						Extension extension = (Extension) allExtensions.get(extensionName);
						
						if (extension.isEnabled()) {
							IServiceDescription3Proxy extensionDescription = new IServiceDescription3Proxy(WORKER_TEXTS[37], WORKER_TEXTS[35], null);
							
							if (service.getName() != null) {
								String name = service.getName();
								if (!isBlank(folderName)) {
									name = folderName+""+name;
								}
								extensionDescription.setName(name);
							}
							
							extensionDescription.setType(extensionName);
							extensionDescription.setParentType(service.getType());

							if (service.getDescription() != null) {
								extensionDescription.setDescription(service.getDescription());
							}
							
								if (extension.getCapabilities() != null) {
									extensionDescription.setCapabilities(extension.getCapabilities());
								}
							// url is the parent url plus the extension name
							StringBuilder extensionURL = new StringBuilder(serviceURL+""+extensionName);
							extensionDescription.setURL(extensionURL.toString());
							outputServiceDescriptions.add(extensionDescription);
						}
					}
				}
			}
			
			return outputServiceDescriptions;
		}

		/**
		 * Requests already queued ahead of the ShutdownRequest are still processed first, because
		 * the queue is first in, first out.
		 */
		public void stopThread() {
			stopRequested = true;
			synchronized(inQueue) {
				inQueue.add(new ShutdownRequest()); // wakes the worker waiting in take()
			}
			logger.debug(WORKER_TEXTS[49]);
		}
		
		public void setLogger(Logger logger) {
			this.logger = logger;
		}
		
		/**
		 * Only null and the empty string count as blank; a string of spaces does not.
		 */
		private boolean isBlank(String s) { // consider null blank as well
			return (s == null || s.equals("")) ? true : s.equals("");
		}
		
		/**
		 * If the thread is interrupted while putting, the response is dropped after logging, and
		 * the waiting caller gets nothing for that request.
		 */
		private void enqueueResponse(Response response) {
			try {
				outQueue.put(response);
			} catch (InterruptedException e) {
				logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN);
			}
		}
		
		/**
		 * Returns null on interruption, which run treats like a shutdown request.
		 */
		private Request takeRequest() {
			try {
				return inQueue.take();
			} catch (InterruptedException e) {
				logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN);
				return null;
			}
		}
		
		/**
		 * Splits the credential's role string, drops empty pieces and trims the rest; a null
		 * string gives an empty list, which the admin client lookups receive as the roles.
		 */
		private List<String> parseRoles(String roleString) {
			List<String> roleList = new ArrayList<String>();
			if (roleString == null) {
				return roleList;
			}
			
			String[] roleArray = roleString.split("");
			for (String role : roleArray) {
				if (!role.equals("")) { // can give blank
					roleList.add(role.trim());
				}
			}
			
			return roleList;
		}
	}

}
