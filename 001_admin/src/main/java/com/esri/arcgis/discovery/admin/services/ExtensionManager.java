package com.esri.arcgis.discovery.admin.services;

/**
 * Manages the server object extensions; ExtensionFileFilter is made for it.
 */
public class ExtensionManager {
}
