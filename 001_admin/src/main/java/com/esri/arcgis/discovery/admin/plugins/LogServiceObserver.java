package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceLoader;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.logging.impl.LogServiceType;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.Map;

/**
 * Observer which reacts on the server node agent lifecycle methods.
 *
 */
public class LogServiceObserver implements NodeAgentObserver {

  private Logger logger; // the logger used by the observer
  private boolean upgraded = false;

  public String getName() {
    return this.getClass().getSimpleName();
  }

  public void load(Map<String, String> properties, NodeAgentContext context)
      throws NodeAgentException {
    // obtain the logger used by the node agent and store it
    this.logger = context.getLogger();
  }

  public void install() throws NodeAgentException {
  }

  public boolean beforeStart() throws NodeAgentException {
    final LogConfig logConfig = loadLogConfig();

    // Create the log service if none is registered yet, otherwise
    // hand the current config to the running one (unless upgraded).
    if (isLogServiceAbsent()) {
      createLogService(logConfig);
      if (ProcessMonitor.flowFlag && !upgraded) {
        configureLogService(logConfig);
      }
    } else if (!upgraded) {
      configureLogService(logConfig);
    }
    ensureErrorReportsDir(logConfig);

    return true;
  }

  public void afterStart() throws NodeAgentException {
    // Ensure upgraded log server gets latest config after start.
    final LogConfig logConfig = loadLogConfig();
    if (upgraded) {
      configureLogService(logConfig);
    }
    ensureErrorReportsDir(logConfig);
  }

  public void beforeStop() throws NodeAgentException {

  }

  public void afterStop() throws NodeAgentException {
    logger.debug(logMessages[2]);

    // Destroy the log service
    try {
      LogServiceLoader.destroyLogService(PathFinder.getEtcDir(false));
    } catch (final Exception e) {
      StartupLogger.error(logMessages[1], e);
    }

  }

  public void beforeUninstall() throws NodeAgentException {

  }

  public void afterUninstall() throws NodeAgentException {

  }

  public void upgrade() throws NodeAgentException {
    upgraded = true;

    // On upgrade we must make sure the log service exists with
    // up-to-date configuration.
    LogConfig logConfig = loadLogConfig();

    if ((logConfig != null)
        && (Level.VERBOSE.compareTo(logConfig.getLogLevel()) > 0)) {
      logConfig.setLogLevel(Level.VERBOSE);
      if (ProcessMonitor.flowFlag) {
        logConfig = LogConfig.defaultLogConfig(
            PathFinder.getDefaultLogHomeDir(),
            PathFinder.getDefaultStatsDir());
      }
    } else {
      logConfig = LogConfig.defaultLogConfig(
          PathFinder.getDefaultLogHomeDir(),
          PathFinder.getDefaultStatsDir());
    }
    // Ensure that log service exists:
    if (isLogServiceAbsent()) {
      createLogService(logConfig);
    }

    // Apply up-to-date configuration:
    configureLogService(logConfig);
  }

  /**
   * Passes the given config to the running log service, if there is one.
   */
  private void configureLogService(LogConfig logConfig) {
    LogServiceMXBean logServiceMXBean = LogService
        .getLogServiceMXBean(PathFinder.getEtcDir(false));

    if ((logServiceMXBean != null) && (logConfig != null)) {
      StartupLogger.sysout(logMessages[0]
          + logConfig.getLogLevel().toString() + "");
      logServiceMXBean.configure(logConfig);
    }
  }

  /**
   * Loads the LogConfig from the config store, falling back to the default
   * config on failure.
   * 
   * @return the loaded or default log config
   */
  private LogConfig loadLogConfig() {
    LogConfig config = null;
    try {
      config = ConfigStoreFactory.getConfigStore().getLogConfig();
    } catch (Exception e) {
      config = LogConfig.defaultLogConfig(PathFinder.getDefaultLogHomeDir(),
          PathFinder.getDefaultStatsDir());
    }
    return config;
  }

  /**
   * @param logConfig
   *          - The config whose directory for storing error reports is to be
   *          created if it does not exist.
   */
  private void ensureErrorReportsDir(LogConfig logConfig) {
    final String localMachine = AGSIPUtil.getFQLocalHost();
    try {
      if (IPUtil.isValidNameForLocalHost(localMachine)) {
        final String path = logConfig
            .getErrorReportsDirOnMachine(localMachine);
        final File createDir = new File(path);
        if (!createDir.exists()) {
          createDir.mkdirs();
        }
      }
    } catch (Exception e) {
      // ignore
    }
  }

  private boolean isLogServiceAbsent() {
    return LogService.getLogServiceMXBean(PathFinder.getEtcDir(false)) == null;
  }

  private void createLogService(LogConfig logConfig) {
    try {
      StartupLogger.sysout(logMessages[4] + AGSIPUtil.getFQLocalHost() + "");

      LogServiceLoader.createLogService(logConfig,
          PathFinder.getLogConfigFilePath(),
          PathFinder.getDefaultLogHomeDir(),
          PathFinder.getDefaultStatsDir(), AGSIPUtil.getFQLocalHost(),
          LogServiceType.SERVER);
    } catch (Exception e) {
      // Log exception and go on
      e.printStackTrace();
      StartupLogger.error(logMessages[3] + e.getMessage(), e);
    }
  }

  private static final String logMessages[];

  static {
    // the messages are stored XOR-encoded
    String[] encoded = { "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      int pos = 0;
      if (chars.length > 0)
      do {
        int key;
        switch (pos % 5) {
        case 0:
          key = 101;
          break;
        case 1:
          key = 82;
          break;
        case 2:
          key = 115;
          break;
        case 3:
          key = 100;
          break;
        default:
          key = 36;
          break;
        }
        chars[pos] = (char) (chars[pos] ^ key);
        pos++;
      } while (pos < chars.length);
      decoded[index] = new String(chars).intern();
    }
    logMessages = decoded;
  }

}
