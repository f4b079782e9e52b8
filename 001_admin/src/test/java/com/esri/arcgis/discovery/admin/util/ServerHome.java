package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.util.PathFinder;

import org.junit.rules.TemporaryFolder;

/**
 * A temporary folder that is the server home for the test: the home property points at it and is cleared after.
 */
public class ServerHome extends TemporaryFolder {

	@Override
	protected void before() throws Throwable {
		super.before();
		System.setProperty(PathFinder.HOME_PROPERTY, getRoot().getPath());
	}

	@Override
	protected void after() {
		System.clearProperty(PathFinder.HOME_PROPERTY);
		super.after();
	}
}
