/*
 * A mutable bean, filled through setters, used both as the input to generateToken and as the
 * result of validateToken.
 */
package com.esri.arcgis.discovery.admin.security;

/**
 * What a token is asked for with, or what a validated token holds: the user, the client type and id the token is
 * bound to, its expiry, extra info and the token payload.
 */
public class TokenParams {

	private String username;
	private String client;
	private String id;
	/**
	 * Kept as a string, like the expiry in Token.
	 */
	private String expires;
	private String info;
	private String token;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getExpires() {
		return expires;
	}

	public void setExpires(String expires) {
		this.expires = expires;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
