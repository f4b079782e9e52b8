/*
 * Carries four job counters (total, cancelled, failed and succeeded) behind chained setters and
 * converts them to a flat JSON object with one numeric member each. The member names used by
 * toJSON come from the jsonKeys table decoded in the static initializer.
 */
package com.esri.arcgis.discovery.admin.services.jobs;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

public class JobStatistics {
  private static final String statusKey;
  private static final String nameKey;
  private static final String countKey;
  private static final String timeKey;

  private int totalNumberOfJobs;

  private int numberOfJobsCancelled;

  private int numberOfJobsFailed;

  private int numberOfJobsSucceeded;

  /**
   * Four names that toJSON reads out of order (total from 2, cancelled from 1, failed from 3,
   * succeeded from 0), so each slot must hold the name meant for that counter.
   */
  private static final String[] jsonKeys;

  static {
    nameKey = decode("");
    timeKey = decode("");
    countKey = decode("");
    statusKey = decode("");
    String[] keys = new String[4];
    keys[0] = decode("");
    keys[1] = decode("");
    keys[2] = decode("");
    keys[3] = decode("");
    jsonKeys = keys;
  }

  // XORs every character with a repeating five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      // The key choice repeats every five characters: position 5 uses the same key as position 0,
      // which is 81.
      switch (index % 5) {
        case 0:
          key = 81;
          break;
        case 1:
          key = 41;
          break;
        case 2:
          key = 62;
          break;
        case 3:
          key = 59;
          break;
        default:
          key = 121;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Counts are written as stored; nothing checks that cancelled, failed and succeeded add up to
   * the total, and counters never set are written as 0.
   */
  public static JSONObject toJSON(JobStatistics jobStats) {
    Args.checkForNull(jobStats);

    JSONObject json = new JSONObject();
    json.put(JobStatistics.jsonKeys[2], jobStats.getTotalNumberOfJobs());
    json.put(JobStatistics.jsonKeys[1], jobStats.getNumberOfJobsCancelled());
    json.put(JobStatistics.jsonKeys[3], jobStats.getNumberOfJobsFailed());
    json.put(JobStatistics.jsonKeys[0], jobStats.getNumberOfJobsSucceeded());
    return json;
  }

  public int getTotalNumberOfJobs() {
    return totalNumberOfJobs;
  }

  public JobStatistics setTotalNumberOfJobs(int totalNumberOfJobs) {
    this.totalNumberOfJobs = totalNumberOfJobs;
    return this;
  }

  public int getNumberOfJobsCancelled() {
    return numberOfJobsCancelled;
  }

  public JobStatistics setNumberOfJobsCancelled(int numberOfJobsCancelled) {
    this.numberOfJobsCancelled = numberOfJobsCancelled;
    return this;
  }

  public int getNumberOfJobsFailed() {
    return numberOfJobsFailed;
  }

  public JobStatistics setNumberOfJobsFailed(int numberOfJobsFailed) {
    this.numberOfJobsFailed = numberOfJobsFailed;
    return this;
  }

  public int getNumberOfJobsSucceeded() {
    return numberOfJobsSucceeded;
  }

  public JobStatistics setNumberOfJobsSucceeded(int numberOfJobsSucceeded) {
    this.numberOfJobsSucceeded = numberOfJobsSucceeded;
    return this;
  }
}
