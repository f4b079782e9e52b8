/*
 * Used for its side effect, not for filtering. For each file whose name ends in the first suffix,
 * it takes the name up to the first occurrence of the second suffix as a companion file name. If
 * no companion of that name exists in the same folder, it deletes the file.
 */
package com.esri.arcgis.discovery.admin.system;

import java.io.File;
import java.io.FileFilter;

class StaleFileFilter
  implements FileFilter
{
  final ServerDirectoryCleaner cleaner;
  private static final String[] fileSuffixes;
  
  // decodes the obfuscated string table
  static
  {
    // Built once by XORing each character with a key that cycles every five positions.
    String[] encoded = { "", "" };
    fileSuffixes = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++)
    {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
        int mask;
        switch (i % 5)
        {
          case 0: mask = 127; break;
          case 1: mask = 39; break;
          case 2: mask = 32; break;
          case 3: mask = 47; break;
          default: mask = 11; break;
        }
        chars[i] = (char) (chars[i] ^ mask);
      }
      fileSuffixes[n] = new String(chars).intern();
    }
  }
  
  StaleFileFilter(ServerDirectoryCleaner cleaner)
  {
    this.cleaner = cleaner;
  }
  
  public boolean accept(File pathname)
  {
    String name = pathname.getName();
    if (name.endsWith(fileSuffixes[0]))
    {
      File parentFolder = pathname.getParentFile();
      int index = name.indexOf(fileSuffixes[1]);
      // The cut is at the first occurrence of the second suffix, which may come before the end of
      // the name.
      String fileName = name.substring(0, index);
      File file = new File(parentFolder.getAbsolutePath() + File.separator + fileName);
      




      if (!file.exists())
        pathname.delete();
    }
    // Always rejects, so a listFiles call using this filter returns an empty array after doing the
    // deletions.
    return false;
  }
}
