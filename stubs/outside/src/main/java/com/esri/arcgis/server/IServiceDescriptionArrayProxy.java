/* Stand-in for the native engine's service description array: it keeps nothing (nothing here reads it back). */
package com.esri.arcgis.server;

public class IServiceDescriptionArrayProxy implements IServiceDescriptionArray {
	public IServiceDescriptionArrayProxy(String classId, String host, Object authentication) {
	}

	public void add(IServiceDescription3 description) {
	}
}
