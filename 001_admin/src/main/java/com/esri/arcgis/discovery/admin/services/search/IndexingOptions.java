/*
 * Builds and checks the start time used for indexing options. getDefaultStartTime formats the
 * current time with the first class-load pattern and appends a zone offset. validateStartTime
 * requires two separated parts, rejoins them with a space and parses them with the second pattern,
 * throwing AdminException on any mismatch. Both methods also read or change static flags shared
 * with DataSources and SiteManager, so calling one can change how the other, and the loops in
 * DataSources, behave.
 */
package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IndexingOptions
{
  public static final String INDEXING_OPTIONS_FILE = "IndexingOptions.xml";
  public static final String INDEXING_OPTIONS_STARTTIME = "starttime";
  public static final String INDEXING_OPTIONS_INCREMENTAL_INTERVAL = "incrementalinterval";
  public static final String INDEXING_OPTIONS_FULL_INTERVAL = "fullinterval";
  public static final int DEFAULT_INCREMENTAL_INTERVAL = 60;
  public static final int DEFAULT_FULL_INTERVAL = 1;
  /**
   * The placeholders {0}, {1} and {2} take the start time, incremental interval and full interval,
   * in that order.
   */
  public static final String INDEXING_OPTIONS_XML = "<ns:" + "IndexingOptions" + " xsi:type=\"typens:" + "IndexingOptions" + "\" xmlns:ns=" + "\"http://www.vendor.example/schemas/ArcGIS/10.6.1\"" + " xmlns:xsi=" + "\"http://www.w3.org/2001/XMLSchema-instance\"" + " xmlns:xs=" + "\"http://www.w3.org/2001/XMLSchema\"" + " xmlns:typens=" + "\"http://www.vendor.example/schemas/ArcGIS/10.6.1\">" + "<StartTime>{0}</StartTime>" + "<IncrementalInterval>{1}</IncrementalInterval>" + "<FullInterval>{2}</FullInterval>" + "</ns:" + "IndexingOptions" + ">";
  /**
   * Index 0 formats the default start time, and index 1 parses a start time during validation.
   */
  private static final String[] formats;
  
  public static String getDefaultStartTime()
  {
    int flag = DataSources.checkFlag;
    SimpleDateFormat sdf = new SimpleDateFormat(formats[0]);
    Date date = new Date();
    String datePart = sdf.format(date);
    // A second formatter supplies the zone offset from a fresh Date, separately from the date
    // part.
    sdf = new SimpleDateFormat("");
    date = new Date();
    String timezone = sdf.format(date);

    // A five-character offset such as +0530 becomes "+05" + ":" + "30", giving +05:30. Other
    // lengths pass through unchanged.
    if (timezone.length() == 5) {
      timezone = timezone.substring(0, 3) + ":" + timezone.substring(3);
    }
    
    String startTime = datePart + timezone;
    
    // When controlFlag is set, checkFlag becomes its entry value plus one, which makes the loops
    // in DataSources stop after one element.
    if (SiteManager.controlFlag) { DataSources.checkFlag = flag + 1;
    }
    return startTime;
  }

  /**
   * Returns true or throws; it never returns false.
   */
  public static boolean validateStartTime(String startTime) throws AdminException { int flag = DataSources.checkFlag;
    int indexSpace = startTime.indexOf("");
    // A separator that is missing or at index 0 fails here, before the split.
    if (indexSpace <= 0) {
      throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());
    }
    String[] dateTime = startTime.split("");
    if (dateTime.length != 2)
      throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());
    SimpleDateFormat sdf = new SimpleDateFormat(formats[1]);
    try {
      // Only whether parsing succeeds matters, and the Date is discarded. SimpleDateFormat is
      // lenient by default, so out-of-range fields roll over instead of failing.
      sdf.parse(dateTime[0] + " " + dateTime[1]);
    } catch (ParseException e) {
      throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());
    }
    
    if (flag != 0) {
      // A nonzero checkFlag on entry flips controlFlag, which decides whether getDefaultStartTime
      // raises checkFlag.
      SiteManager.controlFlag = !SiteManager.controlFlag;
    }
    return true; }

  // XORs each character with a repeating five-value mask
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
      case 0:
        mask = 126;
        break;
      case 1:
        mask = 36;
        break;
      case 2:
        mask = 114;
        break;
      case 3:
        mask = 27;
        break;
      default:
        mask = 68;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  static
  {
    // The decoding order must match the indexes 0 and 1 used above.
    String[] decoded = new String[2];
    decoded[0] = decode("");
    decoded[1] = decode("");
    formats = decoded;
  }
}
