/*
 * Deletes, after the node agent stops, the files named in a driver-list file and then that list
 * file itself. The other lifecycle hooks either do nothing or only keep what load passes in. The
 * list file's path and the debug message texts are fixed once in the static initializer. load
 * replaces the default logger with the context's logger when the context has one.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

public class RelationalDatastoreObserver implements NodeAgentObserver {

	private NodeAgentContext context = null;
	private Map<String, String> properties = null;
	/**
	 * Default logger built from the standard log, etc and stats paths, used until load supplies
	 * the context's logger.
	 */
	private Logger logger = LoggerFactory.getAdminLogger(
			PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());
	private static final String unregisteredDriverFile;

	public String getName() {
		return this.getClass().getSimpleName();
	}

	public void load(Map<String, String> properties, NodeAgentContext context)
			throws NodeAgentException {
		this.context = context;
		this.properties = properties;
		if (context.getLogger() != null)
			this.logger = context.getLogger();
	}

	public void install() throws NodeAgentException {

	}

	public boolean beforeStart() throws NodeAgentException {
		return true;
	}

	public void afterStart() throws NodeAgentException {
	}

	public void beforeStop() throws NodeAgentException {

	}

	public void afterStop() throws NodeAgentException {
		/* do clean up of unregistered drivers if there is a file */
		String[] unregisteredDrivers = null;
		// If the list file does not exist, afterStop does nothing.
		File file = new File(unregisteredDriverFile);
		if (file.exists()) {
			try {
				unregisteredDrivers = FileUtil
						.readFileAsStringArray(unregisteredDriverFile);
				// The listed files are deleted only when the list has entries, but the list file
				// itself is deleted either way.
				if (unregisteredDrivers.length > 0)
					FileUtil.deleteFiles(unregisteredDrivers);
				logger.debug(messages[1] + Arrays.toString(unregisteredDrivers));
				file.delete();
				logger.debug(messages[2]);
			} catch (Exception e) {
				// Any failure while reading or deleting is logged at debug level and swallowed, so
				// stopping never fails here; if it happens before file.delete, the list file stays
				// for a later stop.
				logger.debug(messages[0]);
				logger.debug(e);
			}

		}
	}

	public void beforeUninstall() throws NodeAgentException {

	}

	public void afterUninstall() throws NodeAgentException {

	}

	public void upgrade() throws NodeAgentException {
			
	}

	private static final String messages[];

	static {
		// the messages are stored XOR-encoded
		String[] encoded = { "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int pos = 0;
			// The loop runs only for non-empty strings; each character is XORed with one of five
			// keys chosen by its position modulo 5, so position 7 uses the key for case 2.
			if (chars.length > 0)
			do {
				int key;
				switch (pos % 5) {
				case 0:
					key = 87;
					break;
				case 1:
					key = 50;
					break;
				case 2:
					key = 51;
					break;
				case 3:
					key = 45;
					break;
				default:
					key = 44;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
				pos++;
			} while (pos < chars.length);
			decoded[index] = new String(chars).intern();
		}
		messages = decoded;
		// The driver-list path is resolved once when the class loads, so every instance uses the
		// same file.
		unregisteredDriverFile = PathFinder.getUnregisteredDriverFileName();
	}
}
