/*
 * Runs as the process entry point: main reads the settings, builds the agent, and keeps the main
 * thread waiting until a JVM shutdown hook has stopped the agent. start loads the named observers
 * and plug-ins, runs install, upgrade and beforeStart, then starts the app server and its
 * services, then afterStart and the plug-ins. stop runs the reverse sequence. Each step is
 * isolated, so a failing observer, plug-in or server call is logged and the rest go on.
 */
package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.WSDLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The node agent of this machine: loads the observers and plug-ins named in its settings, starts
 * the site's app server between the observers' beforeStart and afterStart, runs the plug-ins, and
 * on shutdown stops them all again.
 *
 * <p>Settings (a properties file, by default {@value #SETTINGS} beside this class):
 * {@code observers} and {@code plugins} list class names, separated by commas, in calling order;
 * {@code <class name>.<key>=<value>} is a property handed to that class's {@code load};
 * {@code install} and {@code upgrade} (true/false) say whether those steps run before the start;
 * {@code isRunningOnAWS} (true/false) is what {@link NodeAgentContext#isRunningOnAWS()} answers;
 * {@code appServerWaitMinutes} is how long the app server may take to start and stop.
 */
public class NodeAgent {

	public static final String SETTINGS = "nodeagent.properties";

	private final Properties settings;
	private final Logger logger;
	private final List<NodeAgentObserver> observers = new ArrayList<NodeAgentObserver>();
	private final List<NodeAgentPlugin> plugins = new ArrayList<NodeAgentPlugin>();
	private ScheduledExecutorService periodicTasks;
	/**
	 * Set once the app server start has been attempted; stop does nothing before then and runs at
	 * most once per start.
	 */
	private boolean serverStarted = false;

	public NodeAgent(Properties settings) {
		this.settings = settings;
		new File(PathFinder.getArcGISHomeDir()).mkdirs();
		this.logger = LoggerFactory.getLogger("nodeagent", PathFinder.getDefaultLogHomeDir(),
				PathFinder.getEtcDir(true), PathFinder.getDefaultStatsDir());
		PathFinder.getArcGISLibDir(true);
		File wsdl = new File(PathFinder.getXmlSchemaDir(), WSDLUtil.CATALOG_WSDL);
		wsdl.getParentFile().mkdirs();
		// The WSDL catalog is copied from the class path only when it is absent, so an existing
		// file is never replaced; a failed copy ends construction with UncheckedIOException.
		if (!wsdl.exists()) {
			try (InputStream in = WSDLUtil.class.getResourceAsStream(WSDLUtil.CATALOG_WSDL)) {
				Files.copy(in, wsdl.toPath());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public static Properties readSettings() throws IOException {
		Properties settings = new Properties();
		try (InputStream in = NodeAgent.class.getResourceAsStream(SETTINGS)) {
			settings.load(in);
		}
		return settings;
	}

	public static void main(String[] args) throws Exception {
		final NodeAgent agent = new NodeAgent(readSettings());
		final CountDownLatch stopped = new CountDownLatch(1);
		// The hook runs at JVM exit, and counting the latch down after stop lets main finish.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			agent.stop();
			stopped.countDown();
		}));
		// When start refuses, exit runs the hook, whose stop returns at once because the server
		// never started.
		if (!agent.start())
			System.exit(1);
		stopped.await();
	}

	/** @return false when an observer's beforeStart stopped the start */
	public synchronized boolean start() {
		// A single context shared by every observer and plug-in.
		NodeAgentContext context = new NodeAgentContext(logger, flag("isRunningOnAWS"));
		for (String name : list("observers")) {
			NodeAgentObserver observer = load(name, NodeAgentObserver.class, context);
			// A class that fails to load is skipped, and the others still run.
			if (observer != null)
				observers.add(observer);
		}
		for (String name : list("plugins")) {
			NodeAgentPlugin plugin = load(name, NodeAgentPlugin.class, context);
			if (plugin != null)
				plugins.add(plugin);
		}
		if (flag("install")) {
			// Observers install before plug-ins; upgrade runs for observers only.
			each(observers, "install", o -> { o.install(); return true; });
			each(plugins, "install", p -> { p.install(); return true; });
		}
		if (flag("upgrade"))
			each(observers, "upgrade", o -> { o.upgrade(); return true; });

		// Returns before the app server is touched; the loaded observers and plug-ins stay in
		// their lists.
		if (!each(observers, "beforeStart", NodeAgentObserver::beforeStart))
			return false;

		// A site that is not ready only logs a warning; the server still starts.
		if (!SiteManager.getInstance().isSiteReady())
			logger.log(Level.WARNING, NodeAgentLogCode.SITE_NOT_READY, PathFinder.getEtcDir(false));
		appServer("start", server -> server.start(null, null, waitMinutes()));
		appServer("initializeAllServices", AppServer::initializeAllServices);
		// Set even when the start or initialization failed, so stop still cleans up.
		serverStarted = true;
		each(observers, "afterStart", o -> { o.afterStart(); return true; });

		// One thread serves all periodic plug-ins, so their runs never overlap and a long run
		// delays the others.
		periodicTasks = Executors.newSingleThreadScheduledExecutor();
		each(plugins, "start", p -> {
			if (!p.isPeriodicTask()) {
				p.start();
				return true;
			}
			// The first run is immediate, then each follows the interval in minutes after the
			// previous one ends. A periodic plug-in must implement Runnable, or every run logs a
			// ClassCastException.
			periodicTasks.scheduleWithFixedDelay(() -> run(p), 0, p.getPeriodicInterval(), TimeUnit.MINUTES);
			return true;
		});
		return true;
	}

	/** One run of a periodic plug-in; a failing run is logged and the next one still comes. */
	private void run(NodeAgentPlugin plugin) {
		try {
			((Runnable) plugin).run();
		} catch (RuntimeException | LinkageError e) {
			logger.log(Level.SEVERE, NodeAgentLogCode.PLUGIN_FAILED.params(plugin.getClass().getName(), "run"), e);
		}
	}

	public synchronized void stop() {
		if (!serverStarted)
			return;
		serverStarted = false;
		each(observers, "beforeStop", o -> { o.beforeStop(); return true; });
		// Periodic runs are interrupted after the observers' beforeStop and before the plug-ins
		// are stopped.
		periodicTasks.shutdownNow();
		each(plugins, "stop", p -> { p.stop(); return true; });
		// Services are cleaned before the server stops.
		appServer("cleanAllServices", server -> server.cleanAllServices(null, null));
		appServer("stop", server -> server.stop(null, null, waitMinutes()));
		each(observers, "afterStop", o -> { o.afterStop(); return true; });
	}

	/** Creates the named observer or plug-in and loads it with its properties; null if that fails. */
	private <T> T load(String className, Class<T> type, NodeAgentContext context) {
		try {
			// A class of the wrong type fails the cast and is logged like any other load failure.
			T target = type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
			Map<String, String> properties = new HashMap<String, String>();
			// Only keys with the class name and a dot in front are handed on, with that prefix
			// cut: a.B.timeout=5 reaches class a.B as timeout=5.
			for (String key : settings.stringPropertyNames())
				if (key.startsWith(className + "."))
					properties.put(key.substring(className.length() + 1), settings.getProperty(key));
			// An object of both kinds is loaded as an observer.
			if (target instanceof NodeAgentObserver)
				((NodeAgentObserver) target).load(properties, context);
			else
				((NodeAgentPlugin) target).load(properties, context);
			return target;
		} catch (Exception | LinkageError e) {
			logger.log(Level.SEVERE, NodeAgentLogCode.PLUGIN_FAILED.params(className, "load"), e);
			return null;
		}
	}

	private interface ServerCall {
		void run(AppServer server) throws Exception;
	}

	/** Calls the app server; a failure is logged with its phase and the node agent goes on. */
	private void appServer(String phase, ServerCall call) {
		try {
			call.run(AppServer.getInstance());
		} catch (Exception | LinkageError e) {
			logger.log(Level.SEVERE, NodeAgentLogCode.APP_SERVER_FAILED.params(phase), e);
		}
	}

	private interface Step<T> {
		boolean run(T target);
	}

	/**
	 * Calls the step on each target in turn; a failing one is logged and the others still run. A failure in
	 * beforeStart counts as false: it stops the start.
	 */
	private <T> boolean each(List<T> targets, String phase, Step<T> step) {
		boolean all = true;
		for (T target : targets) {
			try {
				// &= still runs the step on every target after one has returned false.
				all &= step.run(target);
			} catch (RuntimeException | LinkageError e) {
				logger.log(Level.SEVERE, NodeAgentLogCode.PLUGIN_FAILED.params(target.getClass().getName(), phase), e);
				// Outside beforeStart this adds true, so failures in other phases never change the
				// result.
				all &= !"beforeStart".equals(phase);
			}
		}
		return all;
	}

	private List<String> list(String key) {
		List<String> names = new ArrayList<String>();
		// " a, ,b " gives [a, b], and a missing key gives an empty list.
		for (String name : settings.getProperty(key, "").split(","))
			if (!name.trim().isEmpty())
				names.add(name.trim());
		return names;
	}

	private boolean flag(String key) {
		// A missing key reads as false; parseBoolean ignores case, so TRUE counts.
		return Boolean.parseBoolean(settings.getProperty(key, "false").trim());
	}

	private long waitMinutes() {
		// Defaults to 1 minute; a value that is not a number throws inside the app server call,
		// where it is logged.
		return Long.parseLong(settings.getProperty("appServerWaitMinutes", "1").trim());
	}
}
