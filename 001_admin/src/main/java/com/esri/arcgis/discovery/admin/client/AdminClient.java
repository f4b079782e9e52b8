package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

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
	static final String PLATFORM_SERVICE_STATE = "state";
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
	 * @return the state of a platform service on the machine
	 */
	public State getPlatformServiceStatusLocal(String id) throws AdminClientException {
		return State.valueOf(call("getPlatformServiceStatusLocal", "id", id).getString(PLATFORM_SERVICE_STATE));
	}

	/**
	 * Has the machine start a platform service locally.
	 * @return the state the service reached on the machine
	 */
	public State startPlatformServiceLocal(String id, boolean siteWide) throws AdminClientException {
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
