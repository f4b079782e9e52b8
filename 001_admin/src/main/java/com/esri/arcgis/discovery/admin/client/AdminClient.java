package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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
 */
public class AdminClient {

	static final String STATUS = "status";
	static final String STATUS_ERROR = "error";
	static final String MESSAGES = "messages";
	private static final int TIMEOUT_MILLIS = 60 * 1000;

	private final String adminURL;
	private final String token;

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
	 * Has the machine bring its local configuration in line with the site's.
	 */
	public void synchronizeWithSiteLocal() throws AdminClientException {
		call("synchronizeWithSiteLocal");
	}

	/**
	 * Has the machine take the statistics settings (folder and sampling interval in minutes) into its logging.
	 */
	public void updateStatsLocal(StatConfig statConfig) throws AdminClientException {
		call("updateStatsLocal", "statisticsDir", statConfig.getStatisticsDir(), "samplingInterval",
				String.valueOf(statConfig.getSamplingInterval()));
	}

	/**
	 * Posts an operation with its parameters (name, value, name, value, ...).
	 * @return the machine's JSON answer
	 * @throws AdminClientException if the machine can't be reached (the cause is the I/O error), answers with
	 * an HTTP error, or reports that the operation failed
	 */
	protected JSONObject call(String operation, String... params) throws AdminClientException {
		String url = adminURL + "/" + operation;
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("f", "json"));
		if (token != null)
			form.add(new BasicNameValuePair("token", token));
		for (int i = 0; i + 1 < params.length; i += 2)
			form.add(new BasicNameValuePair(params[i], params[i + 1]));

		HttpPost post = new HttpPost(url);
		post.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build());
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		String body;
		int code;
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(post)) {
			code = response.getStatusLine().getStatusCode();
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AdminClientException(url + ": " + e.getMessage(), e);
		}
		if (code < 200 || code >= 300)
			throw new AdminClientException(url + ": HTTP " + code);
		JSONObject json;
		try {
			json = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
		} catch (RuntimeException e) {
			throw new AdminClientException(url + ": " + e.getMessage(), e);
		}
		if (STATUS_ERROR.equalsIgnoreCase(json.optString(STATUS))) {
			org.json.JSONArray messages = json.optJSONArray(MESSAGES);
			throw new AdminClientException(url + ": " + (messages == null ? STATUS_ERROR : messages.join(" ").replace("\"", "")));
		}
		return json;
	}
}
