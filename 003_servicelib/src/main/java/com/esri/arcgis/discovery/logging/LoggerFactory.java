/*
 * Builds a new Logger on every call. The source name sets the log file name, so loggers made with
 * the same name and folder append to the same file under the shared lock.
 */
package com.esri.arcgis.discovery.logging;

/** Makes the loggers of the admin side, the server side and of single services. */
public class LoggerFactory
{
	private static final String ADMIN = "admin";
	private static final String SERVER = "server";

	private LoggerFactory()
	{
	}

	public static Logger getAdminLogger(String logHomeDir, String etcDir, String statsDir)
	{
		return new Logger(ADMIN, logHomeDir, statsDir);
	}

	public static Logger getServerLogger(String logHomeDir, String etcDir, String statsDir)
	{
		return new Logger(SERVER, logHomeDir, statsDir);
	}

	/** A logger whose source is the given name (e.g. a service's full name). */
	public static Logger getLogger(String name, String logHomeDir, String etcDir, String statsDir)
	{
		return new Logger(name, logHomeDir, statsDir);
	}
}
