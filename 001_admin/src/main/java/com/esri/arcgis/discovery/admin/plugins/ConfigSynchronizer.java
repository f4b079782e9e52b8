/*
 * Runs a background daemon thread that periodically checks whether the local server machine is
 * flagged for synchronization and, if so, has it synchronize with the site and then clears the
 * flag. load reads the logger and an optional interval in minutes, and start creates and launches
 * a new SyncThread. stop only sets a flag that the thread checks between steps. SyncThread reads
 * the interval and logger from the enclosing instance and writes the volatile reinitialized flag,
 * which makes the site manager reinitialize once per stretch of readiness. Before each
 * synchronization it polls the machine's admin endpoint through waitUntilAlive and
 * isAdminUrlAlive.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.util.Map;

public class ConfigSynchronizer implements
     NodeAgentPlugin {
     private Logger logger = null;
     /**
      * Interval between sync rounds, default 5 minutes, replaced by load when the property is
      * present. initialIntervalMinutes takes the same value.
      */
     private long syncIntervalMinutes = defaultIntervalMinutes, initialIntervalMinutes = defaultIntervalMinutes;
     /**
      * Holds the thread from the latest start call, and stop signals this thread only.
      */
     private SyncThread syncThread = null;
     /**
      * Written only by SyncThread. It becomes true once the site manager has been reinitialized
      * while the site is ready. It is reset to false when the site is not ready or the local
      * machine is missing, so the next ready round reinitializes again. It is volatile so the
      * value is seen across threads.
      */
     private volatile boolean reinitialized = false;

     public ConfigSynchronizer() {
     }

     public String getName() 
     {
          return TEXTS[0];
     }

     /**
      * The interval value is parsed with Long.parseLong, so a value that is not a valid long (null
      * included) throws NumberFormatException out of load rather than a NodeAgentException.
      * Without the key, the 5-minute default stays.
      */
     public void load(Map<String, String> props, NodeAgentContext context) throws NodeAgentException 
     {
          this.logger = context.getLogger();
          if(props.containsKey(TEXTS[3]))
          {
               this.syncIntervalMinutes = Long.parseLong(props.get(TEXTS[2]));
               this.initialIntervalMinutes = this.syncIntervalMinutes;
          }
     }

     public void install() throws NodeAgentException {
     }


     /**
      * Each call makes a fresh SyncThread, and its first synchronization happens only after one
      * full interval of sleep.
      */
     public void start() 
     {
          this.logger.debug(TEXTS[7]);
          this.syncThread = new SyncThread();
          this.syncThread.start();
     }


     /**
      * Only requests the stop and does not interrupt the thread, so it can stay asleep for up to
      * one interval before it sees the flag and exits. A null thread means start never ran.
      */
     public void stop() 
     {
          this.logger.debug(TEXTS[1]);
          if (this.syncThread != null)
               this.syncThread.stopThread();
     }


     public void uninstall() throws NodeAgentException {
     }

     /**
      * Reports the plugin as not periodic with a zero interval, because timing comes from
      * SyncThread's own sleep loop.
      */
     public boolean isPeriodicTask() 
     {
          return false;
     }

     public long getPeriodicInterval() {
          return 0;
     }

     /**
      * A daemon thread, so it does not keep the JVM alive. It reads syncIntervalMinutes, logger
      * and reinitialized from the enclosing ConfigSynchronizer.
      */
     private class SyncThread extends Thread 
     {
          /**
           * Set by stopThread from another thread and read by run between steps. It is volatile so
           * the write becomes visible to the loop.
           */
          private volatile boolean stopRequested = false;
          /**
           * Twelve entries filled in index order by the static block below. They hold the thread
           * name at index 11, log fragments and the value passed with the flag reset.
           */
          private static final String[] THREAD_TEXTS;

          // builds the string table
          static {
               // Uses the same decoding loop as ConfigSynchronizer's own table but with its own
               // five keys: each char is XORed with the key for pos % 5, and the interned result
               // goes into the current slot. The default branch runs first and fills slot 0, cases
               // 0 to 9 fill slots 1 to 10, and case 10 fills slot 11 and publishes the array.
               String[] table = new String[12];
               String[] target = table;
               int slot = 0;
               String encoded = "";
               int nextCase = -1;
               outer: while (true) {
                    int caseIndex = nextCase;
                    char[] chars = encoded.toCharArray();
                    int length = chars.length;
                    int pos = 0;
                    int limit = length;
                    char[] buffer = chars;
                    int state;
                    // Short strings go straight to decoding. Longer ones first fail the completion
                    // check and fall back to it. Either way one char is decoded per round.
                    if (length <= 1) {
                         state = 0;
                    } else {
                         state = 1;
                    }
                    while (true) {
                         if (state == 0 && pos < limit) {
                              char[] work = buffer;
                              int at = pos;
                              while (true) {
                                   char ch = work[at];
                                   int key;
                                   // Keys repeat every five positions. Positions 3 and 4 both use
                                   // 23, so each cycle has four distinct values.
                                   switch (pos % 5) {
                                        case 0:
                                             key = 127;
                                             break;
                                        case 1:
                                             key = 84;
                                             break;
                                        case 2:
                                             key = 36;
                                             break;
                                        case 3:
                                             key = 23;
                                             break;
                                        default:
                                             key = 23;
                                             break;
                                   }
                                   work[at] = (char) (ch ^ key);
                                   pos++;
                                   // limit is the non-zero length here, so the inner loop exits
                                   // after one char.
                                   if ((limit = limit) != 0) {
                                        break;
                                   }
                                   work = buffer;
                                   at = limit;
                              }
                              state = 1;
                              continue;
                         }
                         // All chars are decoded. The switch stores the string and then either
                         // prepares the next slot or, at case 10, ends the block.
                         if ((limit = limit) <= pos) {
                              String value = new String(buffer).intern();
                              int end = limit;
                              switch (caseIndex) {
                                   case 0:
                                        target[slot] = value;
                                        target = table;
                                        slot = 2;
                                        encoded = "";
                                        nextCase = 1;
                                        continue outer;
                                   case 1:
                                        target[slot] = value;
                                        target = table;
                                        slot = 3;
                                        encoded = "";
                                        nextCase = 2;
                                        continue outer;
                                   case 2:
                                        target[slot] = value;
                                        target = table;
                                        slot = 4;
                                        encoded = "";
                                        nextCase = 3;
                                        continue outer;
                                   case 3:
                                        target[slot] = value;
                                        target = table;
                                        slot = 5;
                                        encoded = "";
                                        nextCase = 4;
                                        continue outer;
                                   case 4:
                                        target[slot] = value;
                                        target = table;
                                        slot = 6;
                                        encoded = "";
                                        nextCase = 5;
                                        continue outer;
                                   case 5:
                                        target[slot] = value;
                                        target = table;
                                        slot = 7;
                                        encoded = "";
                                        nextCase = 6;
                                        continue outer;
                                   case 6:
                                        target[slot] = value;
                                        target = table;
                                        slot = 8;
                                        encoded = "";
                                        nextCase = 7;
                                        continue outer;
                                   case 7:
                                        target[slot] = value;
                                        target = table;
                                        slot = 9;
                                        encoded = "";
                                        nextCase = 8;
                                        continue outer;
                                   case 8:
                                        target[slot] = value;
                                        target = table;
                                        slot = 10;
                                        encoded = "";
                                        nextCase = 9;
                                        continue outer;
                                   case 9:
                                        target[slot] = value;
                                        target = table;
                                        slot = 11;
                                        encoded = "";
                                        nextCase = 10;
                                        continue outer;
                                   case 10:
                                        target[slot] = value;
                                        THREAD_TEXTS = table;
                                        break outer;
                                   default:
                                        target[slot] = value;
                                        target = table;
                                        slot = 1;
                                        encoded = "";
                                        nextCase = 0;
                                        continue outer;
                              }
                         }
                         state = 0;
                    }
               }
          }

          private SyncThread()
          {
               // The thread name comes from the table, which class initialization fills before
               // this constructor can run.
               setName(THREAD_TEXTS[11]);
               // Must happen before start(), since Thread.setDaemon throws
               // IllegalThreadStateException on a started thread.
               this.setDaemon(true);
          }

          public void stopThread()
          {
               this.stopRequested = true;
          }

          @Override
          public void run() {
               // Converts minutes to milliseconds: the default 5 gives 5 * 60 * 1000 = 300000 ms.
               // It is computed once, so a later change to the field does not affect a running
               // thread.
               long intervalMillis = syncIntervalMinutes * 60 * 1000;
               while (!stopRequested) 
               {
                    try {
                         try 
                         {
                              // Each round sleeps first, so the first check happens one interval
                              // after start.
                              Thread.sleep(intervalMillis);
                         } 
                         catch (InterruptedException e) 
                         {
                              // An interrupt cuts the sleep short and the round proceeds at once.
                              // This line is written only if a stop was also requested, and the
                              // stop itself is handled by the checks below.
                              if (stopRequested)
                                   logger.debug(THREAD_TEXTS[8]);
                         }
                         SiteManager siteManager = SiteManager.getInstance();
                         // Nothing is synchronized until the site is ready. The flag reset and
                         // continue skip the rest of the round, and the loop condition decides
                         // whether to go on.
                         if (siteManager.isSiteReady())
                         {
                              // Reinitializes the site manager once for each stretch in which the
                              // site stays ready and the local machine is found, rather than every
                              // round.
                              if (!reinitialized) {
                                   siteManager.reinitialize();
                                   reinitialized = true;
                              }
                              // Checked after the possibly slow reinitialize, so a stop requested
                              // meanwhile ends the thread before any synchronization.
                              if (stopRequested) {
                                   logger.debug(THREAD_TEXTS[7]);
                                   return;
                              }
                              ServerMachineManager machineManager = siteManager.getServerMachineManager();
                              // The machine is looked up by this host's fully qualified name. A
                              // machine registered under another name is not found and takes the
                              // else branch.
                              String localMachineName = AGSIPUtil.getFQLocalHost();
                              ServerMachine machine = machineManager.getServerMachine(localMachineName);
                              if (machine != null) 
                              {
                                   if (machine.shouldSynchronize()) 
                                   {
                                        // Throws if the admin endpoint never answers, which jumps
                                        // to the catch below. Synchronization and the flag reset
                                        // are then skipped, and the still-set flag makes the next
                                        // round retry.
                                        waitUntilAlive(machine);
                                        logger.debug(THREAD_TEXTS[1] + localMachineName + THREAD_TEXTS[0]);
                                        // A fresh token is generated from the config store for
                                        // each synchronization, and the client talks to the
                                        // machine's own admin URL.
                                        AdminClient client = new AdminClient(  machine.getAdminURL(), AdminTokenUtil.generateAdminToken(machineManager.getConfigStore()) );
                                        client.synchronizeWithSiteLocal();
                                        logger.debug(THREAD_TEXTS[5]);
                                        // The flag is cleared only after synchronizeWithSiteLocal
                                        // returns. If that call throws, the flag stays set and the
                                        // next round tries again.
                                        machineManager.setSynchronizeFlag(false, localMachineName, THREAD_TEXTS[9]);
                                        logger.debug(THREAD_TEXTS[10] + localMachineName + THREAD_TEXTS[6]);
                                   }
                              } else {
                                   logger.debug(THREAD_TEXTS[4]);
                                   // Resetting the flag makes the next round that finds the
                                   // machine reinitialize the site manager again.
                                   reinitialized = false;
                              }
                         } 
                         else 
                         {
                              logger.debug(THREAD_TEXTS[3]);
                              reinitialized = false;
                              continue;
                         }
                         // Last stop check for a round that got this far. Rounds that end in
                         // continue rely on the while condition instead.
                         if (stopRequested)
                         {
                              logger.debug(THREAD_TEXTS[2]);
                              return;
                         }
                    } 
                    catch (Exception e) {
                         // Any exception in a round, including from waitUntilAlive or the site
                         // manager, is logged as a warning and the loop moves to the next round.
                         // Only a stop request ends the thread.
                         logger.log(Level.WARNING, NodeAgentLogCode.ERROR_IN_SYNCHRONIZING, e);
                    }
               }

          }
     }

     /**
      * Polls up to 10 times and sleeps 1000 ms after each failed check. A dead endpoint therefore
      * costs about 10 seconds before the exception, while the first success returns at once.
      */
     private void waitUntilAlive(ServerMachine machine) throws Exception {
          boolean alive = false;
          int retrialLimit = 10;
          for (int i = 0; i < retrialLimit; i++) {
               alive = isAdminUrlAlive(machine);
               if (alive)
                    break;
               Thread.sleep(1000);
          }
          if (!alive)
               throw new Exception(TEXTS[6]);
     }

     /**
      * Builds the probe URL by keeping adminUrl up to, not including, the last occurrence of
      * TEXTS[4] and appending TEXTS[5]. If TEXTS[4] does not occur, lastIndexOf gives -1 and
      * substring throws StringIndexOutOfBoundsException, which waitUntilAlive passes on.
      */
     private boolean isAdminUrlAlive(ServerMachine machine) 
     {
          String adminUrl = machine.getAdminURL();
          String url = adminUrl.substring(0,
               adminUrl.lastIndexOf(TEXTS[4])) +TEXTS[5];
          return HttpUtil.isURLAlive(url);
     }

     /**
      * Filled by the first two passes of the static block below, before any TEXTS slot.
      */
     private static String extraText;
     private static String extraLabel;
     /**
      * The default for both interval fields when load finds no interval property.
      */
     private static final long defaultIntervalMinutes = 5;
     /**
      * Eight entries in index order. They hold the plugin name, log fragments, the interval
      * property names read by load, the admin URL pieces used by isAdminUrlAlive and the
      * waitUntilAlive error text.
      */
     private static final String[] TEXTS;

     // builds the string table
     static {
          // Unlike the other tables, this one starts with nextCase 7. Case 7 stores into
          // extraLabel and case 8 into extraText without moving slot. The default branch then
          // fills slot 0, cases 0 to 5 fill slots 1 to 6, and case 6 fills slot 7 and publishes
          // the array. Each char is XORed with the key for pos % 5.
          String[] table = new String[8];
          String[] target = table;
          int slot = 0;
          String encoded = "";
          int nextCase = 7;
          outer: while (true) {
               int caseIndex = nextCase;
               char[] chars = encoded.toCharArray();
               int length = chars.length;
               int pos = 0;
               int limit = length;
               char[] buffer = chars;
               int state;
               // Zero- or one-char strings start decoding at once. Longer strings reach decoding
               // after the completion check fails, one char per round.
               if (length <= 1) {
                    state = 0;
               } else {
                    state = 1;
               }
               while (true) {
                    if (state == 0 && pos < limit) {
                         char[] work = buffer;
                         int at = pos;
                         while (true) {
                              char ch = work[at];
                              int key;
                              switch (pos % 5) {
                                   case 0:
                                        key = 30;
                                        break;
                                   case 1:
                                        key = 4;
                                        break;
                                   case 2:
                                        key = 15;
                                        break;
                                   case 3:
                                        key = 96;
                                        break;
                                   default:
                                        key = 113;
                                        break;
                              }
                              work[at] = (char) (ch ^ key);
                              pos++;
                              // limit is the string length and non-zero here, so exactly one char
                              // is decoded before control returns to the state machine.
                              if ((limit = limit) != 0) {
                                   break;
                              }
                              work = buffer;
                              at = limit;
                         }
                         state = 1;
                         continue;
                    }
                    // This string is done. The switch routes it to extraLabel, extraText or the
                    // next TEXTS slot.
                    if ((limit = limit) <= pos) {
                         String value = new String(buffer).intern();
                         int end = limit;
                         switch (caseIndex) {
                              case 0:
                                   target[slot] = value;
                                   target = table;
                                   slot = 2;
                                   encoded = "";
                                   nextCase = 1;
                                   continue outer;
                              case 1:
                                   target[slot] = value;
                                   target = table;
                                   slot = 3;
                                   encoded = "";
                                   nextCase = 2;
                                   continue outer;
                              case 2:
                                   target[slot] = value;
                                   target = table;
                                   slot = 4;
                                   encoded = "";
                                   nextCase = 3;
                                   continue outer;
                              case 3:
                                   target[slot] = value;
                                   target = table;
                                   slot = 5;
                                   encoded = "";
                                   nextCase = 4;
                                   continue outer;
                              case 4:
                                   target[slot] = value;
                                   target = table;
                                   slot = 6;
                                   encoded = "";
                                   nextCase = 5;
                                   continue outer;
                              case 5:
                                   target[slot] = value;
                                   target = table;
                                   slot = 7;
                                   encoded = "";
                                   nextCase = 6;
                                   continue outer;
                              case 6:
                                   target[slot] = value;
                                   TEXTS = table;
                                   break outer;
                              case 7:
                                   extraLabel = value;
                                   encoded = "";
                                   nextCase = 8;
                                   continue outer;
                              case 8:
                                   extraText = value;
                                   encoded = "";
                                   nextCase = -1;
                                   continue outer;
                              default:
                                   target[slot] = value;
                                   target = table;
                                   slot = 1;
                                   encoded = "";
                                   nextCase = 0;
                                   continue outer;
                         }
                    }
                    state = 0;
               }
          }
     }
}
