/*
 * Looks up localized message text in a resource bundle whose name is decoded at class load.
 * getString returns a visibly marked key instead of throwing when a key is missing. The getMessage
 * overloads fill MessageFormat placeholders with the given values.
 */
package com.esri.arcgis.discovery.security.resource;

import com.esri.arcgis.discovery.security.util.Util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String text;
	private static final ResourceBundle bundle;

	static {
		String[] encoded = { "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] value = encoded[n].toCharArray();
			// each character is XORed with a repeating five-value key
			for (int i = 0; i < value.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 44;
					break;
				case 1:
					key = 85;
					break;
				case 2:
					key = 74;
					break;
				case 3:
					key = 24;
					break;
				default:
					key = 116;
					break;
				}
				value[i] = (char) (value[i] ^ key);
			}
			decoded[n] = new String(value).intern();
		}
		text = decoded[0];
		// If the bundle cannot be found, getBundle throws and class initialization fails.
		bundle = ResourceBundle.getBundle(decoded[1]);
	}
	
	private Messages() {}
	
	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key "abc" yields "!abc!".
			return '!' + key + '!';
		}
	}
	
	public static String getMessage(String key,String[] values) throws MissingResourceException {
		int i = SecurityLogCode.d; String pattern = getString(key);
		// Placeholders are replaced by position: pattern "Hello {0}" with values {"x"} gives
		// "Hello x".
		String message = MessageFormat.format(pattern,(Object[])values);
		if (Util.b) {
			i++; SecurityLogCode.d = i;
		}
		return message;
	}
	
	public static String getMessage(String key,String value) throws MissingResourceException {
		boolean b; int i = SecurityLogCode.d; String message = null;
		// Wraps the single value so it fills placeholder {0}.
		message = getMessage(key,new String[] {value});
		if (i != 0) {
			b = !Util.b;
			Util.b = b;
		}
		return message;
	}
}
