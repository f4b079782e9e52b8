/*
 * Picks the service management provider for a service by its type or provider name, through one
 * lazily created singleton. initialize must run first, since each provider is initialized from the
 * stored config store and dataspace manager when created. The SDS, ADS, geoenrichment and
 * workspace providers are built on first request and cached in static fields under the instance
 * lock. Any other name gets a new StoreService on each call.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.ads.ServiceProviderImpl;
import com.esri.arcgis.discovery.admin.services.ge.GeoEnrichmentServiceManager;
import com.esri.arcgis.discovery.admin.services.sds.SDSServiceProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.insights.WorkspaceServiceProvider;

public class ServiceManagementProviderFactory {

  /**
   * Going by their use below, index 0 is the workspace service type, 1 the provider that has no
   * manager, and 2 to 4 the geoenrichment, SDS and ADS provider names.
   */
  private static final String[] providerNames = new String[] {
      decode(""), decode(""), decode(""), decode(""), decode("")
  };

  /** Reverses the XOR encoding of the stored name strings. */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 59;
          break;
        case 1:
          key = 42;
          break;
        case 2:
          key = 9;
          break;
        case 3:
          key = 28;
          break;
        default:
          key = 11;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Class initialization runs once, so the instance is created on the first getInstance call
   * without locking.
   */
  private static class InstanceHolder {
    private static final ServiceManagementProviderFactory instance =
        new ServiceManagementProviderFactory();
  }

  public static ServiceManagementProviderFactory getInstance() {
    return InstanceHolder.instance;
  }

  private static ServiceManagementProvider sdsProvider = null;
  private static ServiceManagementProvider workspaceProvider = null;
  private static ServiceManagementProvider adsProvider = null;
  private static ServiceManagementProvider geoEnrichmentProvider = null;

  private ConfigStore configStore;
  private SiteManager siteManager;

  private ServiceManagementProviderFactory() {
  }

  /**
   * Must run before any lookup, because lookups dereference siteManager. Providers already cached
   * keep the stores they were first initialized with.
   */
  public void initialize(ConfigStore configStore, SiteManager siteManager) {
    this.configStore = configStore;
    this.siteManager = siteManager;
  }

  /*
   * Workspace services are resolved by their type rather than by their provider.
   */
  public synchronized ServiceManagementProvider getServiceManagementProviderOpt(Service service)
      throws AdminException {
    // The type test runs before the provider check, so a workspace service gets its provider even
    // when its provider name is empty.
    if (service.getType().equals(providerNames[0])) {
      if (workspaceProvider == null) {
        workspaceProvider = new WorkspaceServiceProvider();
        workspaceProvider.initialize(configStore, siteManager.getDataspaceManager());
      }
      return workspaceProvider;
    }
    String provider = service.getProvider();
    // Null, empty, or the no-manager name (matched ignoring case) returns null, so callers must
    // handle a missing provider.
    if (provider == null || provider.isEmpty()
        || provider.equalsIgnoreCase(providerNames[1])) {
      // No management provider for these services
      return null;
    }

    return getServiceManagementProvider(provider);
  }

  public synchronized ServiceManagementProvider getServiceManagementProvider(String provider)
      throws AdminException {

    if (provider.equals(providerNames[3])) {
      if (sdsProvider == null) {
        sdsProvider = SDSServiceProvider.getInstance();
        sdsProvider.initialize(configStore, siteManager.getDataspaceManager());
      }
      return sdsProvider;
    } else if (provider.equals(providerNames[4])) {
      if (adsProvider == null) {
        adsProvider = new ServiceProviderImpl();
        adsProvider.initialize(configStore, siteManager.getDataspaceManager());
      }
      return adsProvider;
    } else if (provider.equals(providerNames[2])) {
      if (geoEnrichmentProvider == null) {
        geoEnrichmentProvider = new GeoEnrichmentServiceManager();
        geoEnrichmentProvider.initialize(configStore, siteManager.getDataspaceManager());
      }
      return geoEnrichmentProvider;
    } else {
      // Unknown names are not cached. The name tests above are case-sensitive, unlike the
      // no-manager check in the Opt variant.
      ServiceManagementProvider prov = new StoreService();
      prov.initialize(configStore, siteManager.getDataspaceManager());
      return prov;
    }

  }

  public void reset() {
    // Only the SDS provider is dropped, so the next SDS lookup fetches and initializes it again;
    // the other cached providers stay.
    sdsProvider = null;
  }
}
