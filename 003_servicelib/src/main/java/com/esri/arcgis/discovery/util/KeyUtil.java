package com.esri.arcgis.discovery.util;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Encrypts and decrypts stored keys (passwords of data stores, the keystore password) with the machine's
 * <code>com.esri.arcgis.discovery.security.Cryptographer</code>. That class lives in the security library, which
 * is built on this one, so it is looked up at run time.
 */
public class KeyUtil {
	private static final String CRYPTOGRAPHER = "com.esri.arcgis.discovery.security.Cryptographer";

	private static String call(String method, String value) {
		try {
			Class<?> c = Class.forName(CRYPTOGRAPHER);
			Method m = c.getMethod(method, String.class);
			return (String) m.invoke(c.getConstructor().newInstance(), value);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new SecurityException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(CRYPTOGRAPHER + " is not available", e);
		}
	}

	/** Encrypts the key; with <code>withPrefix</code> the result is marked, so it can be told from plain text. */
	public static String encryptKey(String key, boolean withPrefix) {
		return call(withPrefix ? "encryptWithPrefix" : "encrypt", key);
	}

	/** Decrypts a key made by {@link #encryptKey(String, boolean)}, marked or not. */
	public static String decryptKey(String encrypted) {
		String plain = call("decryptWithPrefix", encrypted);
		return plain != null && plain.equals(encrypted) ? call("decrypt", encrypted) : plain;
	}

	/** Does the file hold a key that this machine can decrypt? */
	public static boolean isEncrypted(String filePath) throws Exception {
		String content = new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.UTF_8).trim();
		if (content.isEmpty()) {
			return false;
		}
		try {
			decryptKey(content);
			return true;
		} catch (IllegalStateException e) {
			throw e;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
