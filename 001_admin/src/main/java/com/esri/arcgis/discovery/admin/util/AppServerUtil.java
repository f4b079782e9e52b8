/*
 * Tracks which application server the deployment uses in two places: a small JSON file in the
 * local etc directory, and the deployment config held by the site's system manager. Every file
 * name, JSON key, property key and server value comes from the lookupKeys table by index, decoded
 * once at class load along with the logger setup. The save and read methods log any exception at
 * debug level and rethrow an AdminException that carries only a fixed log code, so the cause is
 * not passed on. The delete and reinitialize methods only log.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class AppServerUtil
{
  /**
   * Indices 0, 9 and 11 are file names under the etc directory, 1 and 10 serve as JSON keys in
   * that file, 2 is a system property key, 3 and 5 are values compared against that property, and
   * 4, 6, 7 and 8 are server values that get written or returned.
   */
  private static final String[] lookupKeys;
  public static final String APP_SERVER = "";
  public static final String APP_SERVER_OPTIMIZED = "";
  public static final String APP_SERVER_LEGACY = "";
  private static final String appServerKey;
  private static Logger logger = null;

  static
  {
    appServerKey = decode("");

    lookupKeys = new String[] {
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
      decode("")
    };

    // The logger is built from the default log, etc and stats directories during class load, so it
    // exists before any method below can log.
    logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), 
      PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  }

  // XOR-decodes an obfuscated string literal
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int pos = 0;
    if (chars.length == 0) return new String(chars).intern();
    do {
      int key;
      switch (pos % 5)
      {
      case 0:
        key = 24;
        break;
      case 1:
        key = 94;
        break;
      case 2:
        key = 70;
        break;
      case 3:
        key = 45;
        break;
      default:
        key = 32;
      }
      chars[pos] = (char) (chars[pos] ^ key);
      pos++;
    } while (pos < chars.length);
    return new String(chars).intern();
  }

  public static void saveAppServerInfoLocalMachine() throws AdminException
  {
    try
    {
      ConfigStore configStore = ConfigStoreFactory.getConfigStore();
      if (configStore != null) {
        // Nothing is written unless both a config store and a deployment config exist; the server
        // value comes from the system manager, not from the store.
        DeploymentConfig depConfig = SiteManager.getInstance().getSystemManager().getDeploymentConfig();
        if (depConfig != null)
        {
          String appServer = depConfig.getAppServer();
          String location = PathFinder.getEtcDir(false) + File.separator + lookupKeys[0];

          if (!StringUtils.isBlank(location))
          {
            JSONObject json = new JSONObject();
            // The file holds a JSON object with one entry, mapping lookupKeys[1] to the server
            // name.
            json.put(lookupKeys[1], appServer);
            FileUtil.writeStringToFile(location, json.toString(), true);
          }
        }
      }
    }
    catch (Exception ex) {
      logger.debug(ex);

      throw new AdminException(AgsadminLogCode.FAILED_TO_CONFIGURE_APP_SERVER);
    }
  }

  public static void saveAppServerInfoInConfigStore()
    throws AdminException
  {
    // Captured once from AdminTokenUtil.referrerEnabled, and it steers both tests in the
    // optimized-cluster branch below.
    boolean deleteConfig = AdminTokenUtil.referrerEnabled;
    try
    {
      ConfigStore configStore = ConfigStoreFactory.getConfigStore();
      SystemManager sysManager = SiteManager.getInstance().getSystemManager();

      DeploymentConfig deploymentConfig = sysManager.getDeploymentConfig();
      if (configStore != null)
      {
        DeploymentConfig curDepConfig = configStore.getDeploymentConfig();
        // Defaults to true when the store holds no deployment config yet.
        boolean optimizedClusterEnabled = true;

        if (curDepConfig != null) {
          optimizedClusterEnabled = curDepConfig.optimizedClusterEnabled();
        }

        SystemProperties systemProperties = null;
        String appServer = null;
        // Any failure reading system properties is ignored and leaves appServer null, which the
        // next block treats like an empty value.
        try {
          systemProperties = configStore.getSystemProperties();

          if (systemProperties != null)
            appServer = systemProperties.optString(
              lookupKeys[2], "");
        }
        catch (Exception e)
        {
        }

        // Traced with the flag on: an empty appServer sets lookupKeys[6], and the second test then
        // runs only if deleteConfig is true; an appServer equal to lookupKeys[5] that fails the
        // first test sets lookupKeys[7], or lookupKeys[4] when deleteConfig is true.
        if (optimizedClusterEnabled) {
          boolean checkNext = true;
          if ((appServer == null) || (appServer.isEmpty()) || (appServer.equalsIgnoreCase(lookupKeys[3])))
          {
            deploymentConfig.setAppServer(lookupKeys[6]);
            checkNext = deleteConfig;
          }
          if (checkNext && (appServer != null) && (appServer.equalsIgnoreCase(lookupKeys[5])))
          {
            deploymentConfig.setAppServer(lookupKeys[7]);
            if (deleteConfig) {
              deploymentConfig.setAppServer(lookupKeys[4]);
            }
          }
        }
        else {
          // With optimized clustering off, lookupKeys[4] is set whatever the property says.
          deploymentConfig.setAppServer(lookupKeys[4]);
        }

        // The chosen value is stored only through the system manager, and only when a config store
        // was found.
        sysManager.setDeploymentConfig(deploymentConfig);
      }
    }
    catch (Exception ex) {
      logger.debug(ex);

      throw new AdminException(AgsadminLogCode.FAILED_TO_CONFIGURE_APP_SERVER);
    }
  }

  public static String getAppServerInfoFromConfigStore()
    throws AdminException
  {
    String appServerInfo = null;
    try {
      ConfigStore configStore = ConfigStoreFactory.getConfigStore();
      if (configStore != null) {
        // The value is read from the system manager's deployment config; the config store only has
        // to be non-null.
        DeploymentConfig depConfig = SiteManager.getInstance().getSystemManager().getDeploymentConfig();
        if (depConfig != null)
          appServerInfo = depConfig.getAppServer();
      }
    }
    catch (Exception ex) {
      logger.debug(ex);

      throw new AdminException(AgsadminLogCode.FAILED_TO_GET_APP_SERVER);
    }
    return appServerInfo;
  }

  public static String getAppServerInfoFromLocalMachine()
    throws AdminException
  {
    String appServerInfo = null;
    try {
      String location = PathFinder.getEtcDir(false) + File.separator + lookupKeys[9];

      if (StringUtils.isBlank(location))
      {
        return appServerInfo;
      }

      File configFile = new File(location);
      if (configFile.exists())
      {
        String temp = null;
        temp = FileUtil.readFileAsString(location);

        if (!StringUtils.isBlank(temp)) {
          JSONObject json = new JSONObject(temp);
          appServerInfo = json.optString(lookupKeys[10], null);
        }

      }

      // A missing file, blank content or absent key all fall back to lookupKeys[8], while
      // malformed JSON throws and becomes an AdminException.
      if (appServerInfo == null)
        appServerInfo = 
          lookupKeys[8];
    } catch (Exception ex) {
      logger.debug(ex);

      throw new AdminException(AgsadminLogCode.FAILED_TO_GET_APP_SERVER);
    }
    return appServerInfo;
  }

  public static void deleteAppServerInfoLocalMachine() {
    try {
      String location = PathFinder.getEtcDir(false) + File.separator + lookupKeys[11];
      if (!StringUtils.isBlank(location))
      {
        File fileToDelete = new File(location);
        // The boolean result of delete is ignored, so a file that cannot be removed goes
        // unreported.
        if (fileToDelete.exists())
          fileToDelete.delete();
      }
    }
    catch (Exception ex) {
      logger.debug(ex);
    }
  }

  public static void reintializeAppServer() {
    try {
      // getInstance runs before initialize, and a failure in either is logged at debug level and
      // not rethrown.
      AppServer.getInstance();
      AppServer.initialize();
    }
    catch (Exception ex)
    {
      logger.debug(ex);
    }
  }
}
