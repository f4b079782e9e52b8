/*
 * Creates server contexts, either in this process or in a child JVM. For INPROC, createContext
 * builds a RemoteServerContext here; otherwise startServiceHost launches this class's main with
 * the current JVM's java, options and classpath. main exports a context and writes its serialized
 * stub to standard output, and the parent reads it back as the context it drives. The child then
 * blocks on standard input until the parent's end closes, then ends its context.
 */
package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.servicelib.impl.RemoteServerContext;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationID;
import java.rmi.server.RemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Creates server contexts. A context is a RemoteServerContext made through the activation API; there is no
 * activation daemon here, so an INPROC context lives in this process and any other in a service host process of
 * its own, a child JVM that runs this class's main. The service host executables, classpaths and server
 * implementation URL are what the activation daemon's exec policy (RMIDPolicyChecker) allows a service host
 * process to be started with.
 */
public class ServerContextFactory
{
  /**
   * Computed once when the class is initialised, so these paths reflect the home folder as it was
   * at that time.
   */
  private static final String BIN_DIR = PathFinder.getArcGISHomeDir() + File.separator + "framework" + File.separator + "bin" + File.separator;
  public static final String ARCSOC_EXE_WIN = BIN_DIR + "servicehost.exe";
  public static final String ARCSOC_EXE_WIN_11 = BIN_DIR + "servicehost11.exe";
  public static final String ARCSOC_EXE_LINUX = BIN_DIR + "servicehost";
  public static final String ARCSOC_EXE_LINUX_11 = BIN_DIR + "servicehost11";
  
  public static ServerContext createContext(ServerContextType type, int maxInstances, EsriProductCode productCode, String contextName, List<String> serviceNames)
    throws AGSException, RemoteException
  {
    ServerContext context = type == ServerContextType.INPROC ? new RemoteServerContext(new ActivationID(null), null) : startServiceHost();
    // For a child's context these are remote calls through the stub, so each may fail with a
    // RemoteException.
    context.init(maxInstances);
    context.setProductCode(productCode);
    context.setContextID(contextName);
    return context;
  }
  
  /**
   * Starts a service host process with this JVM's java, options and classpath and the same server home, and
   * returns the stub of the context it makes.
   */
  private static ServerContext startServiceHost() throws AGSException
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    // getInputArguments gives this JVM's options (e.g. -Xmx or -D flags), not its main class or
    // program arguments, so the child runs with the same settings.
    cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
    // The home folder is passed as a system property so the child resolves the same home as this
    // process.
    cmd.addAll(Arrays.asList("-D" + PathFinder.HOME_PROPERTY + "=" + PathFinder.getArcGISHomeDir(), "-cp",
        System.getProperty("java.class.path"), ServerContextFactory.class.getName()));
    try {
      // Standard error is inherited so the child's errors show in this process's output. Standard
      // output stays a pipe because it carries the stub, and standard input stays a pipe whose
      // closing ends the child.
      Process host = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
      // readObject blocks until the child writes its stub; anything the child prints to standard
      // output before that corrupts the object stream. If the child dies first, the resulting
      // IOException becomes an AGSException.
      return (ServerContext) new ObjectInputStream(host.getInputStream()).readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new AGSException(e);
    }
  }
  
  /**
   * The service host process: makes a context and writes its stub on standard output; it ends as the context
   * ends it, or when standard input closes (the process that started it is gone).
   */
  public static void main(String[] args) throws Exception
  {
    RemoteServerContext context = new RemoteServerContext(new ActivationID(null), null);
    // ObjectOutputStream writes its stream header when constructed, and the parent's
    // ObjectInputStream reads that header first.
    ObjectOutputStream out = new ObjectOutputStream(System.out);
    out.writeObject(RemoteObject.toStub(context));
    // Without flush the buffered stub would stay in this process and the parent would wait
    // forever.
    out.flush();
    // Returns only at end of stream, which comes when the parent closes the pipe or exits; any
    // bytes read are discarded.
    while (System.in.read() != -1) {
    }
    // Reached only after standard input ends, so the context's unreferenced handling runs before
    // main returns.
    context.unreferenced();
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
    // A null or empty service name adds no service folder.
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
    // toURI gives a file: URL, ending in '/' for an existing folder, with characters such as
    // spaces escaped as %20.
    return new File(getServerImplFile()).toURI().toString();
  }
  
  private static String getServerImplFile()
  {
    try {
      // The code source location is the jar or classes folder RemoteServerContext was loaded from;
      // going through a URI decodes escapes such as %20 back into the path.
      return new File(RemoteServerContext.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    } catch (Exception e) {
      // Any failure, e.g. a null code source for a class loaded by the bootstrap loader, becomes
      // unchecked, because callers declare no checked exception.
      throw new IllegalStateException(e);
    }
  }
}
