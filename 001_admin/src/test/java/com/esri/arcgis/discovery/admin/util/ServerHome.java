/*
 * A JUnit rule that points the server home property at a fresh temporary folder for one test and
 * clears it afterwards.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.util.PathFinder;

import org.junit.rules.TemporaryFolder;

/**
 * A temporary folder that holds the server home for the test: the home property points at it (or at the folder
 * a TestSite makes in it) and is cleared after.
 */
public class ServerHome extends TemporaryFolder {

	@Override
	protected void before() throws Throwable {
		super.before();
		// Set after super.before, so the folder already exists when any PathFinder lookup resolves
		// under it.
		System.setProperty(PathFinder.HOME_PROPERTY, getRoot().getPath());
	}

	@Override
	protected void after() {
		// The property is cleared, not restored, so a value set before the test is gone
		// afterwards; it is cleared before the folder is deleted.
		System.clearProperty(PathFinder.HOME_PROPERTY);
		super.after();
	}
}
