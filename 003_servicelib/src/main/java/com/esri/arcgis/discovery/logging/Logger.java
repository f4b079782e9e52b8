/*
 * Formats records and appends them to files. Each public log call goes either to write, which
 * drops records below the configured level and appends a timestamped line plus any stack trace to
 * the source's .log file, or, for STAT, to stat, which builds one TAB-separated line in the
 * machine's .stat file. Settings are looked up through getConfig on every call, so a running log
 * service's changes take effect at once. All appends from every Logger in the process share one
 * lock.
 */
package com.esri.arcgis.discovery.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.statistics.StatConfig;

/**
 * Writes log records of one source (admin, server, or a named service).
 *
 * <p>Log records go to {@code <log home>/<source>.log}, one line each:
 * {@code <time yyyy-MM-dd'T'HH:mm:ss.SSSZ> TAB <LEVEL> TAB <source> TAB <text>}, where the text of a log code is
 * its constant's name and its parameters ({@link LogCode#message()}, then the extra parameters in brackets);
 * a throwable's stack trace follows on lines that start with a TAB. A record is written when its level
 * is at or after the configured level ({@link LogConfig#getLogLevel()}).
 *
 * <p>{@link Level#STAT} records are statistics: they go, whatever the level, to
 * {@code <statistics folder>/<machine>.stat} (folder from {@link StatConfig#getStatisticsDir()}), one record a line,
 * fields separated by TAB:
 * {@code <time in ms since 1970> TAB <machine> TAB <source> TAB <code name> TAB <value> [TAB <parameter>]...}.
 * The value is a decimal number ({@code NaN} when none was given); TABs and line breaks inside fields are
 * replaced by spaces.
 *
 * <p>The settings are those of the machine's running log service, or else the default ones for the
 * folders the logger was made with.
 */
public class Logger
{
	/**
	 * Shared by all instances, so whole records from different loggers never interleave in a file
	 * written by this process.
	 */
	private static final Object WRITE_LOCK = new Object();
	/**
	 * Host name resolved on first need when no log service supplies one, then reused; volatile so
	 * other threads see the cached value.
	 */
	private static volatile String localMachine;

	private final String source;
	private final String logHome;
	private final LogConfig defaultConfig;

	Logger(String source, String logHome, String statsDir)
	{
		this.source = source;
		this.logHome = logHome;
		this.defaultConfig = LogConfig.defaultLogConfig(logHome, statsDir);
	}

	/** The settings in force: the log service's, or the default ones. */
	public LogConfig getConfig()
	{
		LogService service = LogService.getLogService();
		return service != null ? service.getConfig() : defaultConfig;
	}

	public Level getLevel()
	{
		return getConfig().getLogLevel();
	}

	public void log(Level level, LogCode code, String... params)
	{
		String text = code.message();
		if (params != null && params.length > 0)
			text += " " + Arrays.toString(params);
		if (level == Level.STAT)
			stat(code, Double.NaN, params);
		else
			write(level, text, null);
	}

	public void log(Level level, LogCode code, Throwable t)
	{
		if (level == Level.STAT)
			stat(code, Double.NaN, new String[0]);
		else
			write(level, code.message(), t);
	}

	/** Logs a code with a measured value; as a {@link Level#STAT} record, a statistics record. */
	public void log(Level level, LogCode code, double value, String... params)
	{
		// Outside STAT the value becomes a parameter of the code: value 2.5 with params "a" gives
		// the text "CODE [2.5] [a]".
		if (level == Level.STAT)
			stat(code, value, params);
		else
			log(level, code.params(value), params);
	}

	public void debug(Object message)
	{
		// For a throwable the text is its message, or the string "null" when it has none, and its
		// stack trace follows.
		if (message instanceof Throwable)
			write(Level.DEBUG, String.valueOf(((Throwable) message).getMessage()), (Throwable) message);
		else
			write(Level.DEBUG, String.valueOf(message), null);
	}

	private void write(Level level, String text, Throwable t)
	{
		// Records before the configured level are dropped, e.g. INFO when the level is WARNING.
		if (level.compareTo(getLevel()) < 0)
			return;
		StringBuilder line = new StringBuilder();
		// SimpleDateFormat is not thread-safe, so a new one is made for each record rather than
		// shared.
		line.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date())).append('\t')
			.append(level).append('\t').append(source).append('\t').append(text).append('\n');
		if (t != null)
		{
			StringWriter trace = new StringWriter();
			t.printStackTrace(new PrintWriter(trace));
			// Splitting on any line break (\R) gives every trace line a leading TAB, which tells
			// continuation lines apart from new records.
			for (String l : trace.toString().split("\\R"))
				line.append('\t').append(l).append('\n');
		}
		append(new File(logHome, source + ".log"), line.toString());
	}

	private void stat(LogCode code, double value, String[] params)
	{
		// The settings in force may lack statistics settings; the defaults built for the folder
		// given at construction are used then.
		StatConfig statConfig = getConfig().getStatConfig();
		if (statConfig == null)
			statConfig = defaultConfig.getStatConfig();
		String machine = machineName();
		StringBuilder line = new StringBuilder();
		// The value is appended in Java's double form, e.g. 3.0 for 3, or NaN when no value was
		// given.
		line.append(System.currentTimeMillis()).append('\t').append(field(machine)).append('\t')
			.append(field(source)).append('\t').append(field(code.name())).append('\t').append(value);
		if (params != null)
			for (String p : params)
				line.append('\t').append(field(p));
		line.append('\n');
		append(new File(statConfig.getStatisticsDir(), machine + ".stat"), line.toString());
	}

	private static String field(String s)
	{
		// A null parameter prints as "null". Tabs and line breaks become spaces so that a field
		// cannot split the record's columns or lines.
		return String.valueOf(s).replaceAll("[\\t\\r\\n]", " ");
	}

	private static String machineName()
	{
		LogService service = LogService.getLogService();
		// The log service's machine name wins; the local lookup runs only when there is none.
		if (service != null && service.getMachineName() != null)
			return service.getMachineName();
		if (localMachine == null)
		{
			try
			{
				localMachine = InetAddress.getLocalHost().getCanonicalHostName();
			}
			catch (IOException e)
			{
				// UnknownHostException is an IOException, so an unresolvable host falls back to a
				// fixed name.
				localMachine = "localhost";
			}
		}
		return localMachine;
	}

	private static void append(File file, String text)
	{
		synchronized (WRITE_LOCK)
		{
			File dir = file.getParentFile();
			// A bare file name has no parent folder. A folder that cannot be made shows up as the
			// IOException below.
			if (dir != null)
				dir.mkdirs();
			try (Writer w = new FileWriter(file, true))
			{
				w.write(text);
			}
			catch (IOException e)
			{
				// A record that cannot be written goes to standard error instead, and the failure
				// does not reach the caller.
				System.err.print(text);
			}
		}
	}
}
