/*
 * Runs the license manager's check. If the check throws AdminException, the exception is logged at
 * debug level with a fixed prefix, so that exception never leaves run().
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;

class LicenseCheckTask
  implements Runnable
{
  final LicenseManager manager;
  private static final String prefix;
  
  // decodes the obfuscated message prefix
  static
  {
    // The prefix is built once by XORing each character with a key that cycles every five
    // positions.
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 5)
      {
        case 0: mask = 48; break;
        case 1: mask = 50; break;
        case 2: mask = 26; break;
        case 3: mask = 105; break;
        default: mask = 68; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    prefix = new String(chars).intern();
  }
  
  LicenseCheckTask(LicenseManager manager) {
    this.manager = manager;
  }
  
  public void run()
  {
    try {
      manager.checkLicense();
    } catch (AdminException ex) {
      manager.logger.debug(prefix + ex.getLocalizedMessage());
      manager.logger.debug(ex);
    }
  }
}
