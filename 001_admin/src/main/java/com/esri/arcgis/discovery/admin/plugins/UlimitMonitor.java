/*
 * Periodic task that, on non-Windows hosts, runs external commands to obtain a file-handle limit
 * and an open-file count. It logs at SEVERE above 90% of the limit, WARNING above 80%, and VERBOSE
 * otherwise. Normally it stops at the first level that matches, but when the shared
 * ProcessMonitor.flowGuard flag is set it falls through and logs at every level it reaches.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.ProcessUtil;

import java.util.Map;

public class UlimitMonitor extends NodeAgentPeriodicTask implements NodeAgentPlugin {

  private static final String firstSpareText;
  private static final String secondSpareText;
  private static final String[] lookupStrings;
  /**
   * Both fields hold the values from the latest run and are overwritten on each tick.
   */
  private int fileHandleLimit = 0;
  private int openFileCount = 0;
  private Logger logger = null;
  private static final long defaultPeriod = 10L;
  private long periodicInterval = defaultPeriod;

  public String getName() {
    return lookupStrings[14];
  }

  public void load(Map<String, String> props, NodeAgentContext ctx) throws NodeAgentException {
    this.logger = ctx.getLogger();
    if (props.containsKey(lookupStrings[0])) {
      this.periodicInterval = Long.parseLong(props.get(lookupStrings[1]));
    }
  }

  public void install() throws NodeAgentException  {
  	
  }

  public void start() throws NodeAgentException {
  	
  }

  public void stop() throws NodeAgentException  {
  
  }

  public void uninstall() throws NodeAgentException {
  	
  }

  /**
   * Periodic only off Windows, and run checks the platform again itself.
   */
  public boolean isPeriodicTask() {
    return !OSUtil.isWindows();
  }

  public long getPeriodicInterval() {
    return this.periodicInterval;
  }

  public void run() {
    boolean flowGuard = ProcessMonitor.flowGuard;

    // Both values come from external commands; a second command is tried when the first yields 0.
    if(!OSUtil.isWindows()) {
      // Each command is a three-part array taken from lookupStrings, and its integer result is
      // passed through as returned.
      this.fileHandleLimit = ProcessUtil.runIntCommand(new String[] {lookupStrings[5], lookupStrings[8], lookupStrings[6]},  0);
      if(this.fileHandleLimit == 0) { // try other option
        this.fileHandleLimit = ProcessUtil.runIntCommand(new String[] {lookupStrings[7], lookupStrings[10], lookupStrings[11]},  this.fileHandleLimit);
      }

      // Count the file handles in use.
      this.openFileCount = ProcessUtil.runIntCommand(new String[] {lookupStrings[2], lookupStrings[12], lookupStrings[3]},  0);
      if(this.openFileCount == 0) {
        this.openFileCount = ProcessUtil.runIntCommand(new String[] {lookupStrings[13], lookupStrings[9], lookupStrings[4]},  this.openFileCount);
      }
      // For example, with a limit of 1024 the 90% line is 921.6, so 922 open files log SEVERE, and
      // the 80% line is 819.2, so 820 log WARNING. If both limit commands yield 0, any positive
      // count logs SEVERE, while a count of 0 logs VERBOSE.
      if (this.openFileCount > this.fileHandleLimit * 0.9) { // 90% capacity
        logger.log(Level.SEVERE, NodeAgentLogCode.TOO_MANY_OPEN_FILES.params(new Object[]{Integer.valueOf(this.openFileCount), Integer.valueOf(this.fileHandleLimit)}), new String[0]);
        // Returning here stops a SEVERE run from also logging WARNING and VERBOSE, unless
        // flowGuard is set.
        if(!flowGuard) {
          return;
        }
      }
      if (this.openFileCount > this.fileHandleLimit * 0.8) {  // 80% capacity
        logger.log(Level.WARNING, NodeAgentLogCode.TOO_MANY_OPEN_FILES.params(new Object[]{Integer.valueOf(this.openFileCount), Integer.valueOf(this.fileHandleLimit)}), new String[0]);
        if(!flowGuard) {
          return;
        }
      }
      // Reached when usage is at or below 80%, or when flowGuard lets a higher level fall through.
      logger.log(Level.VERBOSE, NodeAgentLogCode.FILE_HANDLES_USED.params(new Object[]{Integer.valueOf(this.openFileCount), Integer.valueOf(this.fileHandleLimit)}), new String[0]);
    }
  }

  static {
    // Same position-keyed XOR scheme with its own five keys. Entries 2 through 16 are copied into
    // lookupStrings indices 0 through 14.
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int m = 0; m < chars.length; m++) {
        int key;
        switch (m % 5) {
          case 0: key = 69; break;
          case 1: key = 53; break;
          case 2: key = 35; break;
          case 3: key = 102; break;
          default: key = 115; break;
        }
        chars[m] = (char) (chars[m] ^ key);
      }
      decoded[n] = new String(chars).intern();
    }
    firstSpareText = decoded[0];
    secondSpareText = decoded[1];
    lookupStrings = new String[15];
    System.arraycopy(decoded, 2, lookupStrings, 0, 15);
  }
  
}
