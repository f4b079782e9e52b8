/*
 * Returns localized text for a key from one resource bundle, whose base name is unmasked by decode
 * when the class loads.
 */
package com.esri.arcgis.discovery.servicelib;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
  private static final String bundleName = decode("");
	
  /**
   * Loaded during class initialization, so a missing bundle fails the first use of Messages rather
   * than each lookup.
   */
  private static final ResourceBundle bundle = ResourceBundle.getBundle(decode(""));
  
  private Messages() {}
  
  // Reverses the XOR masking applied to the string constants
  private static String decode(String masked)
  {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0: mask = 77; break;
        case 1: mask = 102; break;
        case 2: mask = 72; break;
        case 3: mask = 42; break;
        default: mask = 58; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
  
  public static String getString(String key)
  {
    try
    {
      return bundle.getString(key);
    }
    catch (MissingResourceException e) {}
    // A missing key yields the key between exclamation marks, e.g. "title" gives "!title!", so
    // callers never see MissingResourceException.
    return '!' + key + '!';
  }
}
