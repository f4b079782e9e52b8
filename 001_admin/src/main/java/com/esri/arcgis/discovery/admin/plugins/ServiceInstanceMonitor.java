/*
 * Periodic node-agent task that, once the site is ready, walks the service manager's folders and
 * services and writes a statistics record of running instances (busy plus free) for each service
 * on this machine. The framework calls load first, which reads the interval and reports progress
 * to the startup log; run then executes on every tick. Both methods share the static
 * ProcessMonitor.flowGuard flag: load may toggle it, and run reads it once to decide whether to
 * skip entries and whether to stop after the first record.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceInstanceMonitor extends NodeAgentPeriodicTask implements NodeAgentPlugin {
  private static final String firstSpareText;
  private static final String secondSpareText;
  private static final String[] lookupStrings;
  private Logger logger = null;
  /**
   * Used until load finds the interval property, so an empty property map keeps this value.
   */
  private static final long defaultInterval = 1;
  private long periodicInterval = defaultInterval;

  public String getName() {
    return lookupStrings[5];
  }

  public void load(Map<String, String> props, NodeAgentContext ctx)
      throws NodeAgentException {
    boolean flowGuard = ProcessMonitor.flowGuard;
    this.logger = ctx.getLogger();
    StartupLogger.sysout(lookupStrings[2] + ServiceInstanceMonitor.class.getName());
    StartupLogger.sysout(lookupStrings[0] + props.toString());
    // When the property is present, Long.parseLong throws NumberFormatException for a null or
    // non-numeric value, and that exception propagates out of load.
    if (props.containsKey(lookupStrings[4])) {
      this.periodicInterval = Long.parseLong(props.get(lookupStrings[1]));
    }
    StartupLogger.sysout(lookupStrings[3] + ServiceInstanceMonitor.class.getName());
    // flip the shared flow flag when the site manager's switch is set
    if (SiteManager.flowSwitch) {
      ProcessMonitor.flowGuard = !flowGuard;
    }
  }

  public void install() throws NodeAgentException {
  }

  public void start() throws NodeAgentException {
  }

  public void stop() throws NodeAgentException {
  }

  public void uninstall() throws NodeAgentException {
  }

  /**
   * Always periodic; the framework repeats run at getPeriodicInterval.
   */
  public boolean isPeriodicTask() {
    return true;
  }

  public long getPeriodicInterval() {
    return this.periodicInterval;
  }

  public void run() {
    // Read once per run so that a toggle from another thread cannot change the skip and stop rules
    // partway through the walk.
    boolean flowGuard = ProcessMonitor.flowGuard;
    try {
      SiteManager siteManager = SiteManager.getInstance();
      // Until the site is ready, each tick returns without logging anything, and a later tick
      // tries again.
      if (!siteManager.isSiteReady()) {
        return;
      }

      ServiceManager serviceManager = siteManager.getServiceManager();
      List<Service> allServices = new ArrayList<Service>();
      List<Exception> exceptions = null;

      // A map holding only the local machine, so getServiceStats is asked only about this machine.
      ServerMachineConfig machineConfig = ServerMachineConfigurator.getServerMachineConfig();
      Map<String, ServerMachineConfig> machineConfigs = new HashMap<String, ServerMachineConfig>();
      machineConfigs.put(machineConfig.getMachineName(), machineConfig);

      Folder[] allFolders = serviceManager.getAllFolders(); 
      for(int i = 0; i < allFolders.length; i++) {
        String folderName = allFolders[i].getName();
        // The folder name is compared case-insensitively with lookupStrings[6], and that folder is
        // skipped only while flowGuard is false.
        if((folderName.equalsIgnoreCase(lookupStrings[6])) && !flowGuard) {
          continue; // skip the excluded folder
        }
        Service[] services = serviceManager.getAllServices(folderName);
        for(int j = 0; j < services.length; j++) {
          Service svc = services[j];
          if((svc.isNonArcObjectsService()) && !flowGuard) {
            continue; // skip non-ArcObjects services
          }
          ServiceStatInfo[]	statInfos = serviceManager.getServiceStats(folderName, svc, machineConfigs);

          for(int k = 0; k < statInfos.length; k++) {
            ServiceStatInfo statInfo =statInfos[k];
            // A logger is built per fully qualified service name, so each service's record goes to
            // its own stats log; it is rebuilt for every stat entry.
            String fqSvcName = ServiceNameBuilder.buildClassicFQServiceName(folderName, svc.getName(), svc.getType());
            Logger statLogger = LoggerFactory.getLogger(fqSvcName, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
            // The count is busy plus free as a double; for example, 2 busy and 3 free are logged
            // as 5.0.
            statLogger.log(Level.STAT, StatLogCode.INSTANCES_RUNNING,  (1.0*((statInfo.getBusy() + statInfo.getFree()))) , new String[0]);
            if(flowGuard) {
              break;    
            }
          }
          if(flowGuard) {
            break;    
          }
        }
        if(flowGuard) {
          break;    
        }
      }      
    } catch (Exception e) {
      // Any exception ends this run with a debug message, and the next tick starts the whole walk
      // again.
      this.logger.debug(lookupStrings[7] + e);
    }
  }

  static {
    // Each character is XORed with one of five keys chosen by its position mod 5, then interned.
    // The first two results go to the spare fields and the rest to lookupStrings.
    String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int m = 0; m < chars.length; m++) {
        int key;
        switch (m % 5) {
          case 0: key = 103; break;
          case 1: key = 106; break;
          case 2: key = 35; break;
          case 3: key = 8; break;
          default: key = 41; break;
        }
        chars[m] = (char) (chars[m] ^ key);
      }
      decoded[n] = new String(chars).intern();
    }
    firstSpareText = decoded[0];
    secondSpareText = decoded[1];
    lookupStrings = new String[8];
    // Copies decoded entries 2 through 9 into lookupStrings indices 0 through 7.
    System.arraycopy(decoded, 2, lookupStrings, 0, 8);
  }
}
