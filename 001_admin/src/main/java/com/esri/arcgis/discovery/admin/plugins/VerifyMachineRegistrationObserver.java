/*
 * Node-agent observer that, before start, checks that the config store holds a record for this
 * machine's configured name. If the check keeps failing, it disconnects the machine from the site;
 * afterStart then logs that disconnection under a name resolved with fallbacks.
 * verifyMachineRegistration makes up to six passes and sleeps five seconds after each failed
 * lookup. The disconnected flag is the only state linking beforeStart to afterStart.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentMessages;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.util.Map;

public class VerifyMachineRegistrationObserver
  implements NodeAgentObserver
{
  private Logger logger;
  /**
   * Set only in beforeStart when verification ends in failure, and read in afterStart.
   */
  private boolean disconnected = false;
  private static final String[] lookupStrings;

  public String getName() {
    return getClass().getSimpleName();
  }

  public void load(Map<String, String> props, NodeAgentContext ctx)
    throws NodeAgentException
  {
    this.logger = ctx.getLogger();
  }

  public void install()
    throws NodeAgentException
  {
  }

  public boolean beforeStart()
    throws NodeAgentException
  {
    try {
      boolean doRetry = verifyMachineRegistration();
      if (doRetry) {
        this.disconnected = true;
        this.logger.log(Level.WARNING, NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER, new String[] { NodeAgentMessages.VMRO_DISCONNECTING_FROM_SITE.message() });
        SiteManager siteManager = SiteManager.getInstance();
        siteManager.disconnectFromSite();
      }
    } catch (Exception e) {
      // On AWS any exception is swallowed and startup continues. Elsewhere it goes to the startup
      // log and is rethrown wrapped, which stops the start.
      if (!NodeAgentContext.isRunningOnAWS()) {
        StartupLogger.error(lookupStrings[1], e);
        throw new NodeAgentException(e);
      }

    }

    // Returns true whenever no exception was rethrown, including after a disconnect.
    return true;
  }

  public void afterStart()
    throws NodeAgentException
  {
    if (this.disconnected)
      this.logger.log(Level.WARNING, NodeAgentLogCode.MACHINE_DISCONNECTED.params(new Object[] { resolveMachineName() }), new String[0]);
  }

  public void beforeStop()
    throws NodeAgentException
  {
  }

  public void afterStop()
    throws NodeAgentException
  {
  }

  public void beforeUninstall() throws NodeAgentException
  {
  }

  public void afterUninstall() throws NodeAgentException
  {
  }

  public void upgrade() throws NodeAgentException
  {
  }

  /**
   * Falls back in order: the machine config's name, then the fully qualified local host name, then
   * lookupStrings[0]. The result is used only in the message at afterStart.
   */
  private String resolveMachineName() {
    String machineName = null;
    try {
      ServerMachineConfig machineConfig = ServerMachineConfigurator.getServerMachineConfig();
      machineName = machineConfig.getMachineName();
    } catch (AdminException e) {
      try {
        machineName = AGSIPUtil.getFQLocalHost();
      } catch (Exception ex) {
        machineName = lookupStrings[0];
      }
    }
    return machineName;
  }

  private boolean verifyMachineRegistration() throws Exception {
	  boolean flowGuard =  ProcessMonitor.flowGuard;
    boolean retryNeeded = false;
    int retryCount = 0;
    // The loop condition ++retryCount <= 5 gives passes with counts 0 through 5, six in all.
    do {
      // While the store is not connected, a pass does nothing and does not sleep. If it never
      // connects, all six passes end at once with retryNeeded false, so no disconnect follows.
      if (ConfigStoreFactory.isConnected()) {
        ConfigStore configStore = ConfigStoreFactory.getConfigStore();
        ServerMachineConfig machineConfig = ServerMachineConfigurator.getServerMachineConfig();
        if (machineConfig == null) {
          this.logger.log(Level.WARNING, NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER, new String[] { NodeAgentMessages.VMRO_UNABLE_TO_GET_MACHINE_NAME_FROM_MACHINE_CONFIG_RETRYING.message() });

          retryNeeded = true;
          Thread.sleep(5000L);
          // In a do-while, continue jumps to the loop condition, so each failed lookup uses up one
          // pass after its five-second sleep.
          if(!flowGuard)
            continue;
        }
        // The machine config exists, but the store has no record under its machine name.
        if (configStore.getServerMachine(machineConfig.getMachineName()) == null) {
          this.logger.log(Level.WARNING, NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER, new String[] { 
            NodeAgentMessages.VMRO_UNABLE_TO_GET_MACHINE_INFO_FROM_CONFIG_STORE_RETRYING.getMessage(new Object[] { machineConfig.getMachineName() }) });

          retryNeeded = true;
          Thread.sleep(5000L);
          if(!flowGuard)
            continue;
        }
        this.logger.log(Level.INFO, NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER, new String[] { 
          NodeAgentMessages.VMRO_VERIFIED_MACHINE_INFO.getMessage(new Object[] { machineConfig.getMachineName() }) });

        // A successful pass returns false at once, so there is no disconnect even if earlier
        // passes failed.
        return false;
      }
    }
    while(++retryCount <= 5);

    // Reached only after every pass ended without success. The return value is true only if at
    // least one pass actually failed a lookup.
    if (retryNeeded) {
      this.logger.log(Level.WARNING, NodeAgentLogCode.VERIFY_MACHINE_REGISTER_OBSERVER, new String[] { NodeAgentMessages.VMRO_UNABLE_TO_VERIFY_CURRENT_MACHINE_INFO_AFTER_RETRIES.message() });
    }
    return retryNeeded;
  }

  static {
    // Both entries are decoded with the position-keyed XOR scheme and used in place as
    // lookupStrings.
    String[] encoded = { "", "" };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int m = 0; m < chars.length; m++) {
        int key;
        switch (m % 5) {
          case 0: key = 62; break;
          case 1: key = 76; break;
          case 2: key = 50; break;
          case 3: key = 123; break;
          default: key = 127; break;
        }
        chars[m] = (char) (chars[m] ^ key);
      }
      decoded[n] = new String(chars).intern();
    }
    lookupStrings = decoded;
  }
}
