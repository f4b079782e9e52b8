/*
 * Sets PathFinder's home property to the temporary folder when the rule starts and restores the
 * earlier value when it ends.
 */
package com.esri.arcgis.discovery.util;

import org.junit.rules.TemporaryFolder;

/** Test rule: a temporary folder that is the server home ({@link PathFinder}) while it lives. */
public class TempHome extends TemporaryFolder {
	private String saved;

	@Override
	protected void before() throws Throwable {
		super.before();
		// setProperty returns the earlier value, kept for after.
		saved = System.setProperty(PathFinder.HOME_PROPERTY, getRoot().getPath());
	}

	@Override
	protected void after() {
		// With no earlier value the property is removed, since setProperty refuses null.
		if (saved == null) {
			System.clearProperty(PathFinder.HOME_PROPERTY);
		} else {
			System.setProperty(PathFinder.HOME_PROPERTY, saved);
		}
		// The folder is deleted only after the property is restored.
		super.after();
	}
}
