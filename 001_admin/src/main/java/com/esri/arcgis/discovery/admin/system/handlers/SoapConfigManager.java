/*
 * Asks server machines to clear their SOAP cache by posting an admin token to a URL built from
 * each machine's admin URL. clearSoapCache makes one SoapCacheClearTask per registered machine,
 * and clearSoapCacheLocal makes one for the local host. Both run their tasks through
 * CallableUtil.execute with a 180-second timeout and then wait on every future. A task posts once
 * and, on failure, retries at the complementary admin URL; if the retry fails with an IOException
 * in its cause chain, it logs the node as unreachable instead of throwing. Callers gather the
 * remaining failure messages into one warning, or log a debug success entry.
 */
package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SoapConfigManager {
  /**
   * Timeout in seconds passed to CallableUtil.execute for the whole batch of tasks.
   */
  private static final long SOAP_TIMEOUT_SECONDS = 180;
  
  public static final String SERVICES_DIRECTORY_ENABLE_KEY = "";
  
  /**
   * A task returns null and reports failure only by throwing, so callers learn of problems through
   * Future.get.
   */
  private static class SoapCacheClearTask
    implements Callable<Void> {
    private String token = null;
    String url;
    Map<String, String> parameters = null;
    /**
     * Each task instance builds its own logger from the default log, etc and stats directories.
     */
    Logger logger = LoggerFactory.getAdminLogger(PathFinder
      .getDefaultLogHomeDir(), PathFinder
      .getEtcDir(false), PathFinder.getDefaultStatsDir());
    
    private static final String[] MESSAGES = decode(new String[] { "", "", "", "", "", "", "" },
      new int[] { 57, 72, 51, 71, 122 });
    
    /**
     * parm may be null or empty, and then only the token is posted.
     */
    public SoapCacheClearTask(String url, Map<String, String> parm, String tok) {
      token = tok;
      parameters = parm;
      this.url = url;
    }
    
    @Override
    public Void call()
      throws Exception {
      // The token is put first and the parameters after it through putAll, so a parameter under
      // the same key as MESSAGES[2] would replace the token.
      Map<String, String> postDataProps = new HashMap();
      postDataProps.put(MESSAGES[2], token);
      if ((parameters != null) && (parameters.size() > 0)) {
        postDataProps.putAll(parameters);
      }
      try {
        HttpUtil.postPropsToURL(url, postDataProps, null, null);
      }
      catch (Exception e) {
        logger.debug(MESSAGES[0] + 
          url + "");
        
        // Retry once at the alternate admin URL before giving up on the node.
        String adminUrlComplement = HttpUtil.getAdminUrlComplement(url);
        try {
          logger.debug(MESSAGES[1] + 
            adminUrlComplement + "");
          
          HttpUtil.postPropsToURL(adminUrlComplement, postDataProps, null, null);
        }
        catch (Exception e1)
        {
          handleUnreachable(e1, adminUrlComplement);
        }
      }
      
      return null;
    }
    
    /**
     * Treats a failure whose cause chain holds an IOException as an unreachable node and absorbs
     * it; any other exception is rethrown and surfaces through the task's Future.
     */
    private void handleUnreachable(Exception e, String adminUrlComplement) throws Exception
    {
      if (ExceptionUtil.contains(e, IOException.class)) {
        ServerMachineManager machineMgr = 
          SiteManager.getInstance().getServerMachineManager();
        
        // The host comes from the complement URL, the last one tried.
        String host = HttpUtil.getHost(adminUrlComplement);
        // Only a remote node gets its synchronize flag set, carrying the error message; for the
        // local host the condition is only logged at debug.
        if (!AGSIPUtil.isHostIdentical(host, AGSIPUtil.getFQLocalHost())) {
          machineMgr
            .setSynchronizeFlag(true, host, MESSAGES[6] + e.getMessage());
        }
        else {
          logger.debug(MESSAGES[3] + host + MESSAGES[4]);
        }
        

        logger.debug(e);
        
        logger.debug(MESSAGES[5] + adminUrlComplement + "");
        // This warning is written for every unreachable node, local or remote.
        logger.log(Level.WARNING, 
          AgsadminLogCode.NODE_UNREACHABLE_WARN.params(new String[] { host }), new String[0]);
      }
      else {
        throw e;
      }
    }
  }
  

  /**
   * Search and replacement strings for rewriting admin URLs: clearSoapCache replaces index 0 with
   * 2 and index 1 with the machine name, and clearSoapCacheLocal replaces 3 with 5 and 4 with the
   * machine name.
   */
  private static final String[] ADMIN_URL_TOKENS = decode(new String[] { "", "", "", "", "", "" },
    new int[] { 86, 73, 64, 116, 73 });
  
  // Strings are stored XOR-encoded with a repeating key and decoded at class initialization.
  private static String[] decode(String[] encoded, int[] key) {
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      char[] chars = encoded[i].toCharArray();
      // The key repeats through j % key.length, so a five-value key covers strings of any length;
      // for example the character at j = 7 uses key[2].
      for (int j = 0; j < chars.length; j++) {
        chars[j] = (char) (chars[j] ^ key[j % key.length]);
      }
      decoded[i] = new String(chars).intern();
    }
    return decoded;
  }

  /**
   * Exceptions are caught and logged instead of thrown to the caller.
   */
  public static void clearSoapCache()
  {
    StringBuffer soapExceptionMsgs = new StringBuffer();
    Logger adminLogger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    try {
      ServerMachineManager machineMgr = SiteManager.getInstance()
        .getServerMachineManager();
      ServerMachine[] machines = machineMgr.getAllServerMachines();
      
      // With no machines it returns before generating a token and logs nothing.
      if (machines.length <= 0) {
        return;
      }
      

      // One token is generated and shared by every task in the batch.
      String token = AdminTokenUtil.generateAdminToken(machineMgr
        .getConfigStore());
      
      List<SoapCacheClearTask> clearCacheTaskList = new ArrayList();
      for (ServerMachine machine : machines) {
        String machineAdminUrlString = machine.getAdminURL();
        String urlString = machineAdminUrlString.replace(ADMIN_URL_TOKENS[0], 
          ADMIN_URL_TOKENS[2]);
        
        // This runs after the first replace, so if ADMIN_URL_TOKENS[2] contained
        // ADMIN_URL_TOKENS[1], the inserted text would also be replaced by the machine name.
        urlString = urlString.replace(ADMIN_URL_TOKENS[1], 
          machine.getMachineName());
        
        clearCacheTaskList.add(new SoapCacheClearTask(urlString, null, token));
      }
      
      if (!clearCacheTaskList.isEmpty()) {
        List<Future<Void>> futures = CallableUtil.execute(clearCacheTaskList, 
          SOAP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        for (Future<Void> future : futures) {
          try {
            future.get();
          }
          catch (Exception e)
          {
            // Failures holding an IOException are left out of the summary, and the rest are joined
            // one per line; for example, two failing nodes give two lines in a single warning.
            if (!ExceptionUtil.contains(e, IOException.class)) {
              soapExceptionMsgs.append(e.getLocalizedMessage() + "\n");
            }
            
          }
        }
      }
    } catch (Exception ex) {
      // A failure in setup, such as machine lookup, token generation or task execution, logs the
      // exception and returns before the summary below.
      adminLogger.log(Level.WARNING, 
        AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, ex);
      return;
    }
    // Since IO failures are filtered out above, a batch whose only problems are unreachable nodes
    // still ends in the success entry.
    if (soapExceptionMsgs.length() > 0) {
      adminLogger.log(Level.WARNING, 
        AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER,
        new String[] { soapExceptionMsgs.toString() });
      return;
    }
    
    adminLogger.log(Level.DEBUG, 
      AgsadminLogCode.SOAP_HANDLER_REINITIALIZED, new String[0]);
  }
  
  /**
   * Follows the same flow as clearSoapCache for the single machine registered under the fully
   * qualified local host name, using the second set of URL strings; exceptions inside are logged,
   * not thrown.
   */
  public static void clearSoapCacheLocal() throws Exception
  {
    StringBuffer soapExceptionMsgs = new StringBuffer();
    Logger adminLogger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    
    try
    {
      SiteManager siteMgr = SiteManager.getInstance();
      
      ConfigStore configStore = siteMgr.getConfigStore();
      
      // The config store is read twice here, once for the token and once for this lookup.
      ServerMachine localHostMachine = siteMgr
        .getConfigStore().getServerMachine(AGSIPUtil.getFQLocalHost());
      
      String token = AdminTokenUtil.generateAdminToken(configStore);
      
      List<SoapCacheClearTask> clearCacheTaskList = new ArrayList();
      
      String machineAdminUrlString = localHostMachine.getAdminURL();
      String urlString = machineAdminUrlString.replace(ADMIN_URL_TOKENS[3], 
        ADMIN_URL_TOKENS[5]);
      
      urlString = urlString.replace(ADMIN_URL_TOKENS[4], 
        localHostMachine.getMachineName());
      
      clearCacheTaskList.add(new SoapCacheClearTask(urlString, null, token));
      

      if (!clearCacheTaskList.isEmpty()) {
        List<Future<Void>> futures = CallableUtil.execute(clearCacheTaskList, 
          SOAP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        for (Future<Void> future : futures) {
          try {
            future.get();
          }
          catch (Exception e)
          {
            // The same filtering applies as in clearSoapCache, so only failures without an
            // IOException reach the warning.
            if (!ExceptionUtil.contains(e, IOException.class)) {
              soapExceptionMsgs.append(e.getLocalizedMessage() + "\n");
            }
            
          }
        }
      }
    } catch (Exception ex) {
      adminLogger.log(Level.WARNING, 
        AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, ex);
      return;
    }
    if (soapExceptionMsgs.length() > 0) {
      adminLogger.log(Level.WARNING, 
        AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER,
        new String[] { soapExceptionMsgs.toString() });
      return;
    }
    
    adminLogger.log(Level.DEBUG, 
      AgsadminLogCode.SOAP_HANDLER_REINITIALIZED, new String[0]);
  }
}
