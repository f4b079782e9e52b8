/*
 * Keeps one AES key per machine and runs AESCryptographer calls under it. The key text is read
 * from a file in the etc directory; when the file is missing, a random key is written there first.
 * The resulting key is cached in static fields together with the path it came from, so every
 * instance shares it. The prefix variants mark cipher text, so stored values may mix plain and
 * encrypted text.
 */
package com.esri.arcgis.discovery.security;

import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the secrets this machine keeps (config-store secrets, keystore and platform-service
 * passwords) with AES under the machine's key. The key is made with {@link KeyGen} the first time it is needed and
 * kept in the key file of the server's etc folder.
 */
public class Cryptographer {

	private static final String KEY_FILE_NAME = "cryptographer.key";
	private static final String PREFIX = "{aes}";

	private static String keyFilePath;
	private static SecretKeySpec key;

	/**
	 * Resolved once, when the instance is made; a later edit of the key file is not seen while the
	 * cached path still matches.
	 */
	private final SecretKeySpec machineKey = machineKey();

	public String encrypt(String plainText) {
		return AESCryptographer.encrypt(machineKey, plainText);
	}

	/**
	 * @throws SecurityException if the text was not encrypted with this machine's key.
	 */
	public String decrypt(String cipherText) {
		return AESCryptographer.decrypt(machineKey, cipherText);
	}

	/**
	 * Encrypts and marks the result with {@link #PREFIX}, so it can be told apart from plain text.
	 */
	public String encryptWithPrefix(String plainText) {
		return (plainText == null) ? null : PREFIX + encrypt(plainText);
	}

	/**
	 * Decrypts a value made by {@link #encryptWithPrefix(String)}; a value without the prefix is returned as it is.
	 */
	public String decryptWithPrefix(String text) {
		if (text == null || !text.startsWith(PREFIX))
			return text;
		return decrypt(text.substring(PREFIX.length()));
	}

	/**
	 * Synchronized so that two threads finding no file cannot each write a different key and hand
	 * out keys that do not match.
	 */
	private static synchronized SecretKeySpec machineKey() {
		File keyFile = new File(PathFinder.getEtcDir(true), KEY_FILE_NAME);
		// The cache is keyed by path, so pointing the home elsewhere reads that folder's own file
		// instead of reusing a key loaded from another.
		if (key != null && keyFile.getPath().equals(keyFilePath))
			return key;
		try {
			if (!keyFile.exists())
				Files.write(keyFile.toPath(), KeyGen.generateRandomAESKey().getBytes(StandardCharsets.UTF_8));
			// The file's text, such as KeyGen's Base64 output, is treated as a passphrase and
			// hashed by toKey; trim keeps a final newline out of the hash.
			key = AESCryptographer.toKey(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8).trim());
			keyFilePath = keyFile.getPath();
			return key;
		} catch (IOException e) {
			throw new SecurityException(e);
		}
	}
}
