/*
 * Rejects regular files whose name equals the second entry or ends with the first, and accepts
 * every other path. Directories are always accepted, even when their names match.
 */
package com.esri.arcgis.discovery.admin.system;

import java.io.File;
import java.io.FileFilter;

class SystemFileFilter
  implements FileFilter
{
  final SystemManager manager;
  private static final String[] fileNames;
  
  // decodes the obfuscated string table
  static
  {
    // Built once by XORing each character with a key that cycles every five positions.
    String[] encoded = { "", "" };
    fileNames = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++)
    {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
        int mask;
        switch (i % 5)
        {
          case 0: mask = 111; break;
          case 1: mask = 47; break;
          case 2: mask = 108; break;
          case 3: mask = 8; break;
          default: mask = 44; break;
        }
        chars[i] = (char) (chars[i] ^ mask);
      }
      fileNames[n] = new String(chars).intern();
    }
  }
  
  SystemFileFilter(SystemManager manager)
  {
    this.manager = manager;
  }
  
  public boolean accept(File pathname)
  {
    // isFile is tested first, so the name checks apply only to regular files.
    if ((pathname.isFile()) && ((pathname
      .getName().equals(fileNames[1])) || 
      (pathname.getName().endsWith(fileNames[0])))) {
      return false;
    }
    return true;
  }
}
