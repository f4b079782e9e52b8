/*
 * Talks to the federated portal over HTTP. Every query goes through call, which posts a
 * form-encoded body starting with f=json to a path under the portal URL and parses the JSON
 * answer. A status of 400 or more, or an answer holding an error member, becomes an
 * AGSSecurityException; I/O and runtime failures do too, so callers see a single exception type.
 * The properties map is kept as given and read on every getter call, so later changes to it show
 * through.
 */
package com.esri.arcgis.discovery.admin.security.portal;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Client of the portal the server is federated with: it validates the portal's tokens and reads its roles and the
 * roles of its users over the portal's REST interface (JSON answers; an answer with an "error" member is a refusal).
 */
public class ArcGISPortal {

	public static final String PORTAL_URL = "portalUrl";
	public static final String TOKEN_SERVICE_URL = "tokenServiceUrl";
	public static final String OWNING_SYSTEM_URL = "owningSystemUrl";
	public static final String PORTAL_MODE = "portalMode";
	public static final String AUTHORIZE_USING_FEDERATION = "authorizeUsingFederation";

	/**
	 * Used for both connecting and reading, so a single stall longer than 30 seconds in either
	 * step fails the call.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	private final String portalUrl;
	private final Map<String, String> properties;

	private ArcGISPortal(String portalUrl, Map<String, String> properties) {
		// One trailing slash is dropped so that paths starting with / don't produce a double
		// slash: a/b/ plus /self gives a/b/self.
		this.portalUrl = portalUrl.endsWith("/") ? portalUrl.substring(0, portalUrl.length() - 1) : portalUrl;
		this.properties = properties;
	}

	public static ArcGISPortal getArcGISPortal(Map<String, String> properties) throws AGSSecurityException {
		String url = properties.get(PORTAL_URL);
		// A missing or blank portalUrl is refused, and the exception message is only the
		// property's name.
		if (url == null || url.trim().isEmpty())
			throw new AGSSecurityException(PORTAL_URL);
		// The URL is trimmed here, so surrounding spaces never reach the request URL.
		return new ArcGISPortal(url.trim(), properties);
	}

	/**
	 * Reads the portal's description, with the token (and referer) if given.
	 */
	public JSONObject testConnection(String token, String referer) throws AGSSecurityException {
		// The token and referer may be null; call leaves out parameters whose value is null, so
		// /self is then asked without them.
		return call("/self", new String[] { "token", token, "referer", referer }, null);
	}

	/**
	 * Filters by pattern and caps the result at maxRoles; matching roles are appended to the
	 * caller's list.
	 */
	public boolean getAllRoles(List<Role> roles, String pattern, int maxRoles) throws AGSSecurityException {
		return readRoles(roles, new String[] { "filter", pattern, "num", String.valueOf(maxRoles) });
	}

	/**
	 * Paged form: startIndex and maxRoles are sent as the portal's start and num parameters.
	 */
	public boolean getAllRoles(List<Role> roles, int startIndex, int maxRoles) throws AGSSecurityException {
		return readRoles(roles, new String[] { "start", String.valueOf(startIndex), "num", String.valueOf(maxRoles) });
	}

	public Role getRole(String rolename) throws AGSSecurityException {
		// The name is encoded as one path segment, so spaces and slashes stay inside it. An answer
		// without a name member gives null rather than an error.
		JSONObject answer = call("/roles/" + pathSegment(rolename), new String[0], null);
		return answer.has("name") ? new Role(answer.getString("name")) : null;
	}

	public long getTotalRoles() throws AGSSecurityException {
		// Asks for zero roles so that only the count comes back; a missing total reads as 0.
		return call("/roles", new String[] { "num", "0" }, null).optLong("total");
	}

	/**
	 * Asks the portal whether the token is one of its own, valid from the referer; answers the token's user and expiry.
	 */
	public TokenParams validateToken(String token, String referer) throws AGSSecurityException {
		// call already throws on an error answer, so reaching the next line means the portal
		// accepted the token.
		JSONObject answer = call("/validateToken", new String[] { "token", token, "referer", referer }, null);
		TokenParams params = new TokenParams();
		params.setUsername(answer.getString("username"));
		// The expiry is optional and stays null when the portal omits it; the referer is stored as
		// the params' id.
		params.setExpires(answer.optString("expires", null));
		params.setToken(token);
		params.setId(referer);
		return params;
	}

	public Collection<String> getRolesForUser(String token, String authorization) throws AGSSecurityException {
		// The token, plus the Authorization header if one is given, decides whose roles come back.
		// An answer with no roles member gives an empty collection.
		return readStrings(call("/users/self", new String[] { "token", token }, authorization), "roles");
	}

	public Collection<String> getRolesForOtherUserUsingAdminCredentials(String username, String token, String authorization)
			throws AGSSecurityException {
		// The username is encoded as one path segment; for example, "a b" becomes a%20b.
		return readStrings(call("/users/" + pathSegment(username), new String[] { "token", token }, authorization), "roles");
	}

	public boolean isAuthorizeUsingFederation() {
		// Any value other than a case-insensitive "true", including a missing one, gives false.
		return Boolean.parseBoolean(properties.get(AUTHORIZE_USING_FEDERATION));
	}

	public String getTokenServiceUrl() {
		return properties.get(TOKEN_SERVICE_URL);
	}

	public String getOwningSystemUrl() {
		return properties.get(OWNING_SYSTEM_URL);
	}

	public ArcGISPortalMode getPortalMode() {
		String mode = properties.get(PORTAL_MODE);
		// If no mode is set, the result is SINGLE_TENANT. A set value is trimmed and upper-cased,
		// so " multi_tenant" maps to MULTI_TENANT, while an unknown name makes valueOf throw
		// IllegalArgumentException.
		return (mode == null) ? ArcGISPortalMode.SINGLE_TENANT : ArcGISPortalMode.valueOf(mode.trim().toUpperCase());
	}

	/**
	 * Appends to the caller's list without clearing it, so a caller can collect several pages into
	 * one list. hasMore reads as false when the portal omits it.
	 */
	private boolean readRoles(List<Role> roles, String[] params) throws AGSSecurityException {
		JSONObject answer = call("/roles", params, null);
		Collection<String> names = readStrings(answer, "roles");
		for (String name : names)
			roles.add(new Role(name));
		return answer.optBoolean("hasMore");
	}

	private static Collection<String> readStrings(JSONObject answer, String key) {
		List<String> values = new ArrayList<String>();
		org.json.JSONArray array = answer.optJSONArray(key);
		// The null test sits in the loop condition, so a missing or non-array member yields an
		// empty list, not an exception.
		for (int i = 0; array != null && i < array.length(); i++)
			values.add(array.getString(i));
		return values;
	}

	/**
	 * Posts the parameters (name, value pairs; null values left out) to the path under the portal URL and
	 * returns the JSON answer.
	 */
	private JSONObject call(String path, String[] params, String authorization) throws AGSSecurityException {
		// The body always starts with f=json, and each later pair is appended as &name=value with
		// only the value URL-encoded. For example, {"token", "a b", "referer", null} gives
		// f=json&token=a+b.
		StringBuilder body = new StringBuilder("f=json");
		// Walks the array two entries at a time; the i + 1 bound ignores an odd trailing name that
		// has no value.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null)
				body.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(portalUrl + path).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (authorization != null)
				connection.setRequestProperty("Authorization", authorization);
			// Closing the stream completes the body before getResponseCode waits for the answer.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			// Error statuses carry their body on the error stream. getErrorStream may return null,
			// which read turns into an empty string.
			String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			// An empty body parses as {}, so a reply with no body still reaches the status and
			// error checks instead of failing in the parser.
			JSONObject answer = new JSONObject(text.isEmpty() ? "{}" : text);
			// An error member counts as a refusal even with a status below 400. The message
			// combines path, status and error value, e.g. /self: 200 {...}.
			if (status >= 400 || answer.has("error"))
				throw new AGSSecurityException(path + ": " + status + " " + answer.opt("error"));
			return answer;
		} catch (IOException | RuntimeException e) {
			throw new AGSSecurityException(e);
		} finally {
			// The connection is disconnected on every path, whether the call succeeds or fails.
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		// A null stream, as when there is no error body, reads as empty text.
		if (in == null)
			return "";
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The bytes are buffered whole and decoded as UTF-8 once, so multi-byte characters
			// split across reads stay intact.
			stream.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	private static String encode(String value) {
		// Form encoding turns a space into +, which is correct in the body but not in a path;
		// pathSegment handles that case.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** A name encoded as one segment of a URL path: a space is %20 there, not +. */
	private static String pathSegment(String value) {
		return encode(value).replace("+", "%20");
	}
}
