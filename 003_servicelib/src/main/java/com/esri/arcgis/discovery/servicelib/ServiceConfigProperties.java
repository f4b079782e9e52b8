/*
 * Holds one service's configuration: identity (folder, name, type, server object clsid), time
 * limits, capability strings, and property maps for the service, the system, the framework and
 * each extension. Values come from setters or from an XML config file or stream, which the path
 * and stream constructors parse after the four-argument constructor has checked the required
 * fields. Parsing queries the document through XMLUtil with XPath expressions assembled from
 * lookupStrings and overwrites the usage time, capabilities, service properties and the entries of
 * each extension it finds. Most getters return the stored maps themselves, so callers' changes
 * show up here.
 */
package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.XPathQueryBuilder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceConfigProperties implements Serializable
{
  private static final long serialVersionUID = 1L;
  private String folder = null;
  private String serviceName = null;
  private String serviceType = null;
  private String serviceCapabilities = null;
  private Map<String, String> frameworkProperties = new HashMap();
  private String provider = null;
  private String serverObjectClsid = null;
  
  private Map<String, String> serviceProperties = new HashMap();
  /**
   * Zero until setMaxUsageTime or a parsed config sets it.
   */
  private long maxUsageTime = 0L;
  private long maxStartupTime = 0L;
  private Map<String, String> systemProperties = new HashMap();
  
  /**
   * Capability strings by extension name, kept apart from extensionProperties, whose key set alone
   * decides containsExtension and getAllExtensionNames.
   */
  private Map<String, String> extensionCapabilities = new HashMap();
  private Map<String, Map<String, String>> extensionProperties = new HashMap();
  /**
   * Only ever merged into by setExtAliasTable, never replaced, so earlier entries persist unless a
   * later key overwrites them.
   */
  private Map<String, String> extAliasTable = new HashMap();
  /**
   * Stays -1 until setKeepAliveInterval is called; parsing never touches it.
   */
  private long keepAliveInterval = -1L;
  
  public long getKeepAliveInterval()
  {
    return this.keepAliveInterval;
  }
  
  public void setKeepAliveInterval(long keepAliveInterval) {
    this.keepAliveInterval = keepAliveInterval;
  }
  
  public ServiceConfigProperties(String folder, String serviceName, String serviceType, String soClsid, String cfgFilePath)
    throws Exception
  {
    // Delegating first runs the null checks on name, type and clsid before the file is opened.
    this(folder, serviceName, serviceType, soClsid);
    loadFromFile(cfgFilePath);
  }
  
  public ServiceConfigProperties(String folder, String serviceName, String serviceType, String soClsid, InputStream cfgFileStream)
    throws Exception
  {
    this(folder, serviceName, serviceType, soClsid);
    loadFromStream(cfgFileStream);
  }
  
  public ServiceConfigProperties(String folder, String serviceName, String serviceType, String soClsid) {
    boolean flowFlag = EsriProductCode.flowFlag;
    Args.checkForNull(ServiceConfigProperties.lookupStrings[14], serviceName);
    Args.checkForNull(ServiceConfigProperties.lookupStrings[13], serviceType);
    Args.checkForNull(ServiceConfigProperties.lookupStrings[15], soClsid);
    // A null or blank folder is stored as null, so callers need test only for null.
    if ((folder == null) || (folder.equals("")) || 
      (folder.equals("")))
    {
      folder = null;
    }
    this.folder = folder;
    this.serviceName = serviceName;
    this.serviceType = serviceType;
    this.serverObjectClsid = soClsid;
    if (flowFlag) {
      AGSException.toggled = !AGSException.toggled;
    }
  }
  
  public String getFolder() {
    return this.folder;
  }
  

  public String getServiceName()
  {
    return this.serviceName;
  }
  

  public String getServiceType()
  {
    return this.serviceType;
  }
  
  public long getMaxStartupTime() {
    return this.maxStartupTime;
  }
  
  public void setMaxStartupTime(long maxStartupTime) {
    this.maxStartupTime = maxStartupTime;
  }
  
  public String getServerObjectClsid() {
    return this.serverObjectClsid;
  }
  
  public long getMaxUsageTime() {
    return this.maxUsageTime;
  }
  
  public void setMaxUsageTime(long maxUsageTime) { this.maxUsageTime = maxUsageTime; }
  
  public void setServiceProperties(Map<String, String> soProps)
  {
    Args.checkForNull(ServiceConfigProperties.lookupStrings[0], soProps);
    this.serviceProperties = soProps;
  }
  
  /**
   * A null field yields a fresh map that is not stored, so edits to it are lost; otherwise the
   * live stored map is returned.
   */
  public Map<String, String> getServiceProperties() {
    if (this.serviceProperties == null) {
      return new HashMap();
    }
    return this.serviceProperties;
  }
  
  public void setSystemProperties(Map<String, String> sysProps)
  {
    Args.checkForNull(ServiceConfigProperties.lookupStrings[1], sysProps);
    this.systemProperties = sysProps;
  }
  
  public Map<String, String> getSystemProperties() {
    if (this.systemProperties == null) {
      return new HashMap();
    }
    return this.systemProperties;
  }
  
  public void setServiceCapabilities(String capabilities)
  {
    this.serviceCapabilities = capabilities;
  }
  
  public String getServiceCapabilities() {
    return this.serviceCapabilities;
  }
  
  /**
   * Names come from extensionProperties only and follow HashMap order, not document order; the
   * array is a separate copy.
   */
  public String[] getAllExtensionNames() {
    return this.extensionProperties.keySet().toArray(new String[0]);
  }
  
  /**
   * Stores the map by reference and replaces any earlier map under the same name.
   */
  public void setExtensionProperties(String extensionName, Map<String, String> properties) {
    Args.checkForNull(ServiceConfigProperties.lookupStrings[16], extensionName);
    Args.checkForNull(ServiceConfigProperties.lookupStrings[17], properties);
    this.extensionProperties.put(extensionName, properties);
  }
  
  /**
   * An unknown name gets a new empty map that is not stored.
   */
  public Map<String, String> getExtensionProperties(String extensionName)
  {
    if (this.extensionProperties.containsKey(extensionName)) {
      return this.extensionProperties.get(extensionName);
    }
    return new HashMap();
  }
  
  /**
   * Returns null when no capabilities were set for the name.
   */
  public String getExtensionCapabilties(String extensionName)
  {
    return this.extensionCapabilities.get(extensionName);
  }
  
  public void setExtensionCapabilities(String extensionName, String capabilties)
  {
    this.extensionCapabilities.put(extensionName, capabilties);
  }
  
  public boolean containsExtension(String extensionName) {
    return this.extensionProperties.containsKey(extensionName);
  }
  
  public void setExtAliasTable(Map<String, String> extAliasTable) {
    // putAll merges, so same keys take the new values; a null argument throws
    // NullPointerException.
    this.extAliasTable.putAll(extAliasTable);
  }
  
  public Map<String, String> getExtAliasTable() {
    return this.extAliasTable;
  }
  
  private void loadFromFile(String path) throws Exception
  {
    FileInputStream inStream = new FileInputStream(path);
    // The stream is closed on both the success and the failure path, and the parse failure is
    // rethrown.
    try {
      loadFromStream(inStream);
    } catch (Throwable t) {
      if (inStream != null) inStream.close();
      throw t;
    }
    if (inStream != null) { inStream.close();
    }
  }
  
  private void loadFromStream(InputStream stream) throws Exception {
    boolean flowFlag = EsriProductCode.flowFlag;
    Document doc = XMLUtil.openXMLDocument(stream);
    // A NUMBER query returns a Double; longValue truncates it, so 600.9 becomes 600, and NaN
    // becomes 0.
    Object maxUsageTimeObj = 
        XMLUtil.runXPathQuery(ServiceConfigProperties.lookupStrings[10], doc, XPathConstants.NUMBER);
    if ((maxUsageTimeObj != null) && ((maxUsageTimeObj instanceof Double))) {
      setMaxUsageTime(((Double)maxUsageTimeObj).longValue());
    }
    Object serviceCapObj = 
      XMLUtil.runXPathQuery(ServiceConfigProperties.lookupStrings[6], doc, XPathConstants.STRING);
    // Any String result replaces capabilities set earlier.
    if ((serviceCapObj != null) && ((serviceCapObj instanceof String))) {
      setServiceCapabilities((String)serviceCapObj);
    }
    // Two element steps, lookupStrings[3] then [2], relative to the current context, locate the
    // service properties.
    XPathQueryBuilder xPathQueryBuilder = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.CURRENT_CONTEXT);
    xPathQueryBuilder.addElement(ServiceConfigProperties.lookupStrings[3]);
    xPathQueryBuilder.addElement(ServiceConfigProperties.lookupStrings[2]);
    Object servicePropsObj = XMLUtil.runXPathQuery(xPathQueryBuilder.toXPath(), doc, XPathConstants.NODE);

    // The NODE result is used only if it is also a NodeList; otherwise service properties keep
    // their previous value.
    if ((servicePropsObj != null) && ((servicePropsObj instanceof NodeList))) {
      NodeList nodeList = (NodeList)servicePropsObj;
      setServiceProperties(XMLUtil.extractProperties(nodeList));
    }
    

    // ANY_DEPTH matches extension elements anywhere in the document, restricted by the filter
    // built from lookupStrings[7], [11] and [12].
    xPathQueryBuilder = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
    xPathQueryBuilder.addElement(ServiceConfigProperties.lookupStrings[4]);
    xPathQueryBuilder.openFilter();
    xPathQueryBuilder.addFilter(ServiceConfigProperties.lookupStrings[7], ServiceConfigProperties.lookupStrings[11], ServiceConfigProperties.lookupStrings[12]);
    

    xPathQueryBuilder.closeFilter();
    Object extensionsObj = XMLUtil.runXPathQuery(xPathQueryBuilder.toXPath(), doc, XPathConstants.NODESET);
    

    if ((extensionsObj != null) && ((extensionsObj instanceof NodeList))) {
      NodeList nodeList = (NodeList)extensionsObj;
      for (int i = 0; i < nodeList.getLength(); i++) {
        Node node = nodeList.item(i);
        if ((node.getNodeType() == Node.ELEMENT_NODE) || (flowFlag)) {
          // The name child becomes the key in both extension maps, so a repeated name leaves the
          // later extension's values.
          String name = XMLUtil.getTextContentOfChildElement(node, ServiceConfigProperties.lookupStrings[5], false);
          setExtensionCapabilities(name, XMLUtil.getTextContentOfChildElement(node, ServiceConfigProperties.lookupStrings[8], true));
          
          // Reassigning extensionsObj does not disturb the loop, which iterates the nodeList
          // captured earlier.
          extensionsObj = XMLUtil.runXPathQuery(ServiceConfigProperties.lookupStrings[9], node, XPathConstants.NODESET);
          if ((extensionsObj != null) && ((extensionsObj instanceof NodeList))) {
            NodeList propertyNodes = (NodeList)extensionsObj;
            setExtensionProperties(name, XMLUtil.extractProperties(propertyNodes));
          }
        }
        if (flowFlag) {
          break;
        }
      }
    }
  }
  
  /**
   * Returns the live map; changes made by the caller alter this object.
   */
  public Map<String, String> getFrameworkProperties() {
    return this.frameworkProperties;
  }
  
  public void setFrameworkProperties(Map<String, String> frameworkProperties) {
    Args.checkForNull(ServiceConfigProperties.lookupStrings[18], frameworkProperties);
    this.frameworkProperties = frameworkProperties;
  }
  
  public String getProvider() {
    return this.provider;
  }
  
  public void setProvider(String provider) {
    this.provider = provider;
  }
  
  // Reverses the XOR masking applied to the string constants
  private static String decode(String masked)
  {
    // Same XOR scheme as the other classes' decode routines but with its own five keys, cycled by
    // index mod 5.
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0: mask = 102; break;
        case 1: mask = 73; break;
        case 2: mask = 67; break;
        case 3: mask = 116; break;
        default: mask = 59; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  /**
   * Built once at class load; indexes 0, 1 and 13 to 18 label Args.checkForNull calls, and 2 to 12
   * supply XPath pieces for loadFromStream.
   */
  private static final String[] lookupStrings = {
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode("")
  };
}
