/* Stand-in for the native engine's service description array: a plain list. */
package com.esri.arcgis.server;

import java.util.ArrayList;
import java.util.List;

public class IServiceDescriptionArrayProxy implements IServiceDescriptionArray {
	private final List<IServiceDescription3> descriptions = new ArrayList<IServiceDescription3>();

	public IServiceDescriptionArrayProxy(String classId, String host, Object authentication) {
	}

	public void add(IServiceDescription3 description) {
		descriptions.add(description);
	}
}
