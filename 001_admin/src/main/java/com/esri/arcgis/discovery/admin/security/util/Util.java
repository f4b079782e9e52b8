/*
 * Encrypts or decrypts one entry of a property map in place, using the given Cryptographer. Absent
 * keys are left alone, and a SecurityException from the cryptographer becomes an
 * AGSSecurityException. The map must be mutable because the new value replaces the old one under
 * the same key.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.security.Cryptographer;

import java.util.Map;

/**
 * Helpers of the identity stores.
 */
public class Util {

	/**
	 * Replaces the value under the key, if there is one, by its encrypted form.
	 */
	public static void encryptKey(Map<String, String> properties, String key, Cryptographer cryptographer) throws AGSSecurityException {
		String value = properties.get(key);
		if (value == null)
			return;
		try {
			// The map keeps no mark of an entry's state, so calling encryptKey twice encrypts the
			// already encrypted value again.
			properties.put(key, cryptographer.encrypt(value));
		} catch (SecurityException e) {
			throw new AGSSecurityException(e);
		}
	}

	/**
	 * Replaces the value under the key, if there is one, by its decrypted form.
	 */
	public static void decryptKey(Map<String, String> properties, String key, Cryptographer cryptographer) throws AGSSecurityException {
		String value = properties.get(key);
		if (value == null)
			return;
		try {
			properties.put(key, cryptographer.decrypt(value));
		} catch (SecurityException e) {
			throw new AGSSecurityException(e);
		}
	}
}
