/*
 * Caches each job's status code and last-modified time for one service directory, so a cleaner can
 * decide which job folders have expired. The constructor reloads entries from a cache file in that
 * directory, and store() writes the whole map back. Lookups go through loadStatus, which rereads a
 * job's status file when the cached entry is missing or older than the directory timeout.
 * markFailed overwrites a job's status file with a fixed record and drops its cache entry, so the
 * next lookup reads the new code from disk.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class GPJobsCleanerStatusCache
{
  private final File serviceDirectory;
  private final long directoryTimeout;
  private final long serviceTimeout;
  private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  private HashMap<String, JobStatus> statuses;
  private String cacheFilePath;
  /**
   * A job with no status file gets this code and a lastModified of -1, so isJobExpired treats it
   * as expired whenever the larger timeout is below the current time.
   */
  public static final int INVALID = -1;
  private static final String FIELD_SEPARATOR = "";
  
  public GPJobsCleanerStatusCache(File serviceDirectory, long directoryTimeout, long serviceTimeout)
  {
    this.serviceDirectory = serviceDirectory;
    this.directoryTimeout = directoryTimeout;
    this.serviceTimeout = serviceTimeout;
    try
    {
      cacheFilePath = (serviceDirectory.getAbsoluteFile() + File.separator + fileNames[3]);
      statuses = new HashMap();
      if (new File(cacheFilePath).exists())
      {
        // Each line holds one job entry; lines that do not split into exactly three fields are
        // skipped.
        String[] lines = FileUtil.readFileAsString(cacheFilePath).split("\n");
        for (String line : lines)
        {
          String[] entry = line.split(FIELD_SEPARATOR);
          if (entry.length == 3) {
            statuses.put(entry[0], new JobStatus(Long.parseLong(entry[1]), Integer.parseInt(entry[2])));
          }
        }
      }
    }
    catch (Exception ex)
    {
      // The map is still null only if the failure came before it was created, for example with a
      // null directory; otherwise entries parsed before the failure are kept.
      if (statuses == null) {
        statuses = new HashMap();
      }
    }
  }
  
  public void store()
  {
    try
    {
      StringBuffer buf = new StringBuffer();
      for (Map.Entry<String, JobStatus> entry : statuses.entrySet())
      {
        String jobId = entry.getKey();
        JobStatus status = entry.getValue();
        buf.append(jobId).append(FIELD_SEPARATOR).append(status.lastModified).append(FIELD_SEPARATOR).append(status.status).append("\n");
      }
      

      // The whole map is rewritten on each call; any failure is only logged, and the in-memory map
      // stays as it was.
      FileUtil.writeStringToFile(cacheFilePath, buf.toString(), true);
    }
    catch (Exception ex)
    {
      logger.debug(fileNames[2]);
      logger.debug(ex);
    }
  }
  
  public boolean isJobExpired(String jobId)
  {
    JobStatus jobStatus = loadStatus(jobId);
    long timeout = Long.MAX_VALUE;
    
    // These codes wait for the larger of the two timeouts; with serviceTimeout 600000 and
    // directoryTimeout 300000, the job expires once unmodified for more than 600000 ms.
    if ((jobStatus.status <= 3) || (jobStatus.status == 7) || (jobStatus.status == 9)) {
      timeout = serviceTimeout > directoryTimeout ? serviceTimeout : directoryTimeout;
      return jobStatus.lastModified < System.currentTimeMillis() - timeout;
    }
    
    // Any other code keeps Long.MAX_VALUE, so the current time minus the timeout is far below zero
    // and the job never expires.
    if ((jobStatus.status == 4) || (jobStatus.status == 5) || (jobStatus.status == 6) || (jobStatus.status == 8) || (jobStatus.status == 10)) {
      timeout = directoryTimeout;
    }
    
    return jobStatus.lastModified < System.currentTimeMillis() - timeout;
  }
  
  public int getStatus(String jobId)
  {
    return loadStatus(jobId).status;
  }
  
  /**
   * The status file is rewritten only if it already exists; removing the entry makes the next
   * loadStatus read the new code.
   */
  public void markFailed(String jobId)
  {
    File file = getJobFile(jobId);
    writeStatusHeader(file);
    statuses.remove(jobId);
  }
  
  /**
   * Affects memory only; the cache file changes on the next store().
   */
  public void remove(String jobId) {
    statuses.remove(jobId);
  }
  




  /**
   * A cached entry is reused only while its timestamp is within directoryTimeout; otherwise the
   * file's modification time and first character are reread. The placeholder for a missing file is
   * not cached.
   */
  private JobStatus loadStatus(String jobId)
  {
    JobStatus status = statuses.get(jobId);
    if ((status == null) || (isStale(status)))
    {
      File header = getJobFile(jobId);
      if (header.exists())
      {
        status = new JobStatus(header.lastModified(), readStatusCode(header));
        statuses.put(jobId, status);
      }
      else
      {
        status = new JobStatus(-1L, INVALID);
      }
    }
    return status;
  }
  
  private boolean isStale(JobStatus status)
  {
    return status.lastModified < System.currentTimeMillis() - directoryTimeout;
  }
  
  private File getJobFile(String jobId)
  {
    return new File(serviceDirectory
      .getAbsolutePath() + File.separator + jobId + File.separator + fileNames[1]);
  }
  
  /**
   * The code is the first character read through the default charset; an empty file yields -1,
   * which equals INVALID.
   */
  private int readStatusCode(File file) {
    FileReader is = null;
    try {
      if (file.exists()) {
        is = new FileReader(file);
        return is.read();
      }
    } catch (Exception ex) {
      logger.debug(ex.getLocalizedMessage());
    } finally { try { if (is != null) {
          is.close();
        }
      }
      catch (IOException e)
      {
        logger.debug(e.getMessage());
      }
    }
    // status reported when the file is missing or cannot be read
    return 10;
  }
  
  /**
   * FileOutputStream truncates the file, and little-endian order puts byte 5 first, so
   * readStatusCode then returns 5 under an ASCII-compatible charset.
   */
  private void writeStatusHeader(File file) {
    DataOutputStream output = null;
    try
    {
      if (file.exists()) {
        FileOutputStream os = new FileOutputStream(file);
        output = new DataOutputStream(os);
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        

        b.putInt(5);
        output.write(b.array());
        output.writeBytes(fileNames[0]);
        output.flush();
      }
    }
    catch (IOException ex)
    {
      logger.debug(ex.getLocalizedMessage());
    } finally {
      try {
        if (output != null) {
          output.close();
        }
      }
      catch (IOException e)
      {
        logger.debug(e.getLocalizedMessage());
      }
    }
  }
  
  /**
   * Each character is XORed with a key that cycles every five positions. Entry 0 follows the
   * status code in the failure record, 1 is the per-job status file name, 2 is the store() failure
   * message and 3 is the cache file name.
   */
  private static final String[] fileNames;
  
  // decodes the obfuscated string table
  static
  {
    String[] encoded = { "", "", "", "" };
    fileNames = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++)
    {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
        int mask;
        switch (i % 5)
        {
          case 0: mask = 99; break;
          case 1: mask = 73; break;
          case 2: mask = 106; break;
          case 3: mask = 77; break;
          default: mask = 107; break;
        }
        chars[i] = (char) (chars[i] ^ mask);
      }
      fileNames[n] = new String(chars).intern();
    }
  }
  
  /**
   * Immutable pair of a timestamp in milliseconds and a status code.
   */
  private class JobStatus
  {
    public JobStatus(long lastModified, int status)
    {
      this.lastModified = lastModified;
      this.status = status;
    }
    
    public final long lastModified;
    public final int status;
  }
}
