/*
 * STAND-IN: not the real portal. The portal is a sign-in service outside this program; this small HTTP server on
 * the loopback address plays it for runs and tests. It knows only the users and roles it is given, and the tokens
 * it hands out through signIn(); it answers the calls of admin.security.portal.ArcGISPortal from them.
 */
package com.esri.arcgis.portal.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves JSON from one in-memory user and role table on a free loopback port, with tokens from
 * signIn valid for one hour. Query and form-body parameters are merged, the body winning on a
 * clash. A token that is given but unknown or expired gives status 498 before the path is looked
 * at; /users/ paths without a valid token give 499, and an unknown user 404. /roles filters
 * case-insensitively and pages by start and num, 0 and 100 by default, reporting total and
 * hasMore.
 */
public class PortalServer {

	private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L;

	private final Map<String, List<String>> rolesOfUsers;
	private final Map<String, String> userOfToken = new ConcurrentHashMap<String, String>();
	private final Map<String, Long> expiryOfToken = new ConcurrentHashMap<String, Long>();
	private HttpServer server;

	/**
	 * @param rolesOfUsers the portal's users, each with its roles.
	 */
	public PortalServer(Map<String, List<String>> rolesOfUsers) {
		this.rolesOfUsers = rolesOfUsers;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	public String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	/**
	 * The user signs in at the portal: a new token of that user.
	 */
	public String signIn(String username) {
		if (!rolesOfUsers.containsKey(username))
			throw new IllegalArgumentException(username);
		String token = UUID.randomUUID().toString();
		userOfToken.put(token, username);
		expiryOfToken.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
		return token;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String path = exchange.getRequestURI().getPath();
		String user = userOf(params.get("token"));
		int status = 200;
		String answer;
		if (params.get("token") != null && user == null) {
			status = 498;
			answer = "{\"error\":\"invalid token\"}";
		} else if (path.equals("/self")) {
			answer = "{\"name\":\"stand-in portal\"}";
		} else if (path.equals("/validateToken")) {
			answer = "{\"username\":" + quote(user) + ",\"expires\":" + expiryOfToken.get(params.get("token")) + "}";
		} else if (path.equals("/roles")) {
			answer = roles(params);
		} else if (path.startsWith("/roles/")) {
			answer = allRoles().contains(path.substring(7)) ? "{\"name\":" + quote(path.substring(7)) + "}" : "{}";
		} else if (path.startsWith("/users/") && user != null) {
			String name = path.equals("/users/self") ? user : path.substring(7);
			List<String> roles = rolesOfUsers.get(name);
			status = (roles == null) ? 404 : 200;
			answer = (roles == null) ? "{\"error\":\"no such user\"}"
					: "{\"username\":" + quote(name) + ",\"roles\":" + list(roles) + "}";
		} else {
			status = (path.startsWith("/users/")) ? 499 : 404;
			answer = "{\"error\":\"not found\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String userOf(String token) {
		Long expiry = (token == null) ? null : expiryOfToken.get(token);
		return (expiry == null || expiry < System.currentTimeMillis()) ? null : userOfToken.get(token);
	}

	private TreeSet<String> allRoles() {
		TreeSet<String> roles = new TreeSet<String>();
		for (List<String> list : rolesOfUsers.values())
			roles.addAll(list);
		return roles;
	}

	private String roles(Map<String, String> params) {
		List<String> matching = new ArrayList<String>();
		String filter = params.get("filter");
		for (String role : allRoles()) {
			if (filter == null || role.toLowerCase().contains(filter.toLowerCase()))
				matching.add(role);
		}
		int start = Math.min(Integer.parseInt(params.getOrDefault("start", "0")), matching.size());
		int num = Integer.parseInt(params.getOrDefault("num", "100"));
		int end = (num <= 0) ? start : Math.min(matching.size(), start + num);
		return "{\"total\":" + matching.size() + ",\"hasMore\":" + (end < matching.size()) + ",\"roles\":"
				+ list(matching.subList(start, end)) + "}";
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> params = new HashMap<String, String>();
		if (form == null || form.isEmpty())
			return params;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static String list(List<String> values) {
		StringBuilder json = new StringBuilder("[");
		for (String value : values)
			json.append(json.length() > 1 ? "," : "").append(quote(value));
		return json.append(']').toString();
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
