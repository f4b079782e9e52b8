/*
 * Checks that the first lookup of a message fails while the class initializes, because the bundle
 * is missing.
 */
package com.esri.arcgis.discovery.security.resource;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.MissingResourceException;

import org.junit.Test;

public class MessagesTest {

	/**
	 * The bundle name is a blanked string and stays blank, so the lookup stops
	 * where the class loads its bundle: no message can be looked up.
	 */
	@Test
	public void theLookupStopsAtTheBlankBundleName() {
		try {
			Messages.getString("key");
			fail();
		} catch (ExceptionInInitializerError e) {
			// An error in a static initializer reaches its first caller as
			// ExceptionInInitializerError; later uses get NoClassDefFoundError instead.
			assertTrue(e.getCause() instanceof MissingResourceException);
		}
	}
}
