/*
 * Helper routines for job folders on disk: they format and parse timestamps with one shared date
 * pattern, list job subfolders oldest first, and read a job's status and results files.
 * readResults yields the JSONObject that readTimeStamps scans for transaction strings, pulling
 * three pieces into a map. readStatus and readResults log read failures at debug level and return
 * -1 or null instead of throwing.
 */
package com.esri.arcgis.discovery.admin.services.jobs.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.lang3.ObjectUtils;

public class JobsUtil {
  private static final String creationTimeKey;
  private static final String lastModifiedKey;
  private static final String statusFileKey;
  private static final String resultsFileKey;
  private static final String timeStampKey;
  private static final String dateFormatKey;
  private static final String pathKey;

  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own; the lambda reads
   * jsonKeys[12] on a thread's first get, after the static initializer has filled the table.
   */
  private static final ThreadLocal<SimpleDateFormat> dateFormat;

  private static Logger logger;

  private static final String[] jsonKeys;

  static {
    lastModifiedKey = decode("");
    timeStampKey = decode("");
    resultsFileKey = decode("");
    pathKey = decode("");
    dateFormatKey = decode("");
    statusFileKey = decode("");
    creationTimeKey = decode("");
    String[] keys = new String[13];
    keys[0] = decode("");
    keys[1] = decode("");
    keys[2] = decode("");
    keys[3] = decode("");
    keys[4] = decode("");
    keys[5] = decode("");
    keys[6] = decode("");
    keys[7] = decode("");
    keys[8] = decode("");
    keys[9] = decode("");
    keys[10] = decode("");
    keys[11] = decode("");
    keys[12] = decode("");
    jsonKeys = keys;
    dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat(JobsUtil.jsonKeys[12]));
    JobsUtil.logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  }

  // XORs every character with a repeating five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 86;
          break;
        case 1:
          key = 43;
          break;
        case 2:
          key = 63;
          break;
        case 3:
          key = 118;
          break;
        default:
          key = 70;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  public static String getCreationTime(File folder) throws IOException {
    BasicFileAttributeView attrView = Files.getFileAttributeView(Paths.get(folder.getAbsolutePath()), BasicFileAttributeView.class);
    FileTime time = attrView.readAttributes().creationTime();
    return dateFormat.get().format(time.toMillis());
  }

  public static String getLastModifiedTime(File folder) throws IOException {
    // File.lastModified returns 0 for a missing folder or an I/O error, so such a folder formats
    // as the epoch rather than failing.
    return dateFormat.get().format(folder.lastModified());
  }

  public static long getLastModifiedTimeAsEpoch(File folder) throws IOException {
    return folder.lastModified();
  }

  public static long getCreationTimeAsEpoch(File folder) throws IOException {
    BasicFileAttributeView attrView = Files.getFileAttributeView(Paths.get(folder.getAbsolutePath()), BasicFileAttributeView.class);
    return attrView.readAttributes().creationTime().toMillis();
  }

  /**
   * Null input gives null; otherwise parse reads from the start of the text and throws
   * ParseException when it does not fit the pattern.
   */
  public static Long dateAsStringToEpochTime(String dateAsString) throws ParseException {
    Long dateAsEpoch = null;
    if (ObjectUtils.allNotNull(dateAsString)) {
      Date date = dateFormat.get().parse(dateAsString);
      if (ObjectUtils.allNotNull(date)) {
        dateAsEpoch = date.getTime();
      }
    }
    return dateAsEpoch;
  }

  public static String dateAsStringFromEpochTime(Long epochTime) {
    String date = null;
    // Null gives null, so optional times can round-trip through this and dateAsStringToEpochTime.
    if (ObjectUtils.allNotNull(epochTime)) {
      Date dateFromEpoch = new Date(epochTime);
      date = dateFormat.get().format(dateFromEpoch);
    }
    return date;
  }

  public static List<String> getFileNamesInDirectory(String filePath) throws Exception {
    List<String> filesInDir = new ArrayList<>();
    File[] files = new File(filePath).listFiles();
    // listFiles returns null when the path is not a readable directory; that case gives an empty
    // list.
    if (files == null)
      return filesInDir;
    // Ascending by last-modified time, so the oldest job folder comes first.
    Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
    for (File f : files) {
      if (f.isDirectory()) {
        // Plain files are ignored; a folder is kept unless its name equals jsonKeys[11] ignoring
        // case, and even then it is kept if the name also contains jsonKeys[10].
        if (!f.getName().equalsIgnoreCase(jsonKeys[11]) || f.getName().contains(jsonKeys[10])) {
          filesInDir.add(f.getName());
        }
      }
    }
    return filesInDir;
  }

  public static int readStatus(File statusFile) {
    int status = -1;
    FileReader fr = null;
    try {
      if (statusFile.exists()) {
        fr = new FileReader(statusFile);
        // Only the first character's code is returned, not a parsed number: a file starting with
        // '3' gives 51, while a missing or empty file or a read error gives -1.
        status = fr.read();
      }
    } catch (Exception ex) {
      JobsUtil.logger.debug(ex);
    } finally {
      try {
        if (fr != null) {
          fr.close();
        }
      } catch (IOException e) {
        JobsUtil.logger.debug(e);
      }
    }
    return status;
  }

  public static JSONObject readResults(File resultsFile) {
    JSONObject jsonObj = null;
    try {
      if (resultsFile.exists()) {
        String fileAsStr = FileUtils.readFileToString(resultsFile, jsonKeys[0]);
        // Text before a position found by two indexOf searches is dropped and the rest parsed as
        // JSON; any read or parse failure leaves the result null.
        String jsonFormat = fileAsStr.substring(fileAsStr.indexOf("", fileAsStr.indexOf("") + 1), fileAsStr.length());
        jsonObj = new JSONObject(jsonFormat);
      }
    } catch (Exception ex) {
      JobsUtil.logger.debug(ex);
    }
    return jsonObj;
  }

  public static Map<String, String> readTimeStamps(JSONObject resultsJson) throws ParseException {
    Map<String, String> jobTimeStamps = new HashMap<>();
    String workspaceName = null;
    String workspaceType = null;
    String serviceName = null;
    // The transaction array must be present under jsonKeys[6], since the cast and loop assume a
    // JSONArray.
    JSONArray resourceTransactions = (JSONArray) resultsJson.opt(jsonKeys[6]);

    for (int i = 0; i < resourceTransactions.length(); i++) {
      JSONObject transaction = resourceTransactions.getJSONObject(i);
      String transStr = transaction.optString(jsonKeys[2]);

      // Each string is tested against jsonKeys[7] first, then jsonKeys[3]; later matches overwrite
      // earlier ones, so the last matching transaction wins.
      if (ObjectUtils.allNotNull(transStr)) {
        if (transStr.contains(jsonKeys[7])) {
          workspaceName = transStr.substring(transStr.indexOf("") + 2, transStr.length());
        } else if (transStr.contains(jsonKeys[3])) {
          workspaceType = transStr.substring(transStr.indexOf(jsonKeys[9]) + 3, transStr.indexOf(""));
          String date = transStr.substring(transStr.indexOf("") + 1, transStr.indexOf(""));
          serviceName = date.substring(date.indexOf("") + 1, date.indexOf(jsonKeys[4]));
        }

      }
    }

    // The map always gets these three entries; a value stays null when no transaction reached its
    // branch.
    jobTimeStamps.put(jsonKeys[1], workspaceName);
    jobTimeStamps.put(jsonKeys[8], workspaceType);
    jobTimeStamps.put(jsonKeys[5], serviceName);

    return jobTimeStamps;
  }
}
