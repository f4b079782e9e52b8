/*
 * Encrypts and decrypts stored keys with a new Cryptographer for each call, all sharing the
 * machine key. It also tells whether a file holds a key this machine can decrypt.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.security.Cryptographer;

/** Encrypts and decrypts stored keys (passwords of data stores, the keystore password) with the machine's Cryptographer. */
public class KeyUtil {
	/** Encrypts the key; with <code>withPrefix</code> the result is marked, so it can be told from plain text. */
	public static String encryptKey(String key, boolean withPrefix) {
		return withPrefix ? new Cryptographer().encryptWithPrefix(key) : new Cryptographer().encrypt(key);
	}

	/** Decrypts a key made by {@link #encryptKey(String, boolean)}, marked or not. */
	public static String decryptKey(String encrypted) {
		String plain = new Cryptographer().decryptWithPrefix(encrypted);
		// decryptWithPrefix returns unmarked text unchanged, so equality means no prefix and the
		// whole text is decrypted directly; "{aes}X" decrypts X, and "X" is decrypted as it
		// stands.
		return plain != null && plain.equals(encrypted) ? new Cryptographer().decrypt(encrypted) : plain;
	}

	/** Does the file hold a key that this machine can decrypt? */
	public static boolean isEncrypted(String filePath) throws Exception {
		String content = FileUtil.readFileAsString(filePath).trim();
		// An empty or blank file counts as not encrypted, without trying to decrypt it.
		if (content.isEmpty()) {
			return false;
		}
		try {
			decryptKey(content);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
