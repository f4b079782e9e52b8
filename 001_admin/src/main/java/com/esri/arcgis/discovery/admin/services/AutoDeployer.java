/*
 * Reads an auto-deploy directory and installs what it holds into the site: folders from a folder
 * XML file, services from one XML file per folder, each service's item info and thumbnail, and
 * metric JSON files. deploy drives the flow. It first records any existing geometry service, then
 * loads folders through loadFolders, and for each folder loads services through loadServices,
 * which rewrites placeholder paths with resolvePaths before parsing. Each service is merged with
 * any existing one, placed on a cluster by resolveClusterName, created or started, and given item
 * info built by buildItemInfo. Descriptions and item-info text come from a properties bundle that
 * ResourceControl reads from the deploy directory; it is kept in a static field that each
 * constructor replaces. The string tables are filled by static initializers when the class loads,
 * so they are ready before any instance exists.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.XMLSerializer;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.XPathQueryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Bound to one deploy directory, which is set by the constructor and read by every loader, path
 * builder and the bundle control below.
 */
public class AutoDeployer {

  public static final String FOLDERS_FILE = "";
  public static final String SERVICES_FILE_PREFIX = "";
  public static final String SERVICES_FILE_SUFFIX = "";
  public static final String METRICS_DIR = "";
  public static final String AGSSERVER = "";
  public static final String OUTPUT_DIR = "";
  public static final String VIRTUAL_OUTPUT_DIR = "";
  public static final String JOBS_DIR = "";
  public static final String VIRTUAL_JOBS_DIR = "";
  public static final String INDEX_DIR = "";
  public static final String CACHE_DIR = "";
  public static final String VIRTUAL_CACHE_DIR = "";

  public static final String SUBS_PROP_PREFIX = "";
  public static final String SUBS_PROP_SUFFIX = "";

  /**
   * Positional lookup table for file names, XML element names, bundle keys, JSON keys and error
   * messages used throughout the class; it is filled by the static initializer at the end of the
   * class.
   */
  private static final String[] strings;

  private String deployDir = null;
  private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  /**
   * Static and replaced by every constructor, so all instances share the bundle of the most
   * recently built one. When it is null, bundle descriptions are skipped and item info falls back
   * to the service's own values.
   */
  private static ResourceBundle bundle;

  public AutoDeployer(String autoDeployDir) {
    Args.checkForNull(autoDeployDir);
    deployDir = autoDeployDir;
    // deployDir must be assigned before this call, because ResourceControl.newBundle resolves the
    // properties file relative to it.
    bundle = getResourceBundle(autoDeployDir + File.separator + strings[11]);
  }

  /**
   * Deploys folders, services, metrics, etc. from the auto-deploy directory
   *
   * @return The list of services deployed
   */
  public List<FQServiceName> deploy(String defaultClusterName) throws AdminException {
    List<FQServiceName> deployedServices = new ArrayList<FQServiceName>();
    InputStream is = null;

    try {
      String geometryServiceFolder = null;
      String geometryServiceName = null;
      Service existingGeoService = null;

        // The option is set only when a current admin operation context exists; with no context,
        // deployment goes ahead without it.
        AdminOperationContext ctx = AdminOperationContextManager.getContext();
        if (ctx != null) {
            ctx.setOption(strings[27], strings[19]);
        }

        //ensure existing geo service isn't overwritten
        ConfigStore store = SiteManager.getInstance().getConfigStore();
        // Scans every folder in the config store. If several geometry services exist, the last one
        // found wins, because each match overwrites all three variables.
        for (Folder f : store.getAllFolders()) {
            for (Service s : store.getAllServices(f.getName())) {
                if (s.getType().equals(GISServiceTypes.GeometryServer.toString())) {
                    geometryServiceFolder = f.getName();
                    geometryServiceName = s.getName();
                    existingGeoService = s;
                }
            }
        }


      // Deploy folders and services
      ServiceManager sm = SiteManager.getInstance().getServiceManager();
      // The manager's folder for the empty name is appended after the folders from the file, so
      // its services are processed last.
      List<Folder> fList = new ArrayList<Folder>(Arrays.asList(loadFolders()));
      fList.add(sm.getFolder(""));

      for (Folder folder : fList) {
        String folderName = folder.getName();
        // Only missing folders are created; a folder that already exists keeps its current
        // settings, including its description.
        if (sm.getFolder(folderName) == null)
          sm.createFolder(folder);

        // Insertion-ordered map keyed by service name, so services are handled in the order they
        // appear in the folder's file.
        Map<String, Service> servicesMap = loadServices(folder.getName());
        for (Service service : servicesMap.values()) {

          Service exService = null;
          String name = service.getName();
          String type = service.getType();
          String fName = folder.getName();

          // When the site already has a geometry service, the incoming one is redirected to that
          // service's folder and name, so it updates the existing service instead of adding a
          // second one. If none exists, exService stays null and the service is created as new.
          if (type.equals(GISServiceTypes.GeometryServer.toString())) {
              if(existingGeoService != null){
                  //if geometry service already exists, overwrite with it, do not delete existing service
                  exService = existingGeoService;
                  fName = geometryServiceFolder;
                  name = geometryServiceName;
              }
          }
          else{
              exService = sm.getService(fName, name, type);
          }


          // For an existing service, its stored item info (description, summary, tags, access
          // information, thumbnail) is copied onto exService before the merge. The incoming
          // service also takes the existing service's cluster name.
          if (exService != null) {
            // Preserve previously defined item info values
            Map<String, ?> oldInfo = ServiceItemInfo.toMap(SiteManager.getInstance().getServiceManager().getServiceItemInfo(fName, name, service.getType()));
            exService.setItemInfoDescription((String) oldInfo.get(strings[25]));
            exService.setItemInfoSummary((String) oldInfo.get(strings[17]));
            exService.setItemInfoTags(Arrays.asList(((String) oldInfo.get(strings[21])).split("")));
            exService.setItemInfoAccessInformation((String) oldInfo.get(strings[18]));
            exService.setItemInfoThumbnailFile((String) oldInfo.get(strings[23]));
            service.mergeServiceProperties(exService);
            service.setClusterName(exService.getClusterName());


            // Services of this type are edited in place on a resolved cluster. Every other type of
            // existing service is deleted here so that createService below can recreate it.
            if(service.getType().equalsIgnoreCase(strings[20])){
                //check if cluster already exists, if not use default cluster (site or head node)
                String newClusterName = resolveClusterName(service.getClusterName(), defaultClusterName);
                service.setClusterName(newClusterName);
                sm.editService(fName, service);

            }else {

                //remove the existing service before it is created again
                List<FQServiceName> serviceNames = new ArrayList<FQServiceName>();
                FQServiceName fqServiceName = new FQServiceName(fName, name, type);
                serviceNames.add(fqServiceName);
                sm.deleteServicesEx(serviceNames, false);
            }
          }

          //use the service's cluster if it exists, otherwise fall back to a default one
          String newClusterName = resolveClusterName(service.getClusterName(),defaultClusterName);
          service.setClusterName(newClusterName);


          // Copies pool sizes and wait, idle and usage times to each listed managed service found
          // in the same folder's map; names not in the map are skipped. A managed service gains
          // these values only if it comes later in the map's insertion order, since earlier
          // entries have already been created by this loop.
          if(service.isManagedServiceAvailable()){
              //copy the instance and time settings to the managed services

              JSONArray services = service.getManagedServices();
              for(int i=0;i<services.length();i++){
                  String manName = services.getString(i);
                  if(servicesMap.containsKey(manName)){
                      Service ms = servicesMap.get(manName);
                      ms.setMaxInstancesPerNode(service.getMaxInstancesPerNode());
                      ms.setMinInstancesPerNode(service.getMinInstancesPerNode());
                      ms.setMaxWaitTime(service.getMaxWaitTime());
                      ms.setMaxIdleTime(service.getMaxIdleTime());
                      ms.setMaxUsageTime(service.getMaxUsageTime());
                  }

              }
          }

          //Determine if this service should be started
          boolean startService = service.getConfiguredState() == State.STARTED;
          // For this type, an existing service is not recreated; it is only started when its
          // configured state is STARTED.
          if (service.getType().equalsIgnoreCase(strings[22])) {
            if (exService == null)
              sm.createService(fName, service, startService);
            else if(startService){
              //Start the new service
              List<FQServiceName> toStartList = new ArrayList<FQServiceName>();
              toStartList.add(new FQServiceName(fName, name, type));
              sm.startServices(toStartList);
            }
          } else {
            sm.createService(fName, service, startService);
          }

          // Records the folder and name actually used, which for a redirected geometry service are
          // those of the existing service.
          deployedServices.add(new FQServiceName(fName, name, type));


          //update item info
          String json = buildItemInfo(fName, service, exService);
          if (json != null) {
            ServiceItemInfo itemInfo = new ServiceItemInfo(json);

            String tb = service.getItemInfoThumbnailFile();
            if (tb != null) {
              itemInfo.setThumbnailFilename(tb);
              // The thumbnail is looked up under a fixed subdirectory of deployDir, in a directory
              // named from the service name and type. Only the last path part of the configured
              // thumbnail file is used.
              String thumb = deployDir + File.separator + strings[24] + File.separator + service.getName() + "" + service.getType() + File.separator + new File(tb).getName();
              File thumbFile = new File(thumb);
              // If the file is missing, only the configured file name is stored and no image data
              // is attached.
              if (thumbFile.exists()) {
                is = new FileInputStream(thumbFile);
                itemInfo.setThumbnailData(is);
                itemInfo.setThumbnailFilename(thumbFile.getName());
              }
            }
            sm.updateServiceItemInfo(fName, service.getName(), service.getType(), itemInfo);
            if (is != null)
              is.close();
          }


        }
      }

      String metricsDirPath = deployDir + File.separator + strings[26];
      File metricsDir = new File(metricsDirPath);

      if (metricsDir.exists() && metricsDir.isDirectory()) {
        Metric[] allMetrics = getAllMetrics(metricsDirPath);
        for (Metric metric : allMetrics) {
          store.putMetric(metric);
        }
      }

    } catch (Exception e) {
      logger.debug(e);
      throw new AdminException(e);
    } finally {
      // Closes the last thumbnail stream opened, ignoring any failure while closing.
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }

    return deployedServices;
  }

  /**
   * Lists the files accepted by MetricFileFilter and parses each one. Files that are empty or fail
   * to parse are skipped silently, so one bad file does not stop the rest. For example, three
   * files with one malformed give two metrics.
   */
  public Metric[] getAllMetrics(String _metricsStoreDirPath) throws AdminException{
    try{

      List<Metric> metrics = new ArrayList<Metric>();

      File metricsDir = new File(_metricsStoreDirPath);
      String[] metricsFileList =  metricsDir.list(new MetricFileFilter());
      // File.list returns null when the path is not a readable directory; the result is then an
      // empty array.
      if (metricsFileList == null) {
        return metrics.toArray(new Metric[0]);
      }

      for (String metricsFileName : metricsFileList) {
        String metricsFilePath = _metricsStoreDirPath + File.separator + metricsFileName;
        String json = FileUtil.readFileAsString(metricsFilePath);
        if (json!= null && !json.isEmpty()){
          try{
            metrics.add(Metric.fromJSONString(json));
          } catch (Exception ex ){
            // Ignore & continue
          }
        }
      }

      return  metrics.toArray(new Metric[0]);
    } catch (Exception ex){
      throw new AdminException(ex);
    }
  }


  /**
   * Tries, in order: the service's own cluster, the default cluster, and the first cluster from
   * getAllClusters. If none exists, it returns the default name anyway. Example: service cluster A
   * missing, default B missing, clusters [C, D] gives C.
   */
  private String resolveClusterName(String srvClusterName, String defaultClusterName) throws Exception {
    String clusterName;
    ClusterManager cm = SiteManager.getInstance().getClusterManager();

    //if cluster already exists, use it, otherwise check if default cluster exists, if not one of the exist ones
    if(cm.getCluster(srvClusterName) != null) {
      clusterName = srvClusterName;
    }
    else if(cm.getCluster(defaultClusterName) != null){
       //check if default cluster name exists
      clusterName = defaultClusterName;
    } else {
       //fall back to the first existing cluster
      Cluster[] cList = cm.getAllClusters();
      if(cList != null && cList.length > 0){
         return cList[0].getClusterInfo().getClusterName();
      }

      clusterName = defaultClusterName;
    }

    return clusterName;
  }
  /**
   * Loads a set of {@code Folder}s from the saved service folders file
   * @return An array of folders loaded from the saved set
   * @throws Exception
   */
  private Folder[] loadFolders() throws Exception {
    // Returns an empty array when the folder file is missing, cannot be parsed, or the query does
    // not yield a node list. Otherwise it returns one Folder for each matching element.
    Folder[] fArr = new Folder[0];
    String folderFilePath = deployDir + File.separator + strings[5];

    if (!new File(folderFilePath).exists())
      return fArr;

    Document doc = XMLUtil.openXMLDocument(folderFilePath);
    if (doc == null)
      return fArr;

    // Matches the nested element pair at any depth in the document.
    XPathQueryBuilder qBuilder = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
    qBuilder.addElement(strings[8]);
    qBuilder.addElement(strings[9]);
    Object rawResult = XMLUtil.runXPathQuery(qBuilder.toXPath(), doc, XPathConstants.NODESET);
    if (rawResult == null || !(rawResult instanceof NodeList))
      return fArr;

    NodeList nodes = (NodeList) rawResult;
    fArr = new Folder[nodes.getLength()];
    for (int i = 0; i < nodes.getLength(); i++) {
      Element element = (Element) nodes.item(i);
      Folder folder = XMLSerializer.xmlToFolder(element);
      fArr[i] = folder;
      if (bundle != null) {
        String key = strings[6] + folder.getName() + strings[7];
        // containsKey is checked first because ResourceBundle.getString throws
        // MissingResourceException for an absent key instead of returning null.
        String desc = bundle.containsKey(key) ? bundle.getString(key) : null;
        if (desc != null) {
          folder.setDescription(desc);
        }
      }
    }

    return fArr;
  }

  /**
   * Loads the services from a folder
   *
   * @param folderName The folder to load the saved services for
   * @return A Map of services by name
   * @throws Exception If loading fails for any reason
   */
  private Map<String, Service> loadServices(String folderName) throws Exception {
    // Placeholders are replaced in the raw text before XML parsing, so they are rewritten wherever
    // they appear in elements or attributes.
    String fPath = getServiceFilePath(folderName);

    File serviceFile = new File(fPath);
    if (!serviceFile.exists())
      return new LinkedHashMap<String, Service>();

    String fileContents = FileUtil.readFileAsString(fPath);

    //Replace known properties in saved Configuration file with new data
    fileContents = resolvePaths(fileContents);

    Document doc = XMLUtil.openXMLDocument(StreamUtil.convertToStream(fileContents));
    if (doc == null)
      return new LinkedHashMap<String, Service>();

    XPathQueryBuilder qBuilder = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
    qBuilder.addElement(strings[4]);
    qBuilder.addElement(strings[3]);
    Object rawResult = XMLUtil.runXPathQuery(qBuilder.toXPath(), doc, XPathConstants.NODESET);
    if (rawResult == null || !(rawResult instanceof NodeList))
      return new LinkedHashMap<String, Service>();

    NodeList nodes = (NodeList) rawResult;
    Map<String, Service> result = new LinkedHashMap<String, Service>();
    for (int i = 0; i < nodes.getLength(); i++) {
      Service service = XMLSerializer.xmlToService((Element) nodes.item(i));
      // The file's description is overridden only by a non-empty bundle value.
      if (bundle != null) {
        String desc = getServiceDescription(folderName, service.getName());
        if (desc != null && desc.length() > 0)
          service.setDescription(desc);
      }
      // Keyed by name only. Two services with the same name but different types in one file leave
      // only the later one in the map.
      result.put(service.getName(), service);
    }

    return result;
  }

  /**
   * Gets the description defined in the ResourceBundle for the specified service.
   *
   * @param folderName  The folder of the service
   * @param serviceName The name of the service
   * @return The service description or {@code null} if one could not be found
   */
  private String getServiceDescription(String folderName, String serviceName) {
    // A missing key makes getString throw; the exception is logged at debug level and null is
    // returned, so the file's description stays.
    try {
      String descKey = strings[14] + (folderName == null || folderName.equals("") ? "" : folderName + "") + serviceName + "";
      return bundle.getString(descKey + strings[15]);
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
    }

    return null;
  }

  /**
   * Each placeholder is replaced by the path or virtual path of the site's first server directory
   * of the matching type. The directory lookups run even when a placeholder is absent, so a site
   * lacking any output, jobs, index or cache directory makes every services file fail to load.
   */
  private String resolvePaths(String fileContents) throws Exception {
    String newFileContents = fileContents;

    String coreDir = strings[34];
    String newCoreDir = PathFinder.getArcGISHomeDir();
    if (newFileContents.contains(coreDir))
      newFileContents = newFileContents.replace(coreDir, newCoreDir);

    ServerDirectory outDir = getOutputDirectory();
    String origOutDir = strings[30];
    if (newFileContents.contains(origOutDir))
      newFileContents = newFileContents.replace(origOutDir, outDir.getDirectoryPath());

    String origVirOutDir = strings[31];
    if (newFileContents.contains(origVirOutDir))
      newFileContents = newFileContents.replace(origVirOutDir, outDir.getVirtualPath());

    ServerDirectory jobsDir = getJobsDirectory();
    String origJobsDir = strings[35];
    if (newFileContents.contains(origJobsDir))
      newFileContents = newFileContents.replace(origJobsDir, jobsDir.getDirectoryPath());

    String origVirJobsDir = strings[32];
    if (newFileContents.contains(origVirJobsDir))
      newFileContents = newFileContents.replace(origVirJobsDir, jobsDir.getVirtualPath());

    ServerDirectory indexDir = getIndexDirectory();
    String origIndexDir = strings[29];
    if (newFileContents.contains(origIndexDir))
      newFileContents = newFileContents.replace(origIndexDir, indexDir.getDirectoryPath());

    ServerDirectory cacheDir = getCacheDirectory();
    String origCacheDir = strings[28];
    if (newFileContents.contains(origCacheDir))
      newFileContents = newFileContents.replace(origCacheDir, cacheDir.getDirectoryPath());

    String origVirCacheDir = strings[33];
    if (newFileContents.contains(origVirCacheDir))
      newFileContents = newFileContents.replace(origVirCacheDir, cacheDir.getVirtualPath());

    return newFileContents;
  }

  /**
   * Returns the first registered cache directory and throws with a table message when there is
   * none. The three methods below do the same for index, output and jobs directories.
   */
  private ServerDirectory getCacheDirectory() throws Exception {
    ServerDirectory[] serverDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.CACHE);
    if (serverDirs.length == 0)
      throw new Exception(strings[16]);

    return serverDirs[0];
  }

  private ServerDirectory getIndexDirectory() throws Exception {
    ServerDirectory[] serverDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.INDEX);
    if (serverDirs.length == 0)
      throw new Exception(strings[10]);

    return serverDirs[0];
  }

  private ServerDirectory getOutputDirectory() throws Exception {
    ServerDirectory[] serverDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.OUTPUT);
    if (serverDirs.length == 0)
      throw new Exception(strings[2]);

    return serverDirs[0];
  }

  private ServerDirectory getJobsDirectory() throws Exception {
    ServerDirectory[] serverDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.JOBS);
    if (serverDirs.length == 0)
      throw new Exception(strings[0]);

    return serverDirs[0];
  }
  /**
   * Gets the saved location of a particular folder's service configuration file
   *
   * @param folderName The folder to get the services file for
   * @return The full file path
   * @throws Exception
   */
  private String getServiceFilePath(String folderName) throws Exception {
    // A null or empty folder name adds no folder part, so the file name is just the table prefix
    // and suffix under deployDir.
    if (isNullOrEmpty(folderName)) {
      folderName = "";
    } else {
      folderName = "" + folderName + "";
    }

    return deployDir + File.separator + strings[12] + folderName + strings[13];
  }

  private boolean isNullOrEmpty(String folderName) {
    if (folderName == null || folderName.length() == 0 || folderName.equalsIgnoreCase(""))
      return true;
    else
      return false;
  }

  /**
   * Returns null when the bundle is absent or when any required key is missing, because getString
   * throws and the catch swallows it. The description, summary and tags keys must all exist, or
   * the whole bundle result is dropped and buildItemInfo falls back to the service fields.
   */
  public String getItemInfoFromResourceBundle(String folderName, Service service) {
    try {
      if (bundle != null) {
        String descKey = strings[47] + (folderName == null || folderName.equals("") ? "" : folderName + "") + service.getName() + "" + strings[51];
        JSONObject result = new JSONObject();

        String desc = bundle.getString(descKey + strings[49]);
        // getString never returns null, so only an empty value falls back to the service
        // description. The same holds for the summary below.
        if (desc == null || desc.length() == 0) {
          desc = service.getDescription();
        }
        result.putOpt(strings[45], desc);

        String summary = bundle.getString(descKey + strings[44]);
        if (summary == null || summary.length() == 0)
          summary = service.getDescription();
        result.putOpt(strings[48], summary);

        String tags = bundle.getString(descKey + strings[41]);
        // Non-empty bundle tags are split into an array. Otherwise the service's own tags are
        // used, prefixed by a tag built from the service name, and only when at least one service
        // tag exists.
        if (tags != null && tags.length() > 0) {
          String[] tgs = tags.split("");
          if (tgs != null && tgs.length > 0) {
            JSONArray arr = new JSONArray();
            for (String tg : tgs)
              arr.put(tg);
            result.put(strings[46], arr);
          }
        } else {
          List<String> serviceTags = service.getItemInfoTags();
          if (serviceTags != null && serviceTags.size() > 0) {
            JSONArray arr = new JSONArray();
            arr.put(service.getName() + strings[43]); //Always add default tag of the service name
            for (String tg : serviceTags)
              arr.put(tg);
            result.put(strings[50], arr);
          }
        }

        String thumbFile = service.getItemInfoThumbnailFile();
        result.putOpt(strings[42], thumbFile);

        return result.toString();
      }
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
    }

    return null;
  }

  /**
   * Builds a JSON string representing the set of properties used to update {@code ServiceItemsInfo}.
   *
   * @return JSON representing item info for a service
   */

  private String buildItemInfo(String folderName, Service service, Service exService) {
    // Only new services try the bundle first; existing services keep the item info merged from
    // their previous state.
    if (exService == null) {
      String str = getItemInfoFromResourceBundle(folderName, service);
      if (str != null)
        return str;
    }

    JSONObject result = new JSONObject();

    String desc = service.getItemInfoDescription();
    if (desc == null || desc.length() == 0)
      desc = service.getDescription();
    result.putOpt(strings[39], desc);

    String summary = service.getItemInfoSummary();
    if (summary == null || summary.length() == 0)
      summary = service.getDescription();
    result.putOpt(strings[37], summary);

    List<String> tags = service.getItemInfoTags();
    JSONArray tagArray = new JSONArray();

    // With no tags, a single default tag is made from the service name plus a table suffix. For
    // example, service Roads with no tags gives a one-element array starting with Roads.
    if (tags == null || tags.size() <= 0) {
      tagArray.put(service.getName() + strings[36]);
      result.put(strings[40], tagArray); //add default tag of the service name
    } else {
      for (String tg : tags)
        tagArray.put(tg);
      result.put(strings[40], tagArray);
    }

    String thumbFile = service.getItemInfoThumbnailFile();
    result.putOpt(strings[38], thumbFile);
    return result.toString();
  }

  /**
   * Returns null when the bundle cannot be found or read, and logs the reason at debug level.
   */
  public ResourceBundle getResourceBundle(String filepath) {
    try {
      return ResourceBundle.getBundle(strings[1], new ResourceControl());
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
    }

    return null;
  }

  /**
   * An inner class, so newBundle can read the enclosing instance's deployDir and logger.
   */
  public class ResourceControl extends ResourceBundle.Control {
    private static final String[] CONTROL_STRINGS;

    static {
      // Fills its own table with the enclosing decode helper and a separate key. As the uses below
      // show, index 0 names a charset, index 1 the accepted format and index 2 the file extension.
      String[] encoded = {"", "", ""};
      int[] key = {55, 66, 111, 106, 71};
      CONTROL_STRINGS = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
        CONTROL_STRINGS[i] = decode(encoded[i], key);
      }
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IllegalAccessException, InstantiationException, IOException {
      // Only the properties format is read, from a file in the deploy directory
      if (!format.equals(CONTROL_STRINGS[1])) {
        return null;
      }
      // toBundleName adds the locale suffix. Any package prefix up to the last dot is then
      // dropped, so for example a.b.msgs_en becomes msgs_en and is looked up directly in
      // deployDir.
      String bundleName = toBundleName(baseName, locale);
      ResourceBundle bundle = null;
      int index = bundleName.lastIndexOf('.');
      if (index != -1) {
        bundleName = bundleName.substring(index + 1);
      }
      String resourceName = toResourceName(bundleName, CONTROL_STRINGS[2]);
      InputStreamReader reader = null;
      FileInputStream stream = null;
      try {
        File file = new File(deployDir, resourceName);
        // Only regular files are read. Returning null tells ResourceBundle.getBundle to try the
        // next candidate locale.
        if (file.isFile()) {
          stream = new FileInputStream(file);
          reader = new InputStreamReader(stream, Charset.forName(CONTROL_STRINGS[0]));
          // The Reader constructor decodes the file in the chosen charset instead of the
          // ISO-8859-1 default used by the stream constructor.
          bundle = new PropertyResourceBundle(reader);
        }

      } finally {
        try {
          reader.close();
          stream.close();
        } catch (Exception e) {
          logger.debug(e.getLocalizedMessage());
        }
      }
      return bundle;
    }

  }

  /**
   * Accepts metric files by suffix; the name is lowercased before the test, so a file name's case
   * does not affect the match.
   */
  private class MetricFileFilter implements FilenameFilter {
    private static final String suffix;

    static {
      suffix = decode("", new int[] {7, 44, 101, 84, 79});
    }

    @Override
    public boolean accept(File dir, String name) {
      if(name.toLowerCase().endsWith(suffix) ) return true;
      else return false;
    }
  }


  static {
    // Runs when the class loads, before any constructor, so the table is ready when the
    // constructor and the static bundle lookup first use it. Every entry is decoded with the same
    // key.
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", ""
    };
    int[] key = {41, 54, 21, 50, 38};
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      strings[i] = decode(encoded[i], key);
    }
  }

  // Reverses the XOR encoding of the string tables, cycling through the key
  private static String decode(String encoded, int[] key) {
    // Character i is combined with key[i % key.length]; with a five-entry key, the character at
    // index 7 uses key[2]. The result is interned, so equal decoded strings share one instance.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ key[i % key.length]);
    }
    return new String(chars).intern();
  }
}
