package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.servicelib.impl.RemoteServerContext;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationID;
import java.util.List;

/**
 * Creates server contexts. A context is a RemoteServerContext made through the activation API; there is no
 * activation daemon here, so every context lives in this process whatever its isolation type. The service host
 * executables, classpaths and server implementation URL are what the activation daemon's exec policy
 * (RMIDPolicyChecker) allows a service host process to be started with.
 */
public class ServerContextFactory
{
  private static final String BIN_DIR = PathFinder.getArcGISHomeDir() + File.separator + "framework" + File.separator + "bin" + File.separator;
  public static final String ARCSOC_EXE_WIN = BIN_DIR + "servicehost.exe";
  public static final String ARCSOC_EXE_WIN_11 = BIN_DIR + "servicehost11.exe";
  public static final String ARCSOC_EXE_LINUX = BIN_DIR + "servicehost";
  public static final String ARCSOC_EXE_LINUX_11 = BIN_DIR + "servicehost11";
  
  public static ServerContext createContext(ServerContextType type, int maxInstances, EsriProductCode productCode, String contextName, List<String> serviceNames)
    throws AGSException, RemoteException
  {
    RemoteServerContext context = new RemoteServerContext(new ActivationID(null), null);
    context.init(maxInstances);
    context.setProductCode(productCode);
    context.setContextID(contextName);
    return context;
  }
  
  /**
   * The classpath of a service host process: the file holding the server implementation, the jars of the
   * server library folder (of the runtime 11 library folder when runtime11 is set) and, for a named service,
   * the jars of that service's folder in it.
   */
  public static String buildServerContextClasspath(boolean runtime11, String serviceName)
  {
    String libDir = runtime11 ? PathFinder.getArcGISLibDir(false) : PathFinder.getArcGISServerLibDir(false);
    String cp = getServerImplFile() + File.pathSeparator + libDir + File.separator + "*";
    if (serviceName != null && !serviceName.isEmpty()) {
      cp = cp + File.pathSeparator + libDir + File.separator + serviceName + File.separator + "*";
    }
    return cp;
  }
  
  /**
   * The URL of the file (jar or classes folder) that holds RemoteServerContext.
   */
  public static String getServerImplFileURL()
  {
    return new File(getServerImplFile()).toURI().toString();
  }
  
  private static String getServerImplFile()
  {
    try {
      return new File(RemoteServerContext.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
