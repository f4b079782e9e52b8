/*
 * Produces the random text written into the machine key file: a fresh 128-bit AES key as standard
 * Base64, 16 bytes giving 24 characters.
 */
package com.esri.arcgis.discovery.security;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.KeyGenerator;

/**
 * Makes random keys for the cryptographers.
 */
public class KeyGen {

	/**
	 * Generates a random 128-bit AES key.
	 * @return the key, Base64 encoded.
	 */
	public static String generateRandomAESKey() {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128);
			return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide an AES KeyGenerator; the checked exception is
			// rethrown unchecked.
			throw new SecurityException(e);
		}
	}
}
