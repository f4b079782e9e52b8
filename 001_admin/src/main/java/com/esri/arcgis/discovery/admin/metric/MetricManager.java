/*
 * Manages metric definitions held in the config store, builds metric reports from statistics
 * files, and pushes statistics settings to the site's server machines. One shared instance is
 * reached through getInstance, and initialize must run before the store-backed methods, because
 * the store field starts out null. Adding, editing and deleting a metric each lock that metric's
 * name in the store, with a timeout read from admin properties, and release the lock in a finally
 * block. getMetricReport picks a time window and bucket size from the metric's since value and
 * then fills a MetricReport from usage, instance and lifecycle statistics readers.
 * updateStatConfig first saves the new settings and then runs one task per machine in parallel; a
 * remote machine whose update fails is flagged for later synchronization.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.statistics.Filter;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatType;
import com.esri.arcgis.discovery.statistics.StatisticsReader;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Implements ResourceManager, so the site drives it through initialize, refresh, cleanup and
 * getConfigStore alongside the other managers.
 */
public class MetricManager implements ResourceManager
{
    // XOR keys of the encoded string tables
    private final static int[] STRING_KEY = { 47, 25, 48, 113, 99 };
    /**
     * Used only to build LOG_PREFIX, which is kept apart from the STRINGS table.
     */
    private final static int[] TASK_STRING_KEY = { 33, 113, 122, 11, 117 };
    /**
     * Built once when the class loads; tr reads entries 0 to 26 of this table by position.
     */
    private final static String[] STRINGS = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "" }, STRING_KEY);
    /**
     * Placed before the machine name in the debug line that each remote update task writes.
     */
    private final static String LOG_PREFIX = decode("", TASK_STRING_KEY);
    /**
     * Stays null until initialize sets it; the metric methods and cleanup dereference it without
     * checking first.
     */
    private ConfigStore store = null;
    /**
     * Besides writing messages, this logger supplies the LogConfig that updateStatConfig changes
     * and saves, and the fallback StatConfig used by getStatConfig.
     */
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    /**
     * The property holds minutes, which are turned into milliseconds; for example, a value of 5
     * gives 5 * 60 * 1000 = 300000. A non-numeric value makes construction fail with a
     * NumberFormatException.
     */
    private long lockTimeout = Long.parseLong(AdminProperties.get(tr(1))) * 60L * 1000L;
    private String adminSetting = AdminProperties.get(tr(0));
    /**
     * Copied from the store in initialize.
     */
    private String password;

    /**
     * XORs each character with the key entry at the same position modulo the key length, so with a
     * five-entry key, character 7 uses key[2]. The result is interned, so equal results share one
     * String instance.
     */
    private static String decode(String encoded, int[] key)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }

    /**
     * Keeps the input order, so each position in the result matches the index that tr uses.
     */
    private static String[] decodeAll(String[] encoded, int[] key)
    {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            decoded[i] = decode(encoded[i], key);
        }
        return decoded;
    }

    /**
     * An index outside the table throws ArrayIndexOutOfBoundsException.
     */
    private static String tr(int index)
    {
        return STRINGS[index];
    }
    
    /**
     * The instance is built on the first getInstance call; JVM class initialization runs once, so
     * concurrent first callers still share one MetricManager.
     */
    private static class InstanceHolder
    {
        private static final MetricManager instance = new MetricManager();
    }

    public static MetricManager getInstance()
    {
        return InstanceHolder.instance;
    }

    /**
     * A null store is rejected by Args.checkForNull. Calling this again replaces the store and
     * re-reads the site password.
     */
    @Override
    public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException
    {
        Args.checkForNull(configStore);
        this.store = configStore;
        this.password = configStore.getSitePassword();
    }

    /**
     * Does nothing; the store set by initialize stays in use.
     */
    @Override
    public void refresh(ConfigStore configStore) throws AdminException
    {

    }

    /**
     * Deletes the metrics one by one through deleteMetric, so each deletion is locked and logged.
     * The first failure stops the loop and is rethrown, and any metrics after it are left in
     * place.
     */
    @Override
    public void cleanup() throws AdminException
    {
        try
        {
            for (Metric metric : store.getAllMetrics())
            {
                deleteMetric(metric.getMetricName());
            }
        }
        catch (AdminException ae)
        {
            logger.debug(ae.getLocalizedMessage());
            throw ae;
        }
        catch (Exception e)
        {
            logger.debug(e.getLocalizedMessage());
            throw new AdminException(e);
        }
    }

    /**
     * Locks the name, removes the metric and logs success. A failure is logged as SEVERE; an
     * AdminException is rethrown as it is, and any other exception is wrapped with the
     * METRIC_DELETE_FAILED code.
     */
    public void deleteMetric(String metricName) throws AdminException
    {
        Args.checkForNull(metricName);
        try
        {
            store.acquireMetricLock(metricName, lockTimeout);
            store.removeMetric(metricName);
            logger.log(Level.INFO, AgsadminLogCode.METRIC_DELETE_SUCCEEDED.params(metricName));
        }
        catch (AdminException ae)
        {
            logger.log(Level.SEVERE, AgsadminLogCode.METRIC_DELETE_FAILED.params(metricName), ae);
            throw ae;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, AgsadminLogCode.METRIC_DELETE_FAILED.params(metricName), e);
            throw new AdminException(AgsadminLogCode.METRIC_DELETE_FAILED.params(metricName), e);
        }
        finally
        {
            // Runs on every path, including when acquiring the lock threw, so that a failed
            // removal does not leave the name locked.
            if (store != null && metricName != null)
                store.releaseMetricLock(metricName);
        }

    }

    @Override
    public ConfigStore getConfigStore()
    {
        return store;
    }

    /**
     * Returns the store's array directly; store failures are logged and surfaced as
     * AdminException.
     */
    public Metric[] getAllMetrics() throws AdminException
    {
        try
        {
            return store.getAllMetrics();
        }
        catch (AdminException ae)
        {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, ae);
            throw ae;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
        }
    }
    
    /**
     * Any failure, including a name that is already taken, is logged and rethrown wrapped with
     * METRIC_CREATION_FAILED, so the caller always sees a creation failure rather than the bare
     * cause.
     */
    public void addMetric(Metric metric) throws AdminException
    {
        try
        {
            logger.log(Level.INFO, AgsadminLogCode.CREATING_METRIC.params(metric.getMetricName()));
            putMetric(metric, true);
            logger.log(Level.INFO, AgsadminLogCode.METRIC_CREATED.params(metric.getMetricName()));
        }
        catch (Exception e)
        {
            LogCode lc = AgsadminLogCode.METRIC_CREATION_FAILED.params(metric.getMetricName());
            logger.log(Level.SEVERE, lc, e);
            throw new AdminException(lc, e);
        }

    }
    
    /**
     * The existence check and the write both run while the name's lock is held, so two concurrent
     * adds of one name cannot both pass the check. With checkForExistence false, an existing
     * metric is overwritten.
     */
    private void putMetric(Metric metric, boolean checkForExistence) throws Exception
    {
        Args.checkForNull(metric);
        try
        {
            store.acquireMetricLock(metric.getMetricName(), lockTimeout);
            if (checkForExistence && store.existsMetric(metric.getMetricName()))
            {
                String msg = AgsadminLogCode.METRIC_ALREADY_EXISTS.params(metric.getMetricName()).message();
                logger.log(Level.SEVERE, AgsadminLogCode.METRIC_ALREADY_EXISTS.params(metric.getMetricName()));
                // This plain Exception is caught just below and wrapped in an AdminException that
                // carries the METRIC_ALREADY_EXISTS message.
                throw new Exception(msg);
            }
            store.putMetric(metric);
        }
        catch (AdminException ae)
        {
            throw ae;
        }
        catch (Exception e)
        {
            throw new AdminException(e);
        }
        finally
        {
             // The lock is released whether the write succeeded, failed, or the name was already
             // taken.
             if (store != null && metric.getMetricName() != null)
                 store.releaseMetricLock(metric.getMetricName());
        }
    }
    
    /**
     * Passes through whatever the store returns; unlike requireMetric, this does not reject a
     * missing metric.
     */
    public Metric getMetric(String MetricName) throws AdminException
    {
        Args.checkForNull(MetricName);
        try
        {
            return store.getMetric(MetricName);
        }
        catch (AdminException ae)
        {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(MetricName), ae);
            throw ae;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(MetricName), e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(MetricName), e);
        }
    }
    
    /**
     * Turns a missing metric into an AdminException carrying the METRIC_DOES_NOT_EXIST message, so
     * callers can use the result without a null check.
     */
    private Metric requireMetric(String name) throws AdminException
    {
        Metric metric = store.getMetric(name);
        if (metric == null)
            throw new AdminException(AgsadminLogCode.METRIC_DOES_NOT_EXIST.params(name).message());
        return metric;
    }

    /**
     * First checks that the old metric exists, then copies every field of the new metric onto the
     * old object and writes that object back. When the name changes, the lock, the log messages
     * and the stored record all use the new name.
     */
    public void updateMetric(Metric oldMetric, Metric newMetric) throws AdminException
    {
        String metricName = newMetric.getMetricName();
        try
        {
            requireMetric(oldMetric.getMetricName());
            oldMetric.setName(metricName);
            oldMetric.setSince(newMetric.getSince());
            oldMetric.setDateRange(newMetric.getDateFrom(), newMetric.getDateTo());
            oldMetric.setAggregationInterval(newMetric.getAggregationInterval());
            oldMetric.setMetadata(newMetric.getMetadata());
            oldMetric.setMetricQueries(newMetric.getMetricQueries());
            oldMetric.setJson(newMetric.getJson());
            // The lock is taken only around the store write, after the fields have already been
            // copied.
            store.acquireMetricLock(metricName, lockTimeout);
            store.putMetric(oldMetric);
            logger.log(Level.INFO, AgsadminLogCode.METRIC_EDIT_SUCCEEDED.params(metricName));
        }
        catch (AdminException ae)
        {
            logger.log(Level.SEVERE, AgsadminLogCode.METRIC_EDIT_FAILED.params(metricName), ae);
            throw ae;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, AgsadminLogCode.METRIC_EDIT_FAILED.params(metricName), e);
            throw new AdminException(AgsadminLogCode.METRIC_EDIT_FAILED.params(metricName), e);
        }
        finally
        {
             if (store != null && metricName != null)
                 store.releaseMetricLock(metricName);
        }
    }
    
    /**
     * Starts from the logger's own StatConfig as a fallback. That value is replaced by the config
     * store's setting, or by the defaults for the stats directory when the store has none. If
     * reading the store throws, the logger's value is returned and the error is only logged at
     * debug level.
     */
    public StatConfig getStatConfig()
    {
        StatConfig config = logger.getConfig().getStatConfig();
        try
        {
            ConfigStore cs = ConfigStoreFactory.getConfigStore();
            LogConfig lc = cs.getLogConfig();
            config = lc.getStatConfig();
            
            if (config == null)
                config = StatConfig.defaultStatConfig(PathFinder.getDefaultStatsDir());
        }
        catch (Exception e)
        {
            logger.debug(tr(6) + e.getLocalizedMessage());
        }
        return config;
    }

    /**
     * Returns every machine registered with the site, which is the default target list for
     * updateStatConfig.
     */
    private ServerMachine[] getServerMachines() throws AdminException
    {
        return SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
    }
    
    /**
     * Applies the new settings to every server machine in the site.
     */
    public void updateStatConfig(StatConfig statConfig) throws AdminException
    {
        updateStatConfig(Arrays.asList(getServerMachines()), statConfig);
    }

    /**
     * Works in two phases: it saves the settings to the config store, failing the whole call if
     * that save fails, and then pushes them to each machine. Errors in the second phase are only
     * logged, so the call returns normally even when some machines were not updated.
     */
    public void updateStatConfig(List<ServerMachine> machines, StatConfig newConfig) throws AdminException
    {
        List<MachineStatConfigTask> tasks = new ArrayList<MachineStatConfigTask>();
        try
        {
            // save the logging config in datastore
            ConfigStore cs = ConfigStoreFactory.getConfigStore();
            LogConfig lc = logger.getConfig();
            lc.setStatConfig(newConfig);
            cs.putLogConfig(lc);
        }
        catch (Exception e)
        {
            LogCode ls = AgsadminLogCode.LOGSETTING_SAVE_FAIL;
            logger.log(Level.WARNING, ls, e);
            throw new AdminException(ls, e);
        }

        // If the fully qualified local host name cannot be resolved, this default is kept. It is
        // used only to tell the local machine apart from remote ones.
        String host = tr(3);
        try
        {
            host = AGSIPUtil.getFQLocalHost();
        }
        catch (Exception e)
        {
            // keep the default host
        }
        for (ServerMachine m : machines)
        {
            tasks.add(new MachineStatConfigTask(m, newConfig, host));
        }
        // All tasks run together through CallableUtil with a 120-second limit.
        if (tasks.size() > 0)
        {
            try
            {
                List<Future<MachineStatConfigTask>> results = CallableUtil.execute(tasks, 120L, TimeUnit.SECONDS);
                // Each Future hands back the task itself, so a non-null stored exception marks
                // that machine as failed.
                for (Future<MachineStatConfigTask> f : results)
                {
                    // An exception from f.get is swallowed, so one bad result does not stop the
                    // remaining machines from being checked.
                    try
                    {
                        MachineStatConfigTask task = f.get();
                        if (task.getException() != null)
                        {
                            // A local failure is only logged, without a stack trace. A remote
                            // failure is logged with its cause and also flagged so that its
                            // settings can be synchronized later.
                            if (task.machineName.equalsIgnoreCase(host))
                            {
                                logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(task.machineName));
                            }
                            else
                            {
                                logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(task.machineName), task.getException());
                                // since we have failed to update this machine's logconfig, we will mark it for log configuration synchronization at a later stage
                                SiteManager.getInstance().getServerMachineManager().setSynchronizeFlag(true, task.machineName, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(task.machineName).message() + task.getException());
                            }
                        }
                    }
                    catch (Exception e)
                    {// ignore
                    }
                }
            }
            catch (InterruptedException ie)
            {
                // On interruption, the settings already saved to the config store stay in place
                // and only a warning is logged.
                logger.log(Level.WARNING, AgsadminLogCode.LOG_CONFIG_UDPATE_INTERRUPTED, ie);
            }
        }
    }

    /**
     * Changes the logger's LogConfig in place and applies it through the local log service MXBean.
     * If that bean cannot be found, the problem is logged as SEVERE and no exception is thrown.
     */
    public void updateStatConfigLocal(StatConfig statconfig) throws AdminException
    {
        LogConfig logConfig = logger.getConfig();
        logConfig.setStatConfig(statconfig);

        LogServiceMXBean logService = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
        if (logService != null)
        {
            logService.configure(logConfig);
        }
        else
        {
            logger.log(Level.SEVERE, AgsadminLogCode.LOG_SERVICE_INACCESSIBLE);
        }
    }


    /**
     * Returns null when the site is not configured. The remote task then fails when it calls
     * updateStatsLocal on the null client, and call() records that failure as the task's
     * exception.
     */
    private AdminClient getAdminClient(String machineName) throws Exception
    {
        AdminClient client = null;
        SiteManager sm = SiteManager.getInstance();

        if (sm.isSiteConfigured())
        {
            ServerMachine serverMachine = sm.getServerMachineManager().getServerMachine(machineName);
            client = new AdminClient(serverMachine.getAdminURL(), AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore()));
        }
        return client;
    }
    
    /**
     * Uses the configured statistics directory when one is available, otherwise the default one,
     * and opens the store in a fixed subfolder under it. On failure, a RuntimeException with a
     * fixed message is thrown and the original cause is not attached.
     */
    private StatisticsStore createStatisticsStore()
    {
        String path = StatConfig.defaultStatConfig(PathFinder.getDefaultStatsDir()).getStatisticsDir();
        StatConfig config = getStatConfig();
        if (config != null)
            path = config.getStatisticsDir();
        
        try
        {
            StatisticsStore store = new StatisticsStore(path + File.separator + tr(5));
            store.setLogger(logger);
            return store;
        }
        catch (Exception e)
        {
            String errMsg = tr(4);
            logger.debug(errMsg);
            throw new RuntimeException(errMsg);
        }
    }
    
    /**
     * Works in order: it picks the data window and the bucket length in minutes, gathers resources
     * and metric types from all queries, and then lets each matching statistics reader add its
     * data to the report. Every exception, including AdminException, is rethrown as an
     * AdminException whose message holds the full stack trace.
     */
    public MetricReport getMetricReport(Metric metric, Filter filter) throws Exception
    {
        try
        {
            Args.checkForNull(tr(17), metric);
            Args.checkForNull(tr(10), filter);

            MetricReport metricReport = null;
            TimeSpan[] timeSpans = null;
            StatConfig config = getStatConfig();
            int samplingInterval = config.getSamplingInterval();
            // Sampling interval in milliseconds; for example, a 5-minute interval gives 300000.
            long millis = samplingInterval * 60000;
            // Rounds the current time down to a sampling boundary; with 5-minute sampling, a clock
            // of 10:07:30 gives 10:05:00, so windows end on a full sample.
            long now = (long) Math.floor(System.currentTimeMillis() / millis) * millis;
            // Every branch below that does not throw overwrites this value.
            int aggregationInterval = 60;

            TimeSpan dataTimespan;
            String since = metric.getSince();
            // The fixed windows and their bucket lengths are 1 hour with 5 minutes, 24 hours with
            // 30 minutes, 7 days with 240 minutes, 30 days with 1440 minutes, and 365 days with
            // 10080 minutes. A custom range takes its dates from the metric, and any other since
            // value throws.
            if (since.equals(tr(15)))
            {
                dataTimespan = new TimeSpan(now - 1 * 60 * 60 * 1000, now);
                aggregationInterval = 5;
            }
            else if (since.equals(tr(26)))
            {
                dataTimespan = new TimeSpan(now - 24 * 60 * 60 * 1000, now);
                aggregationInterval = 30;
            }
            else if (since.equals(tr(16)))
            {
                dataTimespan = new TimeSpan(now - 7 * 24 * 60 * 60 * 1000, now);
                aggregationInterval = 240;
            }
            else if (since.equals(tr(24)))
            {
                // The 30L literal makes this product long arithmetic, because 30 days in
                // milliseconds (2592000000) is larger than the int maximum.
                dataTimespan = new TimeSpan(now - 30L * 24 * 60 * 60 * 1000, now);
                aggregationInterval = 24 * 60;
            }
            else if (since.equals(tr(21)))
            {
                dataTimespan = new TimeSpan(now - 365L * 24 * 60 * 60 * 1000, now);
                aggregationInterval = 7 * 24 * 60;
            }
            else if (since.equals(tr(18)))
            {
                // The bucket length follows the span's size using the same thresholds as the fixed
                // windows; for example, a 2-hour range (7200000 ms) is at least one hour but under
                // one day, so it gets 30-minute buckets.
                dataTimespan = new TimeSpan(metric.getDateFrom(), metric.getDateTo());
                if (dataTimespan.size() < 3600000)
                    aggregationInterval = 5;
                else if (dataTimespan.size() < 86400000)
                    aggregationInterval = 30;
                else if (dataTimespan.size() < 604800000)
                    aggregationInterval = 240;
                else if (dataTimespan.size() < 2592000000L)
                    aggregationInterval = 24 * 60;
                else
                    aggregationInterval = 7 * 24 * 60;
            }
            else
            {
                throw new AdminException(tr(9) + metric.getMetricName() + tr(22));
            }

            // A value of -1 means the metric sets no interval of its own, so the value chosen
            // above is kept.
            if (metric.getAggregationInterval() != -1)
                aggregationInterval = metric.getAggregationInterval();
            
            // Keeps buckets from being shorter than the sampling interval; for example, 5-minute
            // buckets with 15-minute sampling become 15-minute buckets.
            if (aggregationInterval < samplingInterval)
                aggregationInterval = samplingInterval;// cannot be finer than the sampling interval
            
            // These buckets, each aggregationInterval minutes long, are passed to every usage and
            // instance reader below.
            timeSpans = dataTimespan.splitByMinutes(aggregationInterval);

            // The sets merge resources and types from all queries and drop duplicates, so each
            // resource is read once.
            HashSet<String> resources = new HashSet<String>();
            HashSet<String> metrictypes = new HashSet<String>();
            MetricQuery[] queries = metric.getMetricQueries();
            for (MetricQuery q : queries)
            {
                resources.addAll(Arrays.asList(q.resources));
                metrictypes.addAll(Arrays.asList(q.metrictypes));
            }

            // When this metric type is requested, the whole window becomes a single bucket instead
            // of the split list.
            if (metrictypes.contains(tr(19)))
                timeSpans = new TimeSpan[] { dataTimespan };
            
            metricReport = new MetricReport(resources, timeSpans, metric);
            
            // A new store is opened for each report; a RuntimeException from it is caught below
            // and wrapped like any other error.
            StatisticsStore statisticsStore = createStatisticsStore();
            HashMap result = null;
            // Usage readers are consulted only when some requested type starts with the usage
            // prefix checked by hasUsageStats.
            if (hasUsageStats(metrictypes))
            {
                // read usage stats
                List<StatisticsReader> usageReaderList = statisticsStore.getReaders(StatType.USAGE_STAT);
                for (StatisticsReader r : usageReaderList)
                {
                    // filter out unused stats if necessary
                    if (r.getTimeSpan().overlaps(dataTimespan) && ((filter.getMachineNames().isEmpty()) || (!filter.getMachineNames().isEmpty() && filter.getMachineNames().contains(r.getMachineName()))))
                    {
                        result = r.getData(resources, timeSpans);
                        if (result != null)
                            metricReport.addMachineData(result);
                    }
                }
            }
            
            // Instance readers are used for either of two types and use the same rules as the
            // usage readers: the reader's span must overlap the window, and an empty machine list
            // in the filter accepts every machine.
            if (metrictypes.contains(tr(12)) || metrictypes.contains(tr(25)))
            {
                List<StatisticsReader> instanceReaderList = statisticsStore.getReaders(StatType.INSTANCE_STAT);
                for (StatisticsReader r : instanceReaderList)
                {
                    // filter out unused stats if necessary
                    if (r.getTimeSpan().overlaps(dataTimespan) && ((filter.getMachineNames().isEmpty()) || (!filter.getMachineNames().isEmpty() && filter.getMachineNames().contains(r.getMachineName()))))
                    {
                        result = r.getData(resources, timeSpans);
                        if (result != null)
                            metricReport.addMachineData(result);
                    }
                }
            }
            
            // Lifecycle readers get no time-window or machine filter; they receive only resources
            // with a given prefix. The report is sorted even when no such resource exists.
            if (metrictypes.contains(tr(13)) || metrictypes.contains(tr(7)))
            {
                Set<String> lcResources = new HashSet<String>();
                for (String resource : resources)
                {
                    if (resource.startsWith(tr(23)))
                        lcResources.add(resource);
                }
                if (lcResources.size() != 0)
                {
                    // read lifecylces stats
                    List<StatisticsReader> lifeCylceStatsReaderList = statisticsStore.getReaders(StatType.LIFECYCLE_STAT);
                    for (StatisticsReader r : lifeCylceStatsReaderList)
                    {
                        result = r.getLifecycleData(lcResources);
                        if (result != null)
                            metricReport.addMachineLifecycleData(result);
                    }
                }
                metricReport.sort();
            }
            if (metrictypes.contains(tr(11)))
            {
                // This type must be the only one requested; combining it with any other type
                // throws.
                if (metrictypes.size() > 1)
                    throw new AdminException(tr(8));
                
                Set<String> lcResources = new HashSet<String>();
                for (String resource : resources)
                {
                    if (resource.startsWith(tr(20)) && resource.endsWith(""))
                        lcResources.add(resource);
                }
                if (lcResources.size() != 0)
                {
                    List<StatisticsReader> lifeCylceStatsReaderList = statisticsStore.getReaders(StatType.LIFECYCLE_STAT);
                    for (StatisticsReader r : lifeCylceStatsReaderList)
                    {
                        result = r.getLifecycleData(lcResources);
                        if (result != null)
                            metricReport.addMachineLifecycleData(result);
                    }
                }
                metricReport.sort();
            }
            return metricReport;
        }
        catch (Exception e)
        {
            // The stack trace is rendered into text so that it becomes part of the message the
            // caller receives.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            logger.log(Level.WARNING, AgsadminLogCode.METRIC_GATHERING_FAILED.params(e.getMessage()), e);
            throw new AdminException(tr(14) + sw.toString(), e);
        }
    }
    
    /**
     * Returns true as soon as one type has the usage prefix; an empty set gives false.
     */
    private boolean hasUsageStats(Set<String> types)
    {
        for (String type : types)
        {
            if (type.startsWith(tr(2)))
                return true;
        }
        
        return false;
    }

    /**
     * Returns itself from call, so each Future carries the machine name and any failure together.
     * Being an inner class, it uses the enclosing manager's logger and update methods.
     */
    private class MachineStatConfigTask implements Callable<MachineStatConfigTask>
    {
        private String machineName;
        private StatConfig statConfig;
        /**
         * Stays null when the update succeeded; the collecting loop in updateStatConfig reads it.
         */
        private Exception exception = null;
        private String localHost;

        MachineStatConfigTask(ServerMachine m, StatConfig statConfig, String localHost)
        {
            this.machineName = m.getMachineName();
            this.statConfig = statConfig;
            this.localHost = localHost;
        }

        public Exception getException()
        {
            return exception;
        }

        @Override
        public MachineStatConfigTask call()
        {
            try
            {
                // The machine is matched to the local host name ignoring case; the local one is
                // updated directly, and any other machine is updated through its admin client.
                if (machineName.equalsIgnoreCase(localHost))
                {
                    updateStatConfigLocal(statConfig);
                }
                else
                {
                    logger.debug(LOG_PREFIX + machineName);
                    getAdminClient(machineName).updateStatsLocal(statConfig);
                }
            }
            catch (Exception e)
            {
                // The exception is stored rather than thrown, so the Future always completes
                // normally and the caller decides how to report the failure.
                exception = e;
            }
            return this;
        }
    }
}
