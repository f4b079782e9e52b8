/*
 * Restores services from an incoming configuration store into the live site, and formats elapsed
 * times and dates for reporting. importCreateServices copies a folder into the live store, clears
 * permissions for each incoming service, gathers its uploaded item files, and runs one
 * ServiceCreateTask per service concurrently, waiting on every result. importDeleteServices works
 * out which live services the incoming store lacks and deletes them in one call. Each task creates
 * its service stopped, uploads the gathered files, updates the item info and then sets the saved
 * configured state back on its Service object.
 */
package com.esri.arcgis.discovery.admin.backuprestore;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class BackupRestoreUtil {
  private final static int defaultCount = 8;
  /**
   * Shared by the static methods and by every ServiceCreateTask for debug and warning output.
   */
  public static final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
          PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  /**
   * Index 2 is a format taking hours, minutes and seconds for getExecutionTime; indexes 0 and 1
   * are regexes that normalizeDate strips.
   */
  private static final String[] patterns = { decode(""), decode(""), decode("") };

  // Strings are stored XOR-encoded with a repeating five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 102;
          break;
        case 1:
          key = 30;
          break;
        case 2:
          key = 2;
          break;
        case 3:
          key = 27;
          break;
        default:
          key = 77;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public static void importCreateServices(SiteManager siteMgr, ConfigStore liveStore,
                                          ConfigStore incomingStore, String folderName) throws Exception {
    // folderName is not part of this check.
    Args.checkForNull(new Object[]{siteMgr, incomingStore, liveStore});

    Folder folder = incomingStore.getFolder(folderName);
    // A folder missing from the incoming store makes the import a no-op.
    if (folder == null) {
      return;
    }
    PermissionManager permMgr = siteMgr.getPermissionManager();
    List<BackupRestoreUtil.ServiceCreateTask> tasks = new ArrayList();
    List<FQServiceName> incomingServices = new ArrayList();

    Service[] services = incomingStore.getAllServices(folder.getName());
    for (Service service : services) {
      if (service != null) {
        String serviceName = service.getName();
        String serviceType = service.getType();
        // The folder is copied only when a non-null service is met, so an incoming folder with no
        // services is never created live.
        if (!liveStore.existsFolder(folderName)) {
          liveStore.putFolder(folder);
        }

        ServiceItemInfo iteminfo = null;
        Map<String, ServiceItemInfo.UploadContent> infos = new HashMap();

        Resource resource = new Resource(folderName, service.getName(), service.getType());
        if ((resource != null) && (permMgr != null)) {
          // Permissions are cleared only when the site has a PermissionManager.
          permMgr.cleanPermission(resource);
        }

        incomingServices.add(new FQServiceName(folderName, service.getName(), service.getType()));

        iteminfo = incomingStore.getServiceItemInfo(folderName, serviceName, serviceType);
        for (String relativePath : incomingStore.getAllUploadedServiceItemInfoDataPaths(folderName, serviceName, serviceType))
        {
          // Each path is split at its last separator, so it must contain one; for a/b/c.txt the
          // folder part is a/b and the file is c.txt, rejoined to fetch the content.
          String folderRelativePath = relativePath.substring(0, relativePath.lastIndexOf(File.separator));
          String fileName = relativePath.substring(relativePath.lastIndexOf(File.separator) + 1, relativePath.length());
          ServiceItemInfo.UploadContent uploadContent = incomingStore.getServiceItemInfoUploadedContent(folderName, serviceName, serviceType, folderRelativePath + File.separator + fileName);
          // Paths with no content are left out, so the task uploads only what was found.
          if (uploadContent != null) {
            infos.put(relativePath, uploadContent);
          }
        }
        tasks.add(new BackupRestoreUtil.ServiceCreateTask(siteMgr, folderName, incomingStore.getService(folder.getName(), service.getName(), service.getType()), iteminfo, infos));
      }
    }
    // The processor count is passed as the last argument to CallableUtil.execute.
    int proc = Runtime.getRuntime().availableProcessors();
    List<Future<Void>> futures = CallableUtil.execute(tasks, -1L, null, true, proc);

    // Each future is awaited in turn, and a failure is only logged at debug level, so the method
    // returns normally even if some services were not created.
    futures.forEach(future -> {
          try {
            future.get();
          } catch (Exception e) {
            logger.debug(e);
          }
        }
      );
  }

  /**
   * Deletes live services that the incoming store does not contain.
   */
  public static void importDeleteServices(ServiceManager serviceMgr, ConfigStore liveStore, ConfigStore incomingStore)
          throws AdminException
  {
    Args.checkForNull(new Object[]{serviceMgr, liveStore, incomingStore});

    List<FQServiceName> fqCurrentList = getAllFQServiceNames(liveStore);
    List<FQServiceName> fqIncomingList = getAllFQServiceNames(incomingStore);
    importDeleteServices(serviceMgr, fqCurrentList, fqIncomingList);
  }

  /**
   * currentList is copied so the caller's list is left unchanged, and matching uses FQServiceName
   * equality; with current A, B, C and incoming B, the services A and C are deleted.
   */
  public static void importDeleteServices(ServiceManager serviceMgr, List<FQServiceName> currentList, List<FQServiceName> incomingServices)
          throws AdminException
  {
    Args.checkForNull(new Object[]{serviceMgr, currentList, incomingServices});

    List<FQServiceName> toBeDeletedList = new ArrayList();
    for (FQServiceName fqServiceName : currentList) {
      toBeDeletedList.add(fqServiceName);
    }
    if (toBeDeletedList != null && incomingServices != null) {
      toBeDeletedList.removeAll(incomingServices);
    }
    // deleteServicesEx is called only when at least one service is left to delete.
    if (toBeDeletedList.size() > 0)
      serviceMgr.deleteServicesEx(toBeDeletedList, false);
  }

  /**
   * A null store yields an empty list, and null folders or services are skipped.
   */
  public static List<FQServiceName> getAllFQServiceNames(ConfigStore configStore)
          throws AdminException
  {
    List<FQServiceName> serviceFQNames = new ArrayList();
    if (configStore != null) {
      for (Folder folder : configStore.getAllFolders()) {
        if (folder != null) {
          for (Service service : configStore.getAllServices(folder.getName())) {
            if (service != null) {
              serviceFQNames.add(new FQServiceName(folder.getName(), service.getName(), service.getType()));
            }
          }
        }
      }
    }
    return serviceFQNames;
  }


  /**
   * Carries one service's definition, item info and uploaded files to be created on a worker
   * thread.
   */
  private static class ServiceCreateTask
          implements Callable<Void>
  {
    SiteManager siteManager;
    String folderName;
    Service service;
    ServiceItemInfo itemInfo;
    Map<String, ServiceItemInfo.UploadContent> uploadContents;

    public ServiceCreateTask(SiteManager siteMgr, String folderName, Service service, ServiceItemInfo itemInfo, Map<String, ServiceItemInfo.UploadContent> relativePathAndContent)
            throws Exception
    {
      Args.checkForNull(new Object[] { siteMgr, folderName, service, itemInfo, relativePathAndContent });
      this.siteManager = siteMgr;
      this.folderName = folderName;
      this.service = service;
      this.itemInfo = itemInfo;
      this.uploadContents = relativePathAndContent;
    }

    /**
     * Always returns null; a failure is logged as a warning instead of being thrown, and nothing
     * happens when the site has no ServiceManager.
     */
    public Void call()
            throws Exception
    {
      ServiceManager serviceMgr = siteManager.getServiceManager();
      if (serviceMgr != null)
      {
        String serviceName = service.getName();
        String serviceType = service.getType();
        FQServiceName fqServiceName = new FQServiceName(folderName, service.getName(), service.getType());
        try
        {
          // The configured state is saved and the service is created as STOPPED; the saved value
          // is set back on the Service object only after the uploads and the item info update
          // succeed.
          State state = service.getConfiguredState();

          service.setConfiguredState(State.STOPPED);
          serviceMgr.createService(folderName, service, false);
          for (Map.Entry<String, ServiceItemInfo.UploadContent> ent : uploadContents.entrySet()) {
            String relativePath = ent.getKey();
            ServiceItemInfo.UploadContent content = ent.getValue();
            String relativePathDir = relativePath.substring(0, relativePath.lastIndexOf(File.separator));
            String fileName = relativePath.substring(relativePath.lastIndexOf(File.separator) + 1, relativePath.length());
            serviceMgr.uploadServiceItem(folderName, serviceName, serviceType, relativePathDir, fileName, content.getContentStream());
            // Each content is closed right after its upload.
            content.close();
          }

          serviceMgr.updateServiceItemInfo(folderName, serviceName, serviceType, itemInfo);
          service.setConfiguredState(state);
        } catch (Exception e) {
          logger.debug(e);

          logger.log(Level.WARNING, AgsadminLogCode.IMPORT_FAILED_TO_CREATE_SERVICE.params(new Object[] { fqServiceName }), new String[0]);
        } finally {
          // The finally block closes every content again, so the streams are released even if
          // creation or an upload fails.
          for (ServiceItemInfo.UploadContent content : uploadContents.values())
            content.close();
        }
      }
      return null;
    }
  }

  /**
   * timeTaken is a start time in epoch milliseconds, not a duration; a diff of 3,725,000 ms gives
   * 1 hour, then 125,000 ms left gives 2 minutes, then 5,000 ms left gives 5 seconds.
   */
  public static String getExecutionTime(long timeTaken)
  {
    long currentTime = System.currentTimeMillis();
    long diff = currentTime - timeTaken;
    long hours = TimeUnit.MILLISECONDS.toHours(diff);
    // The whole hours are taken off before the minutes are counted, so mins stays below 60; hours
    // have no upper limit.
    long mins = TimeUnit.MILLISECONDS.toMinutes(diff - TimeUnit.HOURS.toMillis(hours));
    long secs = TimeUnit.MILLISECONDS.toSeconds(diff - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(mins));

    String format = patterns[2];
    return String.format(format, new Object[] { Long.valueOf(hours), Long.valueOf(mins), Long.valueOf(secs) });
  }
  public static String getlocalizedDate(Date date)
  {
    // Uses the LONG date and LONG time styles of the JVM default locale, so the output differs
    // between machines.
    DateFormat localizedFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.getDefault());
    return localizedFormat.format(date);
  }

  /**
   * Takes the localized date text and removes every match of the two regex patterns in turn.
   */
  public static String normalizeDate(Date date)
  {
    String dateString = getlocalizedDate(date);
    return dateString.replaceAll(patterns[0], "").replaceAll(patterns[1], "");
  }
}
