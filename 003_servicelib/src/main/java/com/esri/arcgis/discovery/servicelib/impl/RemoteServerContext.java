/*
 * Runs as an RMI-activated server process that creates, tracks and shuts down services, config
 * factories and utility objects. init sets how many capacity reservations are allowed,
 * reserveCapacity and release count them up and down, and each create method registers its object
 * in a shared map. The enabled flag gates both creation and reservation. When release brings the
 * count to zero, every tracked object is shut down, and if the context is disabled an exit is
 * scheduled. terminate always schedules one: a ShutdownThread calls unreferenced after a pause,
 * which deletes the pid file, unregisters the activation, unexports and exits the JVM.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.AGSCapacityException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.Service;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;

import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.Activatable;
import java.rmi.activation.ActivationID;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementing Unreferenced lets the RMI runtime call unreferenced once no client holds a remote
 * reference, which ends the whole process.
 */
public class RemoteServerContext extends Activatable implements ServerContext, Unreferenced {

	private static final long serialVersionUID = 1L;
	private static final long revision = 5L;
	
	private volatile Boolean initialized = false;
	/**
	 * Default cap of one reservation, kept unless init receives a positive value.
	 */
	private volatile Integer maxObjects = 1;
	private volatile Integer activeCount = 0;
	private volatile String contextID = "";
	/**
	 * Tracked objects keyed by their ID, or by hash-code string for config factories; a put with
	 * an existing key replaces the earlier entry, and only entries still in the map are shut down
	 * by shutdownServices.
	 */
	private Map<String, Object> objects = new ConcurrentHashMap<String, Object>();
	/**
	 * Number of outstanding reservations, raised by reserveCapacity and lowered by release.
	 */
	private AtomicInteger reservedCount = new AtomicInteger(0);
	private EsriProductCode productCode = EsriProductCode.SERVER;

	private static final String stringKeyA = decode("");
	private static final String stringKeyB = decode("");
    private static final String stringKeyC = decode("");
    /**
     * Pause used by createService in debug mode when no override property is present.
     */
    private static final int defaultWaitMillis = 30 * 1000; // milliseconds

	private static final Logger logger = LoggerFactory.getServerLogger(PathFinder
			.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder
			.getDefaultStatsDir());

	/**
	 * When false, create methods throw AGSCapacityException and reserveCapacity returns false;
	 * release also uses it to decide whether to exit.
	 */
	private volatile boolean enabled = true;
	
    /**
     * Entries are looked up by index in createService and release, as system property names and as
     * fragments of log messages.
     */
    private static final String[] stringTable = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };

	// XORs each character with a rotating five-value mask
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 11;
					break;
				case 1:
					mask = 57;
					break;
				case 2:
					mask = 18;
					break;
				case 3:
					mask = 84;
					break;
				default:
					mask = 27;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	public RemoteServerContext(ActivationID id, MarshalledObject<Object> data) throws RemoteException {
		// Exports on an anonymous port (0); the pid file write that follows swallows failures so
		// activation still succeeds.
		super(id, 0);
		try {
			ProcessUtil.writePidFile(null, PathFinder.getPidsDir(false));
		} catch (Exception e) {
			// ignore any errors
		}
	}

	@Override
	public void setProductCode(EsriProductCode code) throws AGSException,
			RemoteException {
		Args.checkForNull(code);
		productCode = code;
	}

	@Override
	public void init(int maxObjects) throws AGSException, RemoteException {
		// Only the first call succeeds; any later call throws. A non-positive argument leaves the
		// cap at 1, so init(0) gives 1 and init(4) gives 4.
		synchronized (initialized) {
			if (initialized) {
				throw new AGSException(ServiceLibLogCode.SOC_IS_INITIALIZED.message());
			} // else
			initialized = true;
			if (maxObjects > 0) {
				this.maxObjects = maxObjects;
			}

		}
	}
	
	@Override
	public void enable (boolean bFlag) throws AGSException, RemoteException {
		enabled = bFlag;
	}
	
	@Override
	public boolean isEnabled () throws AGSException, RemoteException {
		return enabled;
	}

	@Override
	public String getContextID() throws AGSException, RemoteException {
		return contextID;
	}

	@Override
	public void setContextID(String id) throws AGSException, RemoteException {
		// The ID can be set while it is empty; once a non-empty value is stored, every later call
		// throws.
		synchronized (contextID) {
			if (!contextID.equals("")) {
				throw new AGSException(ServiceLibLogCode.SOC_NAME_ALREADY_SET.message());
			} // else
			contextID = id;
		}
	}

	@Override
	public Service createService(ServiceConfigProperties properties,
			List<ServerDirectory> dirs, Map<String, String> env,
			ServiceCallback callback) throws AGSCapacityException, AGSException, RemoteException {

		// make sure we are enabled
		if (!enabled) {
			throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());
		}
		
		// Only the presence of these properties matters, not their values.
		boolean debugMode = System.getProperty(stringTable[1]) != null;
        boolean verbose = System.getProperty(stringTable[4]) != null;

        if (debugMode || verbose) {
			String message = stringTable[8];
			
			message = message + 
					stringTable[14] +
					properties.getServiceName() +
					"" +
					properties.getServiceType() +
					stringTable[11] +
					ProcessUtil.getProcessID() +
					stringTable[6];

			// Chooses between the empty-extensions fragment and a listing of the extension names.
			if (Arrays.asList(properties.getAllExtensionNames()).size() == 0) {
				message += stringTable[0];
			} else {
				message += stringTable[15] +
						Arrays.asList(properties.getAllExtensionNames()) +
						stringTable[12];
			}

            if (verbose) {
				String version = System.getProperty(stringTable[10]);
				message += stringTable[13] +
						version +
						stringTable[9];
			}

			// sleep debugging
			int delay = defaultWaitMillis;
            if (debugMode) {
                // One property's presence gates parsing of a different property; if that second
                // one is absent or not numeric, parseInt throws NumberFormatException out of
                // createService.
                if (System.getProperty(stringTable[3]) != null) {
					delay = Integer.parseInt(System.getProperty(stringTable[5]));
				}
                message += stringTable[2] + delay + stringTable[7];
			}
			// reporting
			logger.log(Level.VERBOSE, ServiceLibLogCode.SO_INSTANCE_DEBUG_INFO.params(message));

			// suspend the remote activation process
			if (debugMode) {
				try {
					// Blocks this remote call for delay milliseconds (30000 by default) before any
					// service is built; an interrupt is logged and creation continues.
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					logger.debug(e.getMessage());
				}
			}
			logger.log(Level.VERBOSE, ServiceLibLogCode.SO_INSTANCE_RESUMING.params(properties
					.getServiceName(), properties.getServiceType()));				
		}

		// The product code is applied before init and the parent link after it; the object is
		// tracked only once init has returned without throwing.
		RemoteServiceImpl impl = new RemoteServiceImpl();
		impl.setProductCode(productCode);
		impl.init(properties, dirs, env, callback);
		impl.setParentContext(this);

		// add the object to the tracking map
		synchronized (objects) {
			objects.put(impl.getID(), impl);
		}

		return impl;
	}

	@Override
	public ConfigFactory createConfigFactory(String folderName,
			String serviceName, String serviceType, String cfCLSID,
			List<ServerDirectory> dirs, Map<String, String> env)
			throws RemoteException, AGSCapacityException, AGSException {

		// make sure we are enabled
		if (!enabled) {
			throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());
		}

		RemoteConfigFactoryImpl impl = new RemoteConfigFactoryImpl();
		impl.init(folderName, serviceName, serviceType, cfCLSID, dirs, env);

		// add the object to the tracking map
		synchronized (objects) {
			// Keyed by hashCode, so it can be removed later only with that same string.
			objects.put(String.valueOf(impl.hashCode()), impl);
		}

		return impl;
	}

	@Override
	public UtilityObject createUtilityObject(String className, Map<String, String> props)
			throws RemoteException, AGSCapacityException, AGSException {

		// make sure we are enabled
		if (!enabled) {
			throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());
		}

		Object candidate = null;
		Class<?> clazz = null;
		try {
			// Needs a public no-argument constructor; any reflection failure is wrapped in
			// AGSException.
			clazz = Class.forName(className);
			candidate = clazz.newInstance();
		} catch (Exception e) {
			throw new AGSException(e);
		}

		if (!(candidate instanceof UtilityObject)) {
			throw new AGSException(ServiceLibLogCode.INTERFACE_NOT_IMPL.params(className).message());
		}

		UtilityObject impl = (UtilityObject) candidate;
		impl.init(props);
		// Objects that are not already RemoteObjects are exported on an anonymous port so that the
		// returned value can be called remotely.
		if (!(impl instanceof RemoteObject)) {
			UnicastRemoteObject.exportObject(impl, 0);
		}

		// add the object to the tracking map
		synchronized (objects) {
			objects.put(impl.getID(), impl);
		}

		return impl;
	}

	@Override
	public synchronized boolean reserveCapacity() throws AGSException, RemoteException {
		if (!isEnabled()) {
			return false;
		}
		else if (reservedCount.intValue() == maxObjects.intValue()) {
			return false;
		} else {
			reservedCount.incrementAndGet();
			return true;
		}
	}

	@Override
	public void release() throws AGSException, RemoteException {
		try {
			// Reaching zero or below triggers shutdown of all tracked objects and their errors are
			// ignored. A disabled context also drops its pid file and schedules exit, while
			// otherwise only the remaining count is logged.
			if (reservedCount.decrementAndGet() <= 0) {
				try {
					shutdownServices();
				} catch (Exception e) {
					// ignore any errors
				}
				if (!isEnabled()) {
					logger.debug(stringTable[16]);
					ProcessUtil.deletePidFile(PathFinder.getPidsDir(false));
					new ShutdownThread().start();
				}
			} else {
				logger.debug(stringTable[17] + reservedCount);
			}
		} catch (Exception e) {
			throw new AGSException(e);
		}
	}

	@Override
	public void unreferenced() {
		ProcessUtil.deletePidFile(PathFinder.getPidsDir(false));
		try {
			Activatable.unregister(super.getID());
			Activatable.unexportObject(this, true);
		} catch (Exception e) {
			// ignore
		}
		System.exit(0);
	}

	private void shutdownServices() throws Exception {
		// iterate over the objects in the tracking map and shut them down
		synchronized (objects) {
			// Each object is shut down according to its interface; entries stay in the map
			// afterwards.
			for (Object o : objects.values()) {
				try {
					if (o instanceof Service) {
						((Service) o).shutdown();
					} else if (o instanceof UtilityObject) {
						((UtilityObject) o).shutdown();
					} else if (o instanceof ConfigFactory) {
						((ConfigFactory) o).shutdown();
					}
				} catch (Exception e) {
					// one object's failure leaves the others to be shut down
					logger.debug(e);
				}
			}
		}		
	}

	@Override
	public void terminate() throws AGSException, RemoteException {
		// release runs first, so tracked objects are shut down if the count reaches zero; the exit
		// is scheduled whether or not the context is enabled.
		release();
		ProcessUtil.deletePidFile(PathFinder.getPidsDir(false));
		new ShutdownThread().start();
	}

	@Override
	public void removeObject(String id) throws RemoteException {
		// An unknown ID leaves the map unchanged.
		objects.remove(id);
	}

	@Override
	public String getPID() throws RemoteException {
		return ProcessUtil.getProcessID();
	}

	/**
	 * Daemon thread that ends the process after a short delay rather than on the calling thread.
	 */
	private class ShutdownThread extends Thread {
		private static final String threadName;

		static {
			// Same per-character XOR scheme as decode but with its own masks; the result becomes
			// the thread name.
			char[] chars = "".toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 5) {
					case 0:
						mask = 66;
						break;
					case 1:
						mask = 20;
						break;
					case 2:
						mask = 92;
						break;
					case 3:
						mask = 11;
						break;
					default:
						mask = 61;
						break;
				}
				chars[index] = (char) (chars[index] ^ mask);
			}
			threadName = new String(chars).intern();
		}

		@SuppressWarnings("unused")
		private ShutdownThread() {
			setName(threadName);
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				// The 5000 ms pause lets the release or terminate call that started this thread
				// return to its caller, and finally makes unreferenced run even if the sleep is
				// interrupted.
				Thread.sleep(5000L);
			} catch (Exception e) {
				// ignore
			} finally {
				unreferenced();
			}
		}

	}

}
