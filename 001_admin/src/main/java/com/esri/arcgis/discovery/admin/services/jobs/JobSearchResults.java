/*
 * Holds one page of job search results (the matched jobs, the query, the total hit count, the
 * page's start, the next page's start and the page size) and turns it into a JSON object. Setters
 * return this so a result can be filled in one chained expression. The static toJSON reads the
 * values back through the getters, nests the query through JobSearchQuery.toJSON and writes the
 * jobs as an array of one-entry objects. Member names come from the jsonKeys table built in the
 * static initializer.
 */
package com.esri.arcgis.discovery.admin.services.jobs;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.List;

public class JobSearchResults {
  public static final String TOTAL_NUMBER_OF_RESULTS = "total";
  public static final String QUERY = "query";
  public static final String START = "start";
  public static final String NEXT_START = "nextStart";
  public static final String SEARCH_RESULTS = "results";
  public static final String NUMBER_OF_RESULTS = "num";

  /**
   * Six member names for toJSON, filled once by the static initializer; toJSON picks them by
   * index, so reordering entries changes which value lands under which name.
   */
  private static final String[] jsonKeys;

  static {
    String[] keys = new String[6];
    keys[0] = decode("");
    keys[1] = decode("");
    keys[2] = decode("");
    keys[3] = decode("");
    keys[4] = decode("");
    keys[5] = decode("");
    jsonKeys = keys;
  }

  private List<EsriJob> searchResults;

  private int totalNumberOfHits;

  private JobSearchQuery query;

  private int nextStart;

  private int start;

  private int numberOfResults;

  // XORs every character with a repeating five-value key.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      // XOR is its own inverse, so one routine both encodes and decodes; position 7 gives 7 % 5 =
      // 2, selecting 112.
      switch (index % 5) {
        case 0:
          key = 59;
          break;
        case 1:
          key = 107;
          break;
        case 2:
          key = 112;
          break;
        case 3:
          key = 44;
          break;
        default:
          key = 50;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  public List<EsriJob> getSearchResults() {
    return searchResults;
  }

  public JobSearchResults setSearchResults(List<EsriJob> searchResults) {
    this.searchResults = searchResults;
    return this;
  }

  public int getTotalNumberOfHits() {
    return totalNumberOfHits;
  }

  public JobSearchResults setTotalNumberOfHits(int totalNumberOfHits) {
    this.totalNumberOfHits = totalNumberOfHits;
    return this;
  }

  public JobSearchQuery getQuery() {
    return query;
  }

  public JobSearchResults setQuery(JobSearchQuery query) {
    this.query = query;
    return this;
  }

  public int getNextStart() {
    return nextStart;
  }

  public JobSearchResults setNextStart(int nextStart) {
    this.nextStart = nextStart;
    return this;
  }

  public int getStart() {
    return start;
  }

  public JobSearchResults setStart(int start) {
    this.start = start;
    return this;
  }

  public int getNumberOfResults() {
    return numberOfResults;
  }

  public JobSearchResults setNumberOfResults(int numberOfResults) {
    this.numberOfResults = numberOfResults;
    return this;
  }

  /**
   * An unset searchResults is null, and the for-each in jobsToJSONArray needs a list to iterate,
   * so set it before calling this.
   */
  public static JSONObject toJSON(JobSearchResults jobSearchResults) {
    Args.checkForNull(jobSearchResults);

    JSONObject json = new JSONObject();
    json.put(JobSearchResults.jsonKeys[5], jobSearchResults.getTotalNumberOfHits());
    json.put(JobSearchResults.jsonKeys[3], jobSearchResults.getNumberOfResults());
    json.put(JobSearchResults.jsonKeys[2], JobSearchQuery.toJSON(jobSearchResults.getQuery()));
    json.put(JobSearchResults.jsonKeys[0], jobSearchResults.getStart());
    json.put(JobSearchResults.jsonKeys[1], jobSearchResults.getNextStart());
    json.put(JobSearchResults.jsonKeys[4], JobSearchResults.jobsToJSONArray(jobSearchResults.getSearchResults()));

    return json;
  }

  private static JSONArray jobsToJSONArray(List<EsriJob> jobs) {
    JSONArray jobsArray = new JSONArray();
    // Null jobs and jobs without an id are skipped, so three jobs where one lacks an id give two
    // entries, each keyed by job id with its status as value.
    for (EsriJob job : jobs) {
      if (job != null && job.getJobId() != null) {
        JSONObject jobJson = new JSONObject();
        jobJson.putOpt(job.getJobId(), job.getStatus());
        jobsArray.put(jobJson);
      }
    }
    return jobsArray;
  }
}
