/*
 * Pairs the token string handed to clients with its expiry; both are fixed at construction.
 */
package com.esri.arcgis.discovery.admin.security;

/**
 * An issued token: the encrypted token string and its expiry (epoch milliseconds).
 */
public class Token {

	private final String tokenString;
	private final String expires;

	public Token(String tokenString, String expires) {
		this.tokenString = tokenString;
		this.expires = expires;
	}

	public String getTokenString() {
		return tokenString;
	}
}
