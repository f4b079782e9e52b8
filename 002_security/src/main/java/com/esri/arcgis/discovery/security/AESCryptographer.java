/*
 * Turns a passphrase into an AES key and seals or opens strings with AES-GCM under it. The
 * passphrase is hashed once, at construction. Each encryption uses a fresh IV and outputs unpadded
 * URL-safe Base64 of the IV followed by the cipher text and its tag; decryption splits that same
 * layout apart. Null passes through as null, and every failure surfaces as the unchecked
 * SecurityException.
 */
package com.esri.arcgis.discovery.security;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts strings with AES (GCM mode, so a changed cipher text is refused) under a key given as a
 * string. The cipher text is the URL-safe Base64 form of the random IV followed by the encrypted bytes.
 */
public class AESCryptographer {

	/**
	 * decrypt reads exactly this many leading bytes as the IV, so changing it makes every stored
	 * cipher text unreadable.
	 */
	private static final int IV_LENGTH = 12;
	/**
	 * doFinal appends a 16-byte tag, so "s3cret" (6 bytes) becomes 12 + 6 + 16 = 34 bytes, or 46
	 * Base64 characters.
	 */
	private static final int TAG_BITS = 128;
	private static final SecureRandom random = new SecureRandom();

	private final SecretKeySpec key;

	public AESCryptographer(String key) {
		this.key = toKey(key);
	}

	public String encrypt(String plainText) throws UnsupportedEncodingException {
		return encrypt(key, plainText);
	}

	public String decrypt(String cipherText) throws UnsupportedEncodingException {
		return decrypt(key, cipherText);
	}

	static SecretKeySpec toKey(String key) {
		if (key == null || key.isEmpty())
			throw new SecurityException("empty key");
		try {
			// SHA-256 always yields 32 bytes; keeping the first 16 gives an AES-128 key, and the
			// same passphrase always gives the same key.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new SecurityException(e);
		}
	}

	static String encrypt(SecretKeySpec key, String plainText) {
		if (plainText == null)
			return null;
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A new IV on every call, so the same text encrypts differently each time; GCM must
			// never reuse an IV under one key.
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			ByteBuffer out = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(out.array());
		} catch (GeneralSecurityException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * @throws SecurityException if the text is not a cipher text made with this key.
	 */
	static String decrypt(SecretKeySpec key, String cipherText) {
		if (cipherText == null)
			return null;
		try {
			byte[] data = Base64.getUrlDecoder().decode(cipherText);
			// Exactly 12 bytes passes this check but then fails in doFinal, which needs at least
			// the tag.
			if (data.length < IV_LENGTH)
				throw new SecurityException("cipher text too short");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new SecurityException(e);
		}
	}
}
