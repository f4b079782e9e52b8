/*
 * Talks to a machine's administrative API in two ways. The "Local" operations, getServiceStats and
 * isAppServerStartedOnMachine go through call. call posts a form to the machine at adminURL and
 * turns failed connections, non-2xx answers and JSON error replies into AdminClientException. The
 * other getters ignore the URL and token and read this process's SiteManager and its config store,
 * so the no-argument constructor is enough for them.
 */
package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Calls the administrative API of another machine of the site. Each operation is a form POST to
 * <code>adminURL/operation</code> with the admin token and <code>f=json</code>; the machine answers with JSON,
 * <code>{"status": "error", "messages": [...]}</code> when the operation failed.
 * Made without a URL it is this machine's own admin, answered in this process from the site's config store.
 */
public class AdminClient {

	static final String STATUS = "status";
	static final String STATUS_ERROR = "error";
	static final String MESSAGES = "messages";
	static final String PLATFORM_SERVICE_STATE = "state";
	/**
	 * Used as both the connect timeout and the socket read timeout, 60000 ms each.
	 */
	private static final int TIMEOUT_MILLIS = 60 * 1000;

	private final String adminURL;
	private final String token;

	/**
	 * The admin of this machine.
	 */
	public AdminClient() {
		this.adminURL = null;
		this.token = null;
	}

	public AdminClient(String adminURL, String token) {
		this.adminURL = adminURL.endsWith("/") ? adminURL.substring(0, adminURL.length() - 1) : adminURL;
		this.token = token;
	}

	/**
	 * Has the machine register the libraries of a relational datastore type locally.
	 */
	public void registerRelationalDatastoreTypeLocal(String id) throws AdminClientException {
		call("registerRelationalDatastoreTypeLocal", "id", id);
	}

	/**
	 * Has the machine unregister the libraries of a relational datastore type locally.
	 */
	public void unregisterRelationalDatastoreTypeLocal(String id) throws AdminClientException {
		call("unregisterRelationalDatastoreTypeLocal", "id", id);
	}

	/**
	 * Has the machine's REST handler drop what it keeps cached for a service.
	 */
	public void clearRestCacheLocal(String folderName, String serviceName, String serviceType) throws AdminClientException {
		call("clearRestCacheLocal", "folderName", folderName, "serviceName", serviceName, "type", serviceType);
	}

	/**
	 * @return the state of a platform service on the machine
	 */
	public State getPlatformServiceStatusLocal(String id) throws AdminClientException {
		// valueOf needs one of the enum names exactly, such as "STARTED"; any other text throws
		// IllegalArgumentException.
		return State.valueOf(call("getPlatformServiceStatusLocal", "id", id).getString(PLATFORM_SERVICE_STATE));
	}

	/**
	 * Has the machine start a platform service locally.
	 * @return the state the service reached on the machine
	 */
	public State startPlatformServiceLocal(String id, boolean siteWide) throws AdminClientException {
		// siteWide goes as the text "true" or "false".
		return State.valueOf(call("startPlatformServiceLocal", "id", id, "siteWide", Boolean.toString(siteWide))
				.getString(PLATFORM_SERVICE_STATE));
	}

	/**
	 * Has the machine stop a platform service locally.
	 * @return the state the service reached on the machine
	 */
	public State stopPlatformServiceLocal(String id) throws AdminClientException {
		return State.valueOf(call("stopPlatformServiceLocal", "id", id).getString(PLATFORM_SERVICE_STATE));
	}

	/**
	 * Has the machine delete the local files of a platform service, so that it starts anew.
	 */
	public void resetPlatformServiceLocal(String id) throws AdminClientException {
		call("resetPlatformServiceLocal", "id", id);
	}

	/**
	 * @return the health report of a platform service on the machine
	 */
	public JSONObject getPlatformServiceHealthLocal(String id) throws AdminClientException {
		return call("getPlatformServiceHealthLocal", "id", id);
	}

	/**
	 * Has the machine bring its local configuration in line with the site's.
	 */
	public void synchronizeWithSiteLocal() throws AdminClientException {
		call("synchronizeWithSiteLocal");
	}

	/**
	 * Asks the machine whether its app server is started.
	 */
	public boolean isAppServerStartedOnMachine() throws AdminClientException {
		// optBoolean gives false when the answer has no started field.
		return call("isAppServerStartedOnMachine").optBoolean("started");
	}

	/**
	 * Asks the machine for the statistics of a service's instance pool on it.
	 */
	public ServiceStatInfo getServiceStats(String folderName, String serviceName, String serviceType) throws AdminClientException {
		JSONObject json = call("getServiceStats", "folderName", folderName, "serviceName", serviceName, "type", serviceType);
		ServiceStatInfo stats = new ServiceStatInfo(folderName, serviceName, serviceType);
		// Fields the answer lacks default to null for the machine name and to false or 0 for the
		// rest, so a bare {} gives a stat object of zeros.
		stats.setMachineName(json.optString("machineName", null));
		stats.setStatisticsAvailable(json.optBoolean("statisticsAvailable"));
		stats.setMax(json.optInt("max"));
		stats.setBusy(json.optInt("busy"));
		stats.setFree(json.optInt("free"));
		stats.setNotCreated(json.optInt("notCreated"));
		stats.setInitializing(json.optInt("initializing"));
		stats.setTransactions(json.optInt("transactions"));
		stats.setTotalBusyTime(json.optInt("totalBusyTime"));
		return stats;
	}

	/**
	 * @return the service's configuration, or null if the site has no such service
	 */
	public Service getService(String folderName, String serviceName, String serviceType) throws AdminException {
		// Answered from this process's SiteManager, which connects to the site on first use;
		// adminURL and token play no part.
		return SiteManager.getInstance().getServiceManager().getService(folderName, serviceName, serviceType);
	}

	public ServerDirectory[] getAllDirectories(ServerDirectoryType type) throws AdminException {
		return SiteManager.getInstance().getSystemManager().getAllDirectories(type);
	}

	/**
	 * @return true if the site's security is on, so requests need a token
	 */
	public boolean isTokenRequired() throws AdminException {
		SecurityConfig config = SiteManager.getInstance().getConfigStore().getSecurityConfig();
		// Having no security configuration counts as security being off.
		return config != null && config.isSecurityEnabled();
	}

	/**
	 * @return the URL of the token service of the portal the site is federated with, or null
	 */
	public String getTokenServiceURL() throws AdminException {
		SecurityConfig config = SiteManager.getInstance().getConfigStore().getSecurityConfig();
		JSONObject portal = config == null ? null : config.getPortalProperties();
		// Null when the site has no portal properties or the portal has no token service URL.
		return portal == null ? null : portal.optString(ArcGISPortal.TOKEN_SERVICE_URL, null);
	}

	/**
	 * @return the message format the site's system properties set, or null
	 */
	public String getMessageFormat() throws AdminException {
		return SiteManager.getInstance().getSystemManager().getProperties().optString("messageFormat", null);
	}

	/**
	 * @return the message version the site's system properties set, or null
	 */
	public String getMessageVersion() throws AdminException {
		return SiteManager.getInstance().getSystemManager().getProperties().optString("messageVersion", null);
	}

	/**
	 * The site's folders (the root folder left out).
	 */
	public String[] getFolderNames() throws AdminException {
		List<String> names = new ArrayList<String>();
		for (Folder folder : SiteManager.getInstance().getServiceManager().getAllFolders()) {
			// The root folder is the one with an empty name.
			if (!folder.getName().isEmpty()) {
				names.add(folder.getName());
			}
		}
		return names.toArray(new String[0]);
	}

	/**
	 * The folders a user may reach: all of them with no user; a named user is given permissions the site keeps,
	 * and no permissions are kept in this build, so none.
	 */
	public String[] getFolderNames(String user, List<String> roles) throws AdminException {
		// With a null user this is the full list; any named user gets an empty array whatever the
		// roles.
		return user == null ? getFolderNames() : new String[0];
	}

	/**
	 * The services of a folder a user may reach: all of them with no user; none for a named user (see
	 * {@link #getFolderNames(String, List)}).
	 */
	public Service[] getServices(String folderName, String user, List<String> roles) throws AdminException {
		return user == null ? SiteManager.getInstance().getServiceManager().getAllServices(folderName) : new Service[0];
	}

	/**
	 * The services of a folder a user the portal signed in may reach.
	 */
	public Service[] getServicesInFederatedMode(String folderName, Privilege privilege, Map<String, String> envProperties)
			throws AdminException {
		ServiceManager serviceManager = SiteManager.getInstance().getServiceManager();
		List<Service> services = new ArrayList<Service>();
		for (Service service : serviceManager.getAllServices(folderName)) {
			// A service is kept when the federated lookup with the given privilege returns it,
			// that is, returns non-null.
			if (serviceManager.getServiceInFederatedMode(folderName, service.getName(), service.getType(), privilege,
					envProperties, false) != null) {
				services.add(service);
			}
		}
		return services.toArray(new Service[0]);
	}

	/**
	 * Has the machine take the statistics settings (folder and sampling interval in minutes) into its logging.
	 */
	public void updateStatsLocal(StatConfig statConfig) throws AdminClientException {
		// The sampling interval is sent as decimal text, so 15 becomes "15".
		call("updateStatsLocal", "statisticsDir", statConfig.getStatisticsDir(), "samplingInterval",
				String.valueOf(statConfig.getSamplingInterval()));
	}

	/**
	 * Posts an operation with its parameters (name, value, name, value, ...).
	 * @return the machine's JSON answer
	 * @throws AdminClientException if the machine can't be reached (the cause is the I/O error), answers with
	 * an HTTP error, or reports that the operation failed
	 */
	private JSONObject call(String operation, String... params) throws AdminClientException {
		String url = adminURL + "/" + operation;
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// Every request asks for JSON; the token is added only when one was given.
		form.add(new BasicNameValuePair("f", "json"));
		if (token != null)
			form.add(new BasicNameValuePair("token", token));
		// Parameters are read in name, value pairs; an odd one at the end has no value and is
		// dropped, so ("id", "a", "extra") sends only id=a.
		for (int i = 0; i + 1 < params.length; i += 2)
			form.add(new BasicNameValuePair(params[i], params[i + 1]));

		HttpPost post = new HttpPost(url);
		post.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build());
		// The form is URL-encoded as UTF-8, so non-ASCII values such as folder names arrive
		// intact.
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		String body;
		int code;
		// A new client for each call, closed together with the response by the try block.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(post)) {
			code = response.getStatusLine().getStatusCode();
			// A response without an entity is read as an empty body.
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Any I/O failure, timeouts included, becomes AdminClientException, with the URL in
			// its message and the I/O error as its cause.
			throw new AdminClientException(url + ": " + e.getMessage(), e);
		}
		// Checked before parsing, so a 404 or 500 fails with "HTTP 404" or "HTTP 500" whatever
		// body came back.
		if (code < 200 || code >= 300)
			throw new AdminClientException(url + ": HTTP " + code);
		JSONObject json;
		try {
			// A blank body parses as an empty object, so void operations succeed on a 2xx answer
			// with no content; text that isn't JSON throws.
			json = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
		} catch (RuntimeException e) {
			throw new AdminClientException(url + ": " + e.getMessage(), e);
		}
		// The status is compared ignoring case; when messages is missing, the exception text is
		// just "error".
		if (STATUS_ERROR.equalsIgnoreCase(json.optString(STATUS))) {
			org.json.JSONArray messages = json.optJSONArray(MESSAGES);
			// join puts quotes around each string, and they are removed here: ["a b","c"] becomes
			// a b c.
			throw new AdminClientException(url + ": " + (messages == null ? STATUS_ERROR : messages.join(" ").replace("\"", "")));
		}
		return json;
	}
}
