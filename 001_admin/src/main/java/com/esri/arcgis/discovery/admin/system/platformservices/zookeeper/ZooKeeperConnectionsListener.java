/*
 * Watches a ZooKeeper ensemble from one machine and keeps a Curator client open to each other
 * ensemble member, dropping and adding clients as the ensemble's dynamic config and the site's
 * machine list change. startMonitoring connects to the configured servers, syncs the connection
 * map from the ensemble config, writes the platform service status to a node watched by a
 * NodeCache, starts a once-a-minute reconcile thread and arms a one-shot watch on the ensemble
 * config. Each firing of that watch resyncs, reconciles and re-arms it, while per-client state
 * listeners record member IDs and handle lost sessions. The connection map is shared by these
 * threads and guarded by its own monitor, and the stopped flag set by stopMonitoring makes most
 * paths return early or throw. Members found unreachable are removed from the ensemble under a
 * cross-process lock, and the local server is reinitialized when the config no longer lists it.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.system.platformservices.ZooKeeper;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.google.common.util.concurrent.Uninterruptibles;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;

public class ZooKeeperConnectionsListener {

    /**
     * Static, so every listener instance logs through the same admin logger.
     */
    private static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    /**
     * Every probe client and every long-lived member client is built through this factory.
     */
    private CuratorClientFactory clientFactory = ZooKeeper.cfcFactory ;

    /**
     * Set by startMonitoring; stopMonitoring interrupts it and clears the reference.
     */
    private Thread monitorThread;
    private final ZooKeeperConfig config;

    /**
     * Created in startMonitoring before any member client is made, and shared by all long-lived
     * member clients from getOrCreateConnection; short probe clients build their own policies.
     */
    private RetryNTimes retryPolicy;

    /**
     * One entry per other ensemble member. machineId stays null until a config sync or a CONNECTED
     * event fills it, and reconcile only removes a member from the ensemble when that ID is known.
     */
    private class MachineConnection {
        private static final String[] labels;

        static {
            String[] table = new String[4];
            for (int index = 0; index < table.length; index++) {
                table[index] = decodeString("", 40, 21, 61, 109, 106);
            }
            labels = table;
        }

        @Override
        public String toString() {
            // Joins the fixed labels with name, ID, client and flag; used only in debug log lines.
            return labels[1] + machineName + labels[2] + machineId + labels[3] + framework + labels[0] + registered + "";
        }

        MachineConnection(String machineName, CuratorFramework framework)
        {
            this.machineName = machineName;
            this.framework = framework;
        }
        String machineName;
        String machineId;
        CuratorFramework framework;
        /**
         * Set true on connect or a successful probe and false on loss or a failed probe;
         * resetRegistrations clears it before reloading the server list.
         */
        boolean registered = false;
    }

    /**
     * Keys are lower-cased machine names, so lookups are case-insensitive. It is a plain HashMap,
     * so every access synchronizes on the map itself; the lock is reentrant, which lets locked
     * code call getConnection and addConnection.
     */
    private final Map <String,MachineConnection> machineConnections = new HashMap<String,MachineConnection>();

    /**
     * Supplied by startMonitoring and used by waitForConfigChange to arm the config watch, so it
     * must be set before the first watch is armed.
     */
    private CuratorFramework zkClient ;

    /**
     * Cleared by startMonitoring and set by stopMonitoring; watchers and listeners return early
     * once it is set, and checkNotStopped throws.
     */
    private boolean stopped = false;

    private NodeCache nodeCache;

    /**
     * Static and public, so it is shared by every instance; when true, loops exit after their
     * current item and a Disconnected event falls through to normal event handling.
     */
    public static boolean bailOut;

    /**
     * Log text and ZooKeeper paths, looked up by index throughout the class.
     */
    private static final String[] messages;

    static {
        String[] table = new String[46];
        for (int index = 0; index < table.length; index++) {
            table[index] = decodeString("", 87, 102, 100, 5, 107);
        }
        messages = table;
    }

    // reverses the XOR masking of a stored string, cycling through five mask values
    private static String decodeString(String encoded, int mask0, int mask1, int mask2, int mask3, int mask4) {
        char[] chars = encoded.toCharArray();
        // The mask is picked by position modulo five; for example, the character at index 7 uses
        // mask2, since 7 % 5 = 2. Applying the same XOR again gives back the input.
        int pos = 0;
        if (chars.length > 0)
        do {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = mask0;
                    break;
                case 1:
                    mask = mask1;
                    break;
                case 2:
                    mask = mask2;
                    break;
                case 3:
                    mask = mask3;
                    break;
                default:
                    mask = mask4;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
            pos++;
        } while (pos < chars.length);
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Reacts to changes in the cached platform-status node, ending monitoring when the stored
     * state is STOPPING or STOPPED.
     */
    private class StateNodeListener implements NodeCacheListener {

        @Override
        public void nodeChanged() throws Exception {
            try {
                ChildData nodeData = nodeCache.getCurrentData();
                if ( nodeData!= null) {
                    String statusValue = new String(nodeData.getData());
                    // State.valueOf throws for text that is not a constant name; the catch below
                    // only logs it, so an unknown value leaves monitoring running.
                    switch (State.valueOf(statusValue)) {
                        case STOPPING:
                        case STOPPED:
                            // Monitoring stops before the config is shut down, so watchers and the
                            // reconcile loop see the stopped flag before the local server goes
                            // away.
                            stopMonitoring();
                            config.shutdown();
                            break;
                        default:
                            break;
                    }
                }

            } catch (Throwable t) {
                logger.debug(t);
            }


        }
    }


    /**
     * ZooKeeper watches fire only once, so every path through process ends by calling
     * waitForConfigChange to register this watcher again. Unless the shared bailOut flag is set, a
     * Disconnected event only re-arms the watch.
     */
    private  class ConnectionWatcher implements Watcher {
        @Override
        public void process(WatchedEvent event) {
            if (stopped ) {
                return;
            }
            switch(event.getState()) {
                case Disconnected:
                    if (!bailOut) {
                        waitForConfigChange();
                        return;
                    }
                    break;
                default:
                    break;
            }



            // A data or child change means the ensemble config moved: the map is resynced from it
            // and then each connection is probed and checked against the site.
            switch (event.getType()) {
                case NodeChildrenChanged:
                case NodeDataChanged:
                try {
                    syncMachinesWithRetry();
                    reconcileMachines();
                }  catch (Throwable t) {
                    logger.debug(t);
                }
                break;
                case None:
                case NodeCreated:
                case NodeDeleted:
                    break;
            }



            waitForConfigChange();

        }

    }

    /**
     * A single watcher instance is registered again on every re-arm.
     */
    private ConnectionWatcher watcher = new ConnectionWatcher();


    /**
     * Attached to each member client created in getOrCreateConnection; it finds its
     * MachineConnection by name at each event, so events for connections already dropped from the
     * map are ignored.
     */
    public class ConnectionListener implements ConnectionStateListener {
        private String serverName ;

        ConnectionListener(String name) {
            serverName = name;
        }
        public void stateChanged(CuratorFramework client, ConnectionState newState) {
            if (stopped ) {
                return;
            }

            final MachineConnection conn ;

            synchronized(machineConnections ) {
                conn =  machineConnections.get(serverName.toLowerCase());
            }



            if (conn == null )  {
                return;
            }

            // Only connect, reconnect and loss are handled; SUSPENDED and READ_ONLY events change
            // nothing.
            switch (newState) {
                case CONNECTED:
                case RECONNECTED:
                    try {
                        // The ensemble config is read through the raw ZooKeeper handle without a
                        // watch. registered is set before the loop, so it stays true even if
                        // parsing the config fails.
                        String cfg = new String(client.getZookeeperClient().getZooKeeper().getConfig( false, new Stat() ));
                        conn.registered = true;
                        // Matches the member by case-insensitive name to learn the ID that
                        // removeMachine needs later.
                        for (ZooKeeperMachineInfo info : config.getMachineInfos(cfg)) {
                            
                            if (info.getMachineName().equalsIgnoreCase(conn.machineName)) {
                                conn.machineId = info.getMachineID();
                                if (!bailOut) {
                                    break;
                                }
                            }
                            if (bailOut) {
                                break;
                            }
                        }
                    } catch (Throwable t) {
                        logger.debug(t);
                    }
                    break;
                case LOST:
                    try {
                        // A lost session is not taken as proof the machine is gone;
                        // handleLostConnection probes it first.
                        handleLostConnection(conn);
                    } catch (Throwable t) {
                        logger.debug(t);
                    }
                    break; 
            }
        }
        
   

    }

    /**
     * No clients are opened here; monitoring starts only with startMonitoring.
     */
    public ZooKeeperConnectionsListener(ZooKeeperConfig zkConfig) {
        config = zkConfig; 
    }


    /**
     * Runs after a failed removal. It is synchronized on this instance, like handleLostConnection
     * and reconcileMachines, so it cannot overlap them.
     */
    private synchronized void resetRegistrations() {
        // Defaults to 2 so that, if the server list cannot be read, flags are still cleared and
        // the list reloaded.
        int nrServers = 2 ;

        try { 
            nrServers = config.getServers().length ;
        } catch (Throwable t) {
            logger.debug(t);
        }

        if (nrServers > 1) {
            logger.debug(messages[2]);

            final MachineConnection[] connections ;

            synchronized(machineConnections) {
                // A snapshot is taken under the map lock so the flags can be changed without
                // holding it.
                connections = machineConnections.values().toArray(new MachineConnection[machineConnections.size()]);
            }

            for (MachineConnection c : connections ) {
                if (c.registered) {
                    c.registered = false;
                }
                if (bailOut) {
                    break;
                }
            }

            config.reloadServers();
        }
    }
    
    /**
     * Removes an ensemble member by ID through a short-lived password client to the local server.
     * checkNotStopped runs outside the try, so a stopped listener throws to the caller instead of
     * resetting registrations.
     */
    private void removeMachine(String machineId ) {
        checkNotStopped();


        try (
                CuratorFramework localClient = this.clientFactory.newClient(getLocalConnectionString(), 1000, 1000, new RetryOneTime(1000), config.getPassword());
        ) {
                    localClient.start();
                    // The result is not checked; if no connection forms, later calls fail and land
                    // in the outer catch, which resets registrations.
                    localClient.blockUntilConnected(1, TimeUnit.SECONDS);
                    InterProcessMutex lock = null;
                    try { 
                        // A cross-process mutex, so only one machine at a time edits the ensemble
                        // config; waiting more than 10 seconds for it is treated as a failure.
                        lock = new InterProcessMutex(localClient, messages[5]);
                        if (!lock.acquire(10, TimeUnit.SECONDS)) {
                            throw new IllegalStateException(messages[5]);
                        }

                        logger.debug(messages[10] + machineId + messages[3]);
                        final String localConfig = new String(localClient.getConfig().forEnsemble());
                        logger.debug(messages[8] + localConfig);

                        // Membership is tested by searching the config text for the fixed prefix
                        // followed by the ID.
                        if (localConfig.contains(messages[11] + machineId)) {
                            // this is a member of the ensemble so let's leave
                            logger.debug(machineId + messages[7]);
                            final String leaveResult = ZooKeeper.removeIdFromConfig(localClient, config.getPassword(), machineId);
                            logger.debug(messages[9] + leaveResult);
                        } else {
                            logger.debug(machineId + messages[12]);
                        }

                    } finally {
                        // Release only a lock this process holds; a failed release is logged so it
                        // does not hide the removal result.
                        if (lock != null && lock.isAcquiredInThisProcess()) {
                            try {
                                lock.release();
                            } catch (Exception e) {
                                logger.debug(e);
                            }
                        }
                    }
                }  catch (Throwable t) { 
                    logger.debug(t);
                    logger.debug(messages[4] + machineId + messages[6]);
                    resetRegistrations();
                }
    }


    private boolean isReachable(final MachineConnection conn) {
        return !isUnreachable(conn) ;
    }

    /**
     * Opens a throwaway client with 1000 ms session and 500 ms connection timeouts and one retry
     * after 500 ms. The machine counts as reachable only if an exists call on a fixed path
     * completes; whether the node exists does not matter.
     */
    private boolean isUnreachable(final MachineConnection conn) {
        checkNotStopped() ;

        // The machine name and client port are concatenated into the connection string.
        String testHostName = conn.machineName + "" + config.getClientPort();
        boolean unreachable = true ;

        try (
                CuratorFramework testClient = this.clientFactory.newClient(testHostName, 1000, 500, new RetryNTimes(1, 500), null);
        ) {
                    testClient.start();
                    try {
                        testClient.blockUntilConnected(1, TimeUnit.SECONDS);
                        testClient.checkExists().forPath(messages[19]);
                        unreachable = false;
                    } catch (Throwable t) {
                        // a failed connection attempt means the machine cannot be reached
                    }

                } 
        return unreachable;
    }


    /**
     * A reachable machine keeps its client, and Curator reconnects it. An unreachable one is
     * marked unregistered and removed from the ensemble by its recorded ID.
     */
    private synchronized void handleLostConnection( final MachineConnection conn) {

        if ( isUnreachable(conn) ) {

            conn.registered = false;
            logger.debug(conn.machineName + messages[1]);

            removeMachine(conn.machineId);

        } else {
            conn.registered = true;
        }
    }

    /**
     * Iterates the map without locking it; every caller already holds the machineConnections lock.
     */
    private void logConnections() {

        StringBuilder sb = new StringBuilder();
        sb.append(messages[22]);
        for (MachineConnection mc : machineConnections.values()  ) {
            sb.append(mc.toString());
            sb.append(messages[23]);

            if (bailOut) {
                break;
            }
        }
        sb.append(messages[21]);
        logger.debug(sb.toString());
    }

    private void addConnection(MachineConnection conn) {
        synchronized(machineConnections) {
            logger.debug(messages[0] + conn);
            // Stored under the lower-cased name, matching the lookups in getConnection and the
            // listener.
            machineConnections.put(conn.machineName.toLowerCase(), conn);
            if (logger.getLevel() == Level.DEBUG) {
                logConnections();
            }
        }
    }

    private MachineConnection getConnection(String serverName) {
        logger.debug(messages[44] + serverName);
        synchronized(machineConnections) {  
            if (logger.getLevel() == Level.DEBUG) {
                logConnections();
            }
            return machineConnections.get(serverName.toLowerCase());
        }
    }

    /**
     * Returns the existing client for a name, or creates one with a 30 s session and 15 s
     * connection timeout and the shared retry policy. The new client is started without waiting;
     * its ConnectionListener fills machineId and registered once CONNECTED arrives.
     */
    private MachineConnection getOrCreateConnection(String serverName, int port) {
        checkNotStopped();
        MachineConnection conn = getConnection(serverName);

        if (conn == null) {
            logger.debug(messages[20] + serverName);


            // Host name and port are concatenated into the connection string.
            String connectionString = serverName + "" + port;

            CuratorFramework testClient = this.clientFactory.newClient(connectionString, 30000, 15000, this.retryPolicy, null);

            testClient.start();

            testClient.getConnectionStateListenable()
            .addListener(new ConnectionListener(serverName));

            conn = new MachineConnection(serverName, testClient);

            addConnection(conn);

        }
        return conn;
    }


    /**
     * Skips this machine by an exact, case-sensitive name match; a failure on one server is logged
     * so the remaining servers are still tried.
     */
    private void connectToOtherMachines() throws Exception {
        String me = config.getMyMachineName();
        int port = config.getClientPort();

        for (String zkServer: config.getServers()) {
            if (!zkServer.equals(me)) {
                try {
                    getOrCreateConnection(zkServer, port);
                }  catch (Exception e) {
                    logger.debug(e);
                }
                if (bailOut) {
                    return;
                }
            }
        }
    }




    /**
     * Repeated calls do nothing. The flag is set first so every other path stops before resources
     * are closed.
     */
    public synchronized void stopMonitoring() {

        if (stopped  ) {
            return;
        }



        logger.debug(messages[40]);
        this.stopped = true;

        if (monitorThread != null) {
            // The monitor thread sleeps uninterruptibly, so this interrupt does not wake it; it
            // exits after its current sleep and pass, when it sees the stopped flag.
            monitorThread.interrupt();
            monitorThread = null;
        }
        if (nodeCache != null) {
            IOUtils.closeQuietly(nodeCache);
            nodeCache = null;
            logger.debug(messages[36]);
        }


        final MachineConnection conns[];
        synchronized(machineConnections) {
            // The map is snapshotted and cleared under its lock, and the clients are closed
            // afterwards outside the lock.
            conns = machineConnections.values().toArray(new MachineConnection[machineConnections.size()]);
            machineConnections.clear();
        }

        logger.debug(messages[41]);


        if (conns != null) {

            for (MachineConnection conn : conns) {
                logger.debug(messages[38] + conn.toString());
                closeConnection(conn);
            }
            logger.debug(messages[39]);
        }
        logger.debug(messages[37]);
        try {
            config.releaseExternalConnection();
        } catch (Throwable t) {
            logger.debug(t);
        }

    }


    private void closeConnection(MachineConnection conn) {
        logger.debug(messages[18] +  conn);

        // closeQuietly swallows close errors, so one failing client does not stop the others from
        // closing.
        IOUtils.closeQuietly(conn.framework);
    }


    /**
     * The fully qualified local host name and the client port, concatenated.
     */
    private String getLocalConnectionString() {
        return AGSIPUtil.getFQLocalHost() + "" + this.getZkConfig().getClientPort() ;
    }



    /**
     * Makes the map match the local server's ensemble config while holding the map lock
     * throughout. Members in the config get their IDs updated, or a new client unless the member
     * is this machine. Clients for names found neither in the config nor in the site's machine
     * list are closed and removed. For example, with clients for a, b and c and a config listing a
     * and b, c is kept only if the site still knows it.
     */
    private void syncMachinesFromConfig() throws Exception {
        synchronized(machineConnections) {
            if (logger.getLevel() == Level.DEBUG) {
                logger.debug(messages[43]);
                logConnections();
            }

            String testHostName = getLocalConnectionString();

            String currentConfig = null;

            try (
                    CuratorFramework testClient = this.clientFactory.newClient(testHostName, 30000, 1000, new RetryNTimes(3, 1000), null);
            ) {
                        testClient.start();
                        testClient.blockUntilConnected(1, TimeUnit.SECONDS);
                        // Reading the config here also registers a separate BasicWatcher. If the
                        // read fails, the exception reaches syncMachinesWithRetry after the client
                        // is closed.
                        currentConfig = new String(testClient.getZookeeperClient().getZooKeeper().getConfig(new BasicWatcher(), new Stat()));



                    } 


            List<ZooKeeperMachineInfo> machines = config.getMachineInfos(currentConfig);



            TreeSet<String> found = new TreeSet<>();

            for (ZooKeeperMachineInfo machine : machines) {
                found.add(machine.getMachineName().toLowerCase());
                MachineConnection conn = getConnection(machine.getMachineName());
                if (conn != null) {
                    conn.machineId = machine.getMachineID();
                } else if (!machine.getMachineName().equalsIgnoreCase(config.getMyMachineName()) ) {

                    conn = getOrCreateConnection(machine.getMachineName(), config.getClientPort());
                    conn.machineId = machine.getMachineID();
                }
            }


            TreeSet<String> currentMachines = new TreeSet<String>(machineConnections.keySet());


            Set<String> allMachines = getAllMachineNames();

            for (String machine : currentMachines) {
                // found holds lower-cased names and allMachines compares case-insensitively, so
                // differences in case between sources do not cause a removal.
                if (!found.contains(machine.toLowerCase()) && !allMachines.contains(machine) ) {
                    closeConnection(machineConnections.remove(machine));
                }
            }

            if (logger.getLevel() == Level.DEBUG) {
                logger.debug(messages[42]);
                logConnections();
            }

        }

    }


    private Set<String> getAllMachineNames() throws AdminException {
        ServerMachine[] machines = SiteManager.getInstance().getServerMachineManager()
                .getAllServerMachines();
        // Case-insensitive ordering lets syncMachinesFromConfig test lower-cased map keys against
        // names as the site stores them.
        Set<String> ret = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        if (machines != null ) {
            for (ServerMachine machine : machines) {
                ret.add(machine.getMachineName());

                if (bailOut) {
                    return ret;
                }
            }
        }

        return ret ;
    }

    /**
     * Up to five immediate attempts with no pause between them; it stops at the first success, and
     * a final failure is only logged.
     */
    private void syncMachinesWithRetry() {
        int nrTries = 5;
        LOOP: for (int i = 0; i < nrTries; ++i) {
            try {
                syncMachinesFromConfig();
                break LOOP;
            } catch (Exception e) {
                logger.debug(e.getMessage());
                if (bailOut) {
                    break LOOP;
                }
            }
        }
    }

    public void startMonitoring(final CuratorFramework zkClient, String platformServiceReferenceID)   {
        stopped = false;
        // Must be created before connectToOtherMachines, since getOrCreateConnection hands it to
        // each member client.
        retryPolicy = new RetryNTimes(2, 1000);

        try {

            connectToOtherMachines();

            syncMachinesWithRetry();

            // Assigned before waitForConfigChange, which dereferences it; the connection and sync
            // steps above do not use it.
            this.zkClient = zkClient;

            
            
            try {
				// Failures in this block are only logged, so the node cache, monitor thread and
				// config watch still start.
				final String lockPath = messages[15];
				final Stat lockState = zkClient.checkExists().forPath(lockPath);
				
				if (lockState == null) {
					zkClient.create().creatingParentsIfNeeded().forPath(messages[16]);
				}
				
				final State siteStatus = SiteManager.getInstance().getConfigStore().getPlatformServiceStatus(platformServiceReferenceID);
				
				// The site's current platform service status is written as UTF-8 text.
				zkClient.setData().forPath(messages[13], siteStatus.toString().getBytes(StandardCharsets.UTF_8));
			} catch (Throwable t) {
				logger.debug(t);
			}


            nodeCache = new NodeCache(zkClient, messages[14]);

            nodeCache.getListenable().addListener(new StateNodeListener());

            // Passing true builds the initial cached data before start returns.
            nodeCache.start(true);

            // Sleeps a minute before each pass, so the first reconcile happens a minute after
            // start. Any exception, including the one checkNotStopped throws after a stop, is
            // logged and the loop re-checks the stopped flag.
            monitorThread = new Thread(new Runnable() {
            	private static final String message;

            	static {
            	    message = decodeString("", 62, 6, 37, 18, 46);
            	}

				@Override
                public void run() {
                    while (!stopped) {
                        Uninterruptibles.sleepUninterruptibly(1, TimeUnit.MINUTES);

                        try {
                            
                            logger.debug(message);
                            reconcileMachines();
                        } catch (Throwable t ) {
                            logger.debug(t);
                            if (bailOut) {
                                return;
                            }
                        }
                    }

                }

            });
            monitorThread.setName(messages[17]);
            monitorThread.start();

            // Arms the first one-shot watch; ConnectionWatcher re-arms it after each event.
            waitForConfigChange();
        }  catch (Throwable t) { 
            logger.debug(t);
        }
    }

    /**
     * Registers the watcher on the ensemble config, retrying up to 10 times with 5 seconds after
     * each failure, so it can block about 50 seconds. When called from ConnectionWatcher, this
     * wait runs on ZooKeeper's event thread.
     */
    private void waitForConfigChange() {
        LOOP: for (int i =0 ; i < 10; ++i) {

            try {
                zkClient.getZookeeperClient().getZooKeeper().getConfig(watcher, new Stat());
                break LOOP;
            }  catch (Exception e) { 
                Uninterruptibles.sleepUninterruptibly(5, TimeUnit.SECONDS);
            }
            if (bailOut) {
                break LOOP;
            }
        }
    }



    private void reinitializeConfig() {
        // The local server is stopped before the stopped check, so after a stop it stays down and
        // the check throws.
        config.stopLocalServer();
        checkNotStopped();
        config.reinitialize();
        config.startLocalServer();
    }

    private void checkNotStopped() {
        if ( stopped) {
            throw new RuntimeException(messages[45]);
        }
    }


    /**
     * Synchronized on this instance and on the map for the whole pass. The first phase drops
     * clients for machines the site no longer knows and probes the rest. The second phase reads
     * the local ensemble config and reinitializes the local server when its own name is missing,
     * or when an available site machine missing from the config sorts before it.
     */
    private synchronized void reconcileMachines() {
        checkNotStopped();
        logger.debug(messages[30]);

        synchronized(machineConnections) {         
            final MachineConnection conns[] = machineConnections.values().toArray(new MachineConnection[machineConnections.size()]);
            try { 
                ServerMachineManager machineMgr = SiteManager.getInstance().getServerMachineManager();


                for (MachineConnection conn : conns) {
                    // The site no longer knows this machine, so its client is closed and dropped;
                    // it is removed from the ensemble only if its ID is known.
                    if (null == machineMgr.getServerMachine(conn.machineName)) {
                        logger.debug(conn.machineName + messages[31]);
                        closeConnection(conn);
                        machineConnections.remove(conn.machineName.toLowerCase());
                        if (conn.machineId != null ) {
                            removeMachine(conn.machineId);
                        }
                        continue;
                    }


                    // An unreachable member without a known ID is only marked unregistered; its
                    // client stays in the map.
                    if (isUnreachable(conn)) {
                        logger.debug(messages[34] + conn.toString() + messages[27]);
                        conn.registered = false;
                        if (conn.machineId != null) {
                            removeMachine(conn.machineId);
                            closeConnection(conn);
                            machineConnections.remove(conn.machineName.toLowerCase());
                        }

                    } else {
                        logger.debug(conn.machineName + messages[25]);
                        conn.registered = true ;

                    }

                    if (bailOut) {
                        break;
                    }
                }
            } catch (AdminException e1) {
                // A site lookup failure ends the pass before the config phase.
                throw new RuntimeException(e1);
            }



            try (
                    CuratorFramework testClient = this.clientFactory.newClient(getLocalConnectionString(), 1000, 500, new RetryNTimes(1, 500), null);
            ) {
                        testClient.start();
                        testClient.blockUntilConnected(1, TimeUnit.SECONDS);

                        String machineConfig = new String(testClient.getZookeeperClient().getZooKeeper().getConfig( false, new Stat() ));
                        final String myName = config.getMyMachineName().toLowerCase();
                        logger.debug(messages[29] + machineConfig);
                        // Checked by a substring search of the lower-cased config text for this
                        // machine's lower-cased name.
                        if (!machineConfig.toLowerCase().contains( myName )) {


                            logger.debug(messages[32]);

                            reinitializeConfig();


                        } else {

                            final List<ZooKeeperMachineInfo> machines = getZkConfig().getMachineInfos(machineConfig);


                            // Config members other than this machine that have no client yet get
                            // one now.
                            for(ZooKeeperMachineInfo machine: machines) {
                                if (!machine.getMachineName().equalsIgnoreCase( myName ) &&
                                        !machineConnections.containsKey(machine.getMachineName().toLowerCase())) {
                                    logger.debug(messages[26] + machine.getMachineName() + messages[24] + machineConfig);
                                    getOrCreateConnection(machine.getMachineName(), config.getClientPort());
                                }

                                if (bailOut) {
                                    break;
                                }
                            }

                            final Set<String> availableMachines = SiteManager.getInstance().getServerMachineManager().getAvailableServerMachines().keySet();

                            final List<String> inCfgList = new ArrayList<String>();

                            for (ZooKeeperMachineInfo zki : machines) {
                                inCfgList.add( zki.getMachineName().toLowerCase() );
                                if (bailOut) {
                                    break;
                                }
                            }

                            // Only a missing machine that sorts before this one triggers a
                            // reinitialize. For example, if this machine is m2 and the available
                            // machine m1 is not in the config, m1 < m2 and the local server is
                            // reinitialized; a missing m3 triggers nothing. At most one
                            // reinitialize runs per pass unless bailOut is set.
                            for(final String machine : availableMachines) {
                                final String machLC = machine.toLowerCase();
                                if (!machLC.equalsIgnoreCase( myName ) &&
                                        !inCfgList.contains(machLC) &&
                                        machLC.compareTo(myName.toLowerCase()) < 0) {
                                    logger.debug(messages[35] + machine + messages[28]);
                                    reinitializeConfig();
                                    if (!bailOut) {
                                        break;
                                    }
                                }
                                if (bailOut) {
                                    return;
                                }
                            }

                        }

                    } catch (KeeperException ke) {
                        // A ZooKeeper error while reading the local config is treated like a
                        // missing entry and the local server is reinitialized.
                        logger.debug(messages[33]);
                        reinitializeConfig();
                        logger.debug(ke);
                    } catch (Throwable t) { 
                        logger.debug(t);
                    }
        }
    }

    public ZooKeeperConfig getZkConfig() { return config; }

}
