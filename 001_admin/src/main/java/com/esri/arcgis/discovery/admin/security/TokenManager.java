/*
 * Declares the token service. It is initialized with its properties and the user and role stores,
 * then issues tokens from TokenParams and turns a token string plus the request's origin back into
 * TokenParams.
 */
package com.esri.arcgis.discovery.admin.security;

import java.util.Map;

/**
 * Issues and validates tokens.
 */
public interface TokenManager {

	void initialize(Map<String, String> properties, UserStore userStore, RoleStore roleStore) throws AGSSecurityException;

	Token generateToken(TokenParams tokenParams) throws AGSSecurityException;

	TokenParams validateToken(String encryptedTokenString, RequestParams requestParams) throws InvalidTokenException, AGSSecurityException;

	String encrypt(String source);

	String decrypt(String encryptedString);
}
