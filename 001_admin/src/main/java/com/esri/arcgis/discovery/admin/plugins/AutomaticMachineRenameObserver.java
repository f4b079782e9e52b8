/*
 * Checks at node agent startup whether the machine registered in the config store under the local
 * machine config's name still matches this host's fully qualified name, and renames it if not.
 * beforeStart runs the check through needsRename, deletes the local machine config and asks the
 * server machine manager to rename the old entry to the current host name. It keeps the old name
 * and a flag in instance fields. afterStart reads those fields to log a warning once the agent is
 * up, so both hooks must run on the same instance, after load has set the logger. Store, config
 * and manager access goes through small protected methods that delegate to static helpers and
 * singletons.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.List;
import java.util.Map;

public class AutomaticMachineRenameObserver implements
     NodeAgentObserver {
     /**
      * Set in beforeStart when a rename is attempted and read by afterStart. It is set before the
      * rename itself runs, so a rename that throws but is tolerated on AWS still leads to the
      * afterStart warning.
      */
     private boolean renamed = false;
     /**
      * Machine name from the local machine config before the rename, kept for the startup messages
      * and the afterStart warning.
      */
     private String oldMachineName = null;
     private Logger logger;
     /**
      * Five message fragments, filled in index order by the static block below and joined around
      * machine names in beforeStart.
      */
     private static final String[] TEXTS;

     // builds the string table
     static {
          // Each pass turns the current encoded string into chars, XORs the char at position pos
          // with a key picked by pos % 5, interns the result and stores it at the current slot.
          // The first pass takes the default branch (nextCase -1) and fills slot 0, cases 0, 1 and
          // 2 fill slots 1 to 3, and case 3 fills slot 4 and publishes the array as TEXTS.
          String[] table = new String[5];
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
               // Strings of zero or one char start in the decode state. Longer ones start at the
               // completion check, which fails while pos < limit and switches back to decoding.
               // Either way one char is decoded per round until pos reaches the length.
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
                              // The key depends only on pos and repeats every five positions:
                              // positions 0 and 5 use 45, positions 1 and 6 use 40, and so on.
                              switch (pos % 5) {
                                   case 0:
                                        key = 45;
                                        break;
                                   case 1:
                                        key = 40;
                                        break;
                                   case 2:
                                        key = 124;
                                        break;
                                   case 3:
                                        key = 44;
                                        break;
                                   default:
                                        key = 27;
                                        break;
                              }
                              work[at] = (char) (ch ^ key);
                              pos++;
                              // limit holds the string length, which is non-zero whenever a char
                              // is being decoded, so this break runs after a single char and
                              // control returns to the state machine.
                              if ((limit = limit) != 0) {
                                   break;
                              }
                              work = buffer;
                              at = limit;
                         }
                         state = 1;
                         continue;
                    }
                    // Reached once every char is decoded, or at once for an empty string. The
                    // switch stores the value and sets up the next slot, or ends the block after
                    // slot 4.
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
                                   TEXTS = table;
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

     public AutomaticMachineRenameObserver() {
     }

     public String getName() {
          return getClass().getSimpleName();
     }
     
     /**
      * Only the logger is taken from the context, and cfgProps is not read. This must run before
      * afterStart, which logs through this logger.
      */
     public void load(Map<String, String> cfgProps, NodeAgentContext context)
          throws NodeAgentException {
          this.logger = context.getLogger();
     }

     public void install() throws NodeAgentException {
     }

     /**
      * Any exception from the check, the deletion or the rename goes to the startup log. Off AWS
      * it is rethrown as a NodeAgentException, while on AWS startup carries on. When nothing is
      * thrown the result is true.
      */
     public boolean beforeStart() throws NodeAgentException {
          try {
               if (needsRename()) {
                    this.renamed = true;
                    // Read before deleteMachineConfig, so the name comes from the local config as
                    // it stood before deletion.
                    this.oldMachineName = this.getServerMachineConfig().getMachineName();
                    StartupLogger.sysout(TEXTS[4] + this.oldMachineName + TEXTS[2] + IPUtil.getFQLocalHost());
                    // The local config is deleted before the store entry is renamed, so if the
                    // rename throws, the local config is already gone.
                    deleteMachineConfig();
                    // Renames the store entry from the old name to the fully qualified local host
                    // name, the same value needsRename compared against.
                    getServerMachineManager().renameServerMachine(oldMachineName, IPUtil.getFQLocalHost());
                    StartupLogger.sysout(TEXTS[3] + this.oldMachineName + TEXTS[0] + IPUtil.getFQLocalHost());
               }
          } catch (Exception e) {
               StartupLogger.error(TEXTS[1], e);
               if (!NodeAgentContext.isRunningOnAWS()) {
                    throw new NodeAgentException(e);
               }
          }
          return true;
     }

     public void afterStart() throws NodeAgentException {

          // Acts only after a rename attempt in beforeStart. The warning carries the old and
          // current names, and any failure while logging is swallowed so it cannot fail startup.
          if (this.renamed) {
               try {
                    this.logger.log(
                         Level.WARNING,
                         NodeAgentLogCode.MACHINE_NAME_CHANGED
                              .params(new Object[] {
                                   this.oldMachineName,
                                   IPUtil.getFQLocalHost() }));
               } catch (Exception e) {
                    // ignored
               }
          }
     }

     public void beforeStop() throws NodeAgentException {
     }

     public void afterStop() throws NodeAgentException {
     }

     public void upgrade() throws NodeAgentException {
     }

     public void beforeUninstall() throws NodeAgentException {
     }

     public void afterUninstall() throws NodeAgentException {
     }

     /**
      * True only when the store is connected, the local config exists, its name is registered in
      * the store and IPUtil rejects that name for this host. Every other case gives false.
      */
     private boolean hasInvalidLocalName() throws Exception {
          if (!isConfigStoreConnected())
               return false;

          boolean hasInvalidName = false;
          ServerMachineConfig serverMachineConfig = this.getServerMachineConfig();
          if (serverMachineConfig != null) {
               String currentName = serverMachineConfig.getMachineName();
               if (getServerMachine(currentName) != null) {
                    // the current machine name exists in config store.
                    hasInvalidName = !IPUtil.isValidNameForLocalHost(currentName);
               }
          }
          return hasInvalidName;
     }

     /**
      * Returns false when the store is disconnected, the local config is null or its name has no
      * store entry, since there is then nothing to rename. Otherwise the names are compared
      * ignoring case: config name HOST1 against local name host1 gives false, and HOST1 against
      * HOST2 gives true.
      */
     private boolean needsRename() throws Exception {
          if (!isConfigStoreConnected())
               return false;
          
          boolean needsRename = false;
          ServerMachineConfig serverMachineConfig = this.getServerMachineConfig();
          if (serverMachineConfig != null) {
               String currentName = serverMachineConfig.getMachineName();
               String localHostName = IPUtil.getFQLocalHost();

               if (getServerMachine(currentName) != null) {
                    // the current machine name exists in config store.
                    needsRename = !localHostName
                         .equalsIgnoreCase(currentName);
               }
          }
          return needsRename;
     }

     /**
      * The protected instance methods from here down wrap static helpers and singletons, so a
      * subclass can replace each lookup or action.
      */
     protected ServerMachineManager getServerMachineManager()
          throws AdminException {
          return SiteManager.getInstance().getServerMachineManager();
     }

     protected void deleteMachineConfig() throws Exception {
          ServerMachineConfigurator.deleteMachineConfig();
     }

     protected List<String> getAllIPsForLocalHost() throws Exception {
          return IPUtil.getAllIPsForLocalHost();
     }

     protected List<String> getAllNamesForLocalHost() throws Exception {
          return IPUtil.getAllNamesForLocalHost();
     }

     protected ServerMachine getServerMachine(String name) throws Exception {
          return ConfigStoreFactory.getConfigStore().getServerMachine(name);
     }

     protected ServerMachineConfig getServerMachineConfig()
          throws AdminException {
          return ServerMachineConfigurator.getServerMachineConfig();
     }

     /**
      * Checked first by needsRename and hasInvalidLocalName, so no store lookup runs while
      * disconnected.
      */
     protected boolean isConfigStoreConnected() {
          return ConfigStoreFactory.isConnected();
     }

}
