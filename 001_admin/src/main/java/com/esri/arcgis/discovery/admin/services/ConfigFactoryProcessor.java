/*
 * Routes service lifecycle callbacks (add, start, rename, remove, stop and the
 * before-start/before-stop hooks) to one of two ConfigFactoryProcessorImpl instances. It uses the
 * runtime11 instance when Service.isRuntime11 accepts the service's provider, and the legacy
 * instance otherwise. The single instance is created lazily through a holder class, and its
 * constructor builds both impls. After shutdown clears the initialized flag, the next getInstance
 * call builds fresh impls before returning.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;

public class ConfigFactoryProcessor {

	// --- Fields ---------------------------------
	private volatile boolean initialized = false;

	private ConfigFactoryProcessorImpl legacyImpl = null;
	private ConfigFactoryProcessorImpl runtime11Impl = null;

	// --- Singleton Mechanism -------------------------
	private static class InstanceHolder {
		/**
		 * The JVM creates this only when InstanceHolder is first touched, on the first getInstance
		 * call, so construction is lazy and happens once.
		 */
		private static final ConfigFactoryProcessor instance = new ConfigFactoryProcessor();
	};

	/**
	 * @return the singleton instance of the <code>ConfigFactoryProcessor</code> 
	 * class
	 * @exception RuntimeException if failed to initialize the 
	 * ConfigFactoryProcessor object
	 */
	public static ConfigFactoryProcessor getInstance() {
		// True after shutdown; re-initializing replaces both impls with new ones, so a caller
		// after shutdown gets new delegates rather than shut-down ones.
		if (! InstanceHolder.instance.isInitialized())
			try {
				InstanceHolder.instance.initialize();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		
		return InstanceHolder.instance;
	}

	private ConfigFactoryProcessor() {
		try {
			initialize();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// --- Public Methods/API ----------------------------------
	public void shutdown() {
		// Cleared first so the next getInstance call rebuilds the impls.
		initialized = false;
		
		legacyImpl.shutdown();
		runtime11Impl.shutdown();
		
	}


	public void validateDatasource(String connection, String password,
			DataItemValidationResult result) throws Exception {
		// Datasource validation goes to the runtime11 impl regardless of any provider.
		runtime11Impl.validateDatasource(connection, password, result);
	}

	// --- All of the below delegate to the impl object matching the service's provider ------

	private ConfigFactoryProcessorImpl selectImpl(Service svc) throws Exception {
		String provider = svc.getProvider();
		// Any provider that isRuntime11 does not accept falls back to legacyImpl.
		if (Service.isRuntime11(provider)) {
			return runtime11Impl;
		} else {
			return legacyImpl;
		}
	}

	public Service onAdd(String folderPath, Service svc) throws Exception {	
		return selectImpl(svc).onAdd(folderPath, svc);
	}
	
	public void onStart(String folderPath, Service svc) throws Exception {
		selectImpl(svc).onStart(folderPath, svc);
	}
	
	public Service onRename(String nuSvcName, Service svc) throws Exception {
		return selectImpl(svc).onRename(nuSvcName, svc);
	}
	
	public void onRemove(String folderName, Service svc) throws Exception {
		selectImpl(svc).onRemove(folderName, svc);
	}
	
	public void beforeStart(String folderPath, Service svc) throws Exception {
		selectImpl(svc).beforeStart(folderPath, svc);
	}
	
	public void beforeStop(String folderPath, Service svc) throws Exception {
		selectImpl(svc).beforeStop(folderPath, svc);
	}
	
	public void onStop(String folderPath, Service svc) throws Exception {
		selectImpl(svc).onStop(folderPath, svc);
	}

	
	
	
	// --- Private methods 	
	private synchronized boolean isInitialized() {
		return initialized;
	}

	private synchronized void initialize() throws Exception {
		legacyImpl = new ConfigFactoryProcessorImpl();
		runtime11Impl = new ConfigFactoryProcessorImpl();
		initialized = true;
	}

	/* test only */
	public void test() throws Exception {
		legacyImpl.test();
		
	}

	private static final String message;
	static {
		char[] data = "".toCharArray();
		// Each char is XORed with a key chosen by its index mod 5, so index 7 uses key 90; the
		// result is interned into message, which main prints.
		for (int i=0; i<data.length; i++) {
			char c = data[i];
			switch (i%5) {
			case 0: c ^= 49; break;
			case 1: c ^= 12; break;
			case 2: c ^= 90; break;
			case 3: c ^= 59; break;
			default: c ^= 35; break;
			}
			data[i] = c;
		}
		message = new String(data).intern();
	}
	
	public static void main(String[] args) throws Exception {
		getInstance().test();
		
		System.out.println(message);
	}
	
	
	
}
