/*
 * Node-agent plugin that prepares an existing site's configuration for upgrade. After load
 * supplies the logger, upgrade registers an admin operation context. When a site is configured, it
 * clears local cached machine configurations, makes a read-only site editable, reconciles local
 * certificates and web-server SSL with the config store, saves the store connection for upgrade
 * and deletes the current one, then starts the web server. Each step is reported through logStep.
 * A failure is logged and rethrown as NodeAgentException, and the context is unregistered on every
 * exit path.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AgsadminMessages;
import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.site.SiteMode;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.CallableUtil;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.discovery.util.WebServerUtil;

import java.io.File;
import java.util.Map;

public class ServerUpgradeObserver implements NodeAgentObserver {

	/**
	 * Set only by load; upgrade and both logStep overloads dereference it, so load must run before
	 * upgrade.
	 */
	private Logger logger;

	/**
	 * Set at the very start of upgrade, before any check, so it stays true even when no site is
	 * configured or the upgrade fails; afterStart reads it.
	 */
	private boolean upgradeStarted = false;

	public String getName() {
		return strings[0];
	}

	public void upgrade() throws NodeAgentException {
		upgradeStarted = true;
		logger.debug(strings[11]);

		try {
			// Register new operation context
			AdminOperationContextManager.registerContext(new AdminOperationContext(strings[9]));

			final SiteManager sm = SiteManager.getInstance();

			// With no configured site there is nothing to migrate; this return still passes
			// through finally, so the registered context is removed.
			if (!sm.isSiteConfigured()) {
				logStep(AgsadminLogCode.UPGRADE_NO_SITE_TO_UPGRADE);
				return;
			}

			logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2, AgsadminMessages.UPGRADE_1_OF_2_STARTED.message());

			ConfigStore mainstore = ConfigStoreFactory.getConfigStore();

			// BEGIN --- upgrade configuration store
			ServerMachineManager machineManager = null;

			machineManager = sm.getServerMachineManager();

			logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2,
					AgsadminMessages.UPGRADE_1_OF_2_REMOVE_LOCAL_CONFIG_STARTED.message());
			machineManager.removeLocalCachedConfigurations();
			logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2,
					AgsadminMessages.UPGRADE_1_OF_2_REMOVE_LOCAL_CONFIG_COMPLETED.message());
			// Change state to EDITABLE if site was read-only
			if (sm.isSiteReadOnly()) {
				sm.writeSiteModeToConfigStore(SiteMode.SITE_MODE.EDITABLE, false);
				logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2,
						AgsadminMessages.UPGRADE_1_OF_2_CHANGED_SITE_MODE_EDITABLE.message());
			}

			logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2,
					AgsadminMessages.UPGRADE_1_OF_2_HANDLE_MAC_CERTIFICATES_STARTED.message());
			// Runs while the original config store connection still exists; the statements after
			// it first save that connection for upgrade and only then delete it, so its details
			// are kept.
			syncCertificatesAndSsl(mainstore);
			logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2,
					AgsadminMessages.UPGRADE_1_OF_2_HANDLE_MAC_CERTIFICATES_COMPLETED.message());

			// Write the config store connection for upgrade
			ConfigStoreFactory.writeConfigStoreConnectionForUpgrade(ConfigStoreFactory
					.getConfigStoreConnection());

			// DELETE existing connection
			ConfigStoreFactory.deleteConfigStoreConnection();

			logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2,
					AgsadminMessages.UPGRADE_1_OF_2_CONFIG_STORE_UPGRADE_XML.message());

			logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2,
					AgsadminMessages.UPGRADE_1_OF_2_WS_STARTING.message());
			// Uses the same home directory, from getWebServerHomeDir(false), that
			// syncCertificatesAndSsl read the HTTPS port and SSL config from.
			WebServerUtil.startServer(PathFinder.getWebServerHomeDir(false));
			logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2,
					AgsadminMessages.UPGRADE_1_OF_2_WS_STARTED.message());


            logStep(AgsadminLogCode.UPGRADE_STEP_1_OF_2,
                    AgsadminMessages.UPGRADE_1_OF_2_COMPLETED.message());

		} catch (Exception e) {
			// A failure is reported three ways, as a debug trace, a startup error with the
			// exception and a SEVERE agent log entry, and the rethrown NodeAgentException keeps
			// the cause.
			logger.debug(e);
			StartupLogger.error(AgsadminLogCode.UPGRADE_STEP_1_OF_2 + " "
					+ AgsadminMessages.UPGRADE_1_OF_2_FAILED.message() + " " + e.getLocalizedMessage(), e);
			logger.log(Level.SEVERE, AgsadminLogCode.UPGRADE_STEP_1_OF_2, 
					new String[] { AgsadminMessages.UPGRADE_1_OF_2_FAILED.message()+" "+e.getLocalizedMessage() });
			throw new NodeAgentException(strings[10], e);

		} finally {
			// Unregister operation context
			if (AdminOperationContextManager.contextExists())
				AdminOperationContextManager.unregisterContext();
		}
	}

	/**
	 * Brings the local keystore, keystore password file, JRE keystore and web-server HTTPS
	 * settings in line with this host's config store entry, returning early when the HTTPS state
	 * and certificate already agree.
	 */
	private void syncCertificatesAndSsl(final ConfigStore store) throws Exception {
		// The fully qualified local host name is the key for both the machine record here and the
		// machine config read further down.
		final String machineName = AGSIPUtil.getFQLocalHost();
		final ServerMachine sm = store.getServerMachine(machineName);

		logStep(AgsadminLogCode.UPGRADE_VALIDATE_KEY_STORE);
        Cryptographer crypto = new Cryptographer();
        // The mkdir result is ignored; the directory's existence is only logged at debug level.
        new File(CertificateManager.LOCAL_CERT_DIR_PATH).mkdir();
        logger.debug(strings[1] + new File(CertificateManager.LOCAL_CERT_DIR_PATH).exists());
        // When the store holds a keystore backup for this machine, the local keystore and
        // certificates are synced from it first.
        if (store.checkIfKeystoreBackupExists(sm)) {
            store.syncKeyStoreAndCertsWithConfigStore(sm.getMachineName(), true);
        }
            
                
        // Create the keystore password file from the super user password if it does not exist
        if (!new File(CertificateManager.KEYSTORE_PASS_FILE_PATH).exists()) {
            // Only when no password file exists is one created, from the superuser password
            // encrypted with the Cryptographer made above; any failure becomes an AdminException.
            try {
                CertificateManager.putKeystorePassword(crypto.encrypt(store.getSuperUser().getPassword()));
            } catch(Exception e) {
                logger.debug(e);
                throw new AdminException(e);
            }
        }

        logger.debug(strings[3] + new File(CertificateManager.KEYSTORE_PASS_FILE_PATH).exists());
        // Checked again because the block above may have just created the file.
        if (new File(CertificateManager.KEYSTORE_PASS_FILE_PATH).exists()){
            if (!KeyUtil.isEncrypted(CertificateManager.KEYSTORE_PASS_FILE_PATH)){ //rewrite the stored password in encrypted form
                CertificateManager.putKeystorePassword(CertificateManager.getKeystorePassword());
            }
        }
        
        
		// Validation comes after the backup sync and password-file steps, so it runs against their
		// results.
		SSLManager.validateKeyStore(sm);
		// Import certificates to jre keystore
		try {
			// A failed import is only debug-logged and does not stop the sync.
			CertificateManager.importCertificateToJREKeyStore();
		} catch (Exception e) {
			logger.debug(e);
		}
		boolean configStorehttpsEnabled = store.getSecurityConfig().isSslEnabled();
		boolean httpEnabled = store.getSecurityConfig().isHttpEnabled();
		boolean hstsEnabled = store.getSecurityConfig().isHstsEnabled();
		int localPort = TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false));
        String mac_cert_alias = store.getServerMachineConfig(machineName).getWebServerCertificateAlias();
		String sslConf_cert_alias = TomcatUtil.getSSLConfig(PathFinder.getWebServerHomeDir(false)).get(strings[2]);
		// The result is false only when Tomcat has an alias and the store names either no alias or
		// the same one. For example, a Tomcat alias with a null store alias gives false, while a
		// null Tomcat alias always gives true.
		boolean certificateMismatch = (sslConf_cert_alias != null && (mac_cert_alias == null || mac_cert_alias.equals(sslConf_cert_alias)))?false:true;

		// Returns when HTTPS enablement matches the presence of a local HTTPS port (-1 meaning
		// none) and, if HTTPS is on, the certificate matches. For example, store HTTPS off with
		// port -1 returns, but store HTTPS on with port 443 and a mismatched alias reconfigures.
		if ((configStorehttpsEnabled == (localPort != -1)) && (!configStorehttpsEnabled || !certificateMismatch)) {
			return;
		} else {

			StartupLogger.sysout((configStorehttpsEnabled) ? strings[4] : strings[5]);
			// Reapplies local SSL from store values, turning it off when the store has HTTPS off.
			SSLManager.enableSSLLocal(configStorehttpsEnabled, mac_cert_alias, sm, false, httpEnabled, hstsEnabled,
						CertificateManager.getHttpsProtocolsFromConfigStoreOrDefault(null),
						CertificateManager.getCipherSuitesFromConfigStoreOrDefault(null));
		}
	}

	/**
	 * Sends each step to the agent logger at INFO and to the startup console, where the line is
	 * the log code message followed by the progress text.
	 */
	private void logStep(LogCode message, String progressMessage) {
		logger.log(Level.INFO, message, new String[] { progressMessage });
		StartupLogger.sysout(message.message() + " " + progressMessage);
	}

	/**
	 * Same as above for steps with no progress text, passing an empty parameter array.
	 */
	private void logStep(LogCode message) {
		logger.log(Level.INFO, message, new String[0]);
		StartupLogger.sysout(message.message());
	}

	/**
	 * Only captures the context's logger; the configuration map is not read.
	 */
	public void load(Map<String, String> configuration, NodeAgentContext context) throws NodeAgentException {
		logger = context.getLogger();
	}

	/**
	 * Polls isAdminUrlAlive through AdminUrlAliveTask, handing CallableUtil.retryUntil a limit of
	 * 10 tries and a sleep time of 1000.
	 */
	private void waitForAdminUrl(ServerMachine serverMachine) throws Exception {
		int maxTries = 10;
		int sleepTime = 1000;

		CallableUtil.retryUntil(maxTries, sleepTime, strings[12], new AdminUrlAliveTask(this, serverMachine));
	}

	/**
	 * Polls the machine's real-time state through ServerStartedTask, with the same 10-try limit
	 * and 1000 sleep time.
	 */
	private void waitForStartedState(ServerMachine serverMachine, ServerMachineManager serverMachineManager)
			throws Exception {
		int maxTries = 10;
		int sleepTime = 1000;

		CallableUtil.retryUntil(maxTries, sleepTime, strings[6],
				new ServerStartedTask(this, serverMachineManager, serverMachine));
	}

	/**
	 * Builds the probe URL by cutting the admin URL at the last occurrence of strings[7] and
	 * appending strings[8]. If that marker is absent, lastIndexOf returns -1 and substring throws.
	 */
	final boolean isAdminUrlAlive(final ServerMachine serverMachine) {
		final String adminURL = serverMachine.getAdminURL();
		final String testURL = adminURL.substring(0, adminURL.lastIndexOf(strings[7])) + strings[8];
		return HttpUtil.isURLAlive(testURL);
	}

	public void install() throws NodeAgentException {

	}

	/**
	 * Never holds up agent start.
	 */
	public boolean beforeStart() throws NodeAgentException {

		return true;
	}

	public void afterStart() throws NodeAgentException {
		if (upgradeStarted) {
		}
	}

	public void beforeStop() throws NodeAgentException {

	}

	public void afterStop() throws NodeAgentException {

	}

	public void beforeUninstall() throws NodeAgentException {

	}

	public void afterUninstall() throws NodeAgentException {

	}
	
	/* START DYNAMIC STRINGS */
	// Strings are stored XOR-encoded and decoded once at class load
	private static final String[] strings;
	static {
		String[] _encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "" };
		// Each entry is decoded once and cached by position, so every strings[n] index used above
		// depends on this array's order.
		strings = new String[_encoded.length];
		for (int i = 0; i < _encoded.length; i++)
			strings[i] = decodeString(_encoded[i]);
	}

	/**
	 * Each char is XORed with one of five keys chosen by its index modulo 5, so the char at index
	 * 7 uses the key for case 2. Applying the same keys again reverses the change, and the result
	 * is interned.
	 */
	private static String decodeString(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 115;
				break;
			case 1:
				key = 88;
				break;
			case 2:
				key = 126;
				break;
			case 3:
				key = 121;
				break;
			default:
				key = 121;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	/* END DYNAMIC STRINGS */
}
