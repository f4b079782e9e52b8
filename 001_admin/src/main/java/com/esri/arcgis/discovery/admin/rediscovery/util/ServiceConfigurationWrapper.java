package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.HashMap;
import java.util.Map;

public class ServiceConfigurationWrapper
{
    //Services cached by fully qualified service name
    static Map<String, Service> serviceCache = new HashMap<String, Service>();

    /**
     * Return a Service for a service folder
     * @param folder ArcGIS Server folder name
     * @param service Service name
     * @param type Service type
     * @return the Service
     * @throws AdminException
     */
    public static Service getService(String folder, String service, String type) throws AdminException
    {
        String fqn = ServiceNameBuilder.buildFQServiceName(folder, service, type);
        if(serviceCache.containsKey(fqn)){
           return serviceCache.get(fqn);
        }
        else{
        	return SiteManager.getInstance().getServiceManager().getService(folder, service, type);
        }
       
    }
    
    public static void addService(String folder, String service, String type, Service serviceInfo)
    {
        String fqn = ServiceNameBuilder.buildFQServiceName(folder, service, type);
        serviceCache.put(fqn, serviceInfo);
    }
}
