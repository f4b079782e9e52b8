/*
 * Converts file paths between Unix form and a Wine-style Windows form, which is a drive prefix
 * followed by a backslash-separated path. The static block computes that prefix once, and only
 * when not on Windows, from the ArcGIS home directory. unixToWinePath adds the prefix and
 * wineToUnixPath strips it, while toNativePath strips it only when the inherited isWine() check is
 * true.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

public class AGSOSUtil
extends OSUtil
{
  public static final String winPathSep = "\\";
  public static final String unixPathSep = "/";
  public static String wineDriveLtr;

  static
  {
    // Stays null on Windows, and also off Windows if any step of the block below throws.
    wineDriveLtr = null;

    if (!isWindows()) {
      try
      {
        String homeDir = PathFinder.getArcGISHomeDir();

        String arcgisData = decode("");

        // the Wine drive prefix depends on where the ArcGIS home directory lives
        String wineUnixPath = homeDir.startsWith(arcgisData) ? "" : "#5";

        wineDriveLtr = decode(wineUnixPath);
      }
      catch (Exception e)
      {
        // leave the Wine drive prefix unset
      }
    }
  }

  // XOR-decodes an obfuscated string literal
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int pos = 0;
    // Returns early because the do-while below would otherwise index chars[0] of an empty array.
    if (chars.length == 0) return new String(chars).intern();
    do {
      int key;
      switch (pos % 5)
      {
      case 0:
        key = 121;
        break;
      case 1:
        key = 15;
        break;
      case 2:
        key = 24;
        break;
      case 3:
        key = 51;
        break;
      default:
        key = 118;
      }
      chars[pos] = (char) (chars[pos] ^ key);
      pos++;
    } while (pos < chars.length);
    return new String(chars).intern();
  }

  public static String unixToWinePath(String unixPath)
  {
    // For example, with prefix P the path /opt/data becomes P followed by \opt\data, with every
    // forward slash swapped.
    return wineDriveLtr + unixPath.replace(unixPathSep, winPathSep);
  }

  public static String winToWinePath(String winPath) {
    return null;
  }

  public static String wineToUnixPath(String winePath) {
    // Separators are swapped back before the prefix is removed, and replace drops every occurrence
    // of the prefix, not just a leading one.
    return winePath.replace(winPathSep, unixPathSep).replace(wineDriveLtr, "");
  }

  public static String toNativePath(String inPath) {
    return isWine() ? wineToUnixPath(inPath) : inPath;
  }
}
