/*
 * Tests the machine-key Cryptographer inside a temporary home folder, and AESCryptographer's
 * refusal of altered text, bad Base64 and a different key. The home property is pointed at the
 * temporary folder before the tests and restored afterwards, so the key file is created there.
 */
package com.esri.arcgis.discovery.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.util.PathFinder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptographerTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	private static String oldHome;

	@BeforeClass
	public static void setHome() {
		// setProperty returns the previous value; resetHome restores it, or clears the property
		// when there was none.
		oldHome = System.setProperty(PathFinder.HOME_PROPERTY, home.getRoot().getPath());
	}

	@AfterClass
	public static void resetHome() {
		if (oldHome == null)
			System.clearProperty(PathFinder.HOME_PROPERTY);
		else
			System.setProperty(PathFinder.HOME_PROPERTY, oldHome);
	}

	@Test
	public void machineKeyIsKeptAndPrefixMarksCipherText() {
		String secret = new Cryptographer().encrypt("s3cret");
		assertNotEquals("s3cret", secret);
		// A second instance decrypts the value, showing the key is shared through the key file and
		// static cache, not held per instance.
		assertEquals("s3cret", new Cryptographer().decrypt(secret));
		Cryptographer cryptographer = new Cryptographer();
		assertEquals("plain", cryptographer.decryptWithPrefix("plain"));
		assertEquals("s3cret", cryptographer.decryptWithPrefix(cryptographer.encryptWithPrefix("s3cret")));
	}

	@Test
	public void changedCipherTextOrOtherKeyIsRefused() throws Exception {
		AESCryptographer aes = new AESCryptographer(KeyGen.generateRandomAESKey());
		String cipherText = aes.encrypt("user,1700000000000");
		char[] chars = cipherText.toCharArray();
		// The 46-byte sealed value gives 62 characters; the middle one lies past the 16 that
		// encode the IV, and the swap keeps valid Base64, so only the tag check can refuse it.
		chars[chars.length / 2] = (chars[chars.length / 2] == 'A') ? 'B' : 'A';
		// '!' lies outside the URL-safe alphabet, so the decoder's error must surface as
		// SecurityException.
		for (String wrong : new String[] { new String(chars), "not-base64!" }) {
			try {
				aes.decrypt(wrong);
				fail(wrong);
			} catch (SecurityException expected) {
			}
		}
		try {
			// A different passphrase hashes to a different key, so the tag check fails.
			new AESCryptographer("another key").decrypt(cipherText);
			fail();
		} catch (SecurityException expected) {
		}
	}
}
