/*
 * Builds the log directory path for a service on this host, laid out as log home, local fully
 * qualified host name, services folder, optional service folder, then service name joined with its
 * type; getServiceLogDir also creates that directory.
 */
package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.io.File;

public class PathUtil
{
  private static final String servicesFolderName = decode("");
  
  // Reverses the XOR masking applied to the string constants
  private static String decode(String masked)
  {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0: mask = 57; break;
        case 1: mask = 83; break;
        case 2: mask = 89; break;
        case 3: mask = 53; break;
        default: mask = 98; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
  
  public static String getServiceLogDir(String logHomeDir, String serviceFolder, String serviceName, String serviceType)
  {
    String servicesLogDir = getServicesLogDir(logHomeDir);
    if (serviceFolder != null) {
      servicesLogDir = servicesLogDir + File.separator + serviceFolder;
    }
    String s = servicesLogDir + File.separator + serviceName + 
      "" + serviceType;
    
    // mkdirs creates any missing parents; its result is ignored, so the path is returned whether
    // or not the directory exists.
    new File(s).mkdirs();
    return s;
  }
  
  public static String getServicesLogDir(String logHomeDir)
  {
    try {
      // Appending the separator only when it is absent keeps the host name from fusing with the
      // last directory name.
      if (!logHomeDir.endsWith(File.separator)) {
        logHomeDir = logHomeDir + File.separator;
      }
      String hostname = AGSIPUtil.getFQLocalHost();
      return logHomeDir + hostname + File.separator + 
        servicesFolderName + File.separator;
    }
    catch (Exception e) {
      // A failed host lookup or a null logHomeDir surfaces as an unchecked exception, so callers
      // need no throws clause.
      throw new RuntimeException(e);
    }
  }
}
