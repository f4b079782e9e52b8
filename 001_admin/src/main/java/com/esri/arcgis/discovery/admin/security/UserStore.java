/*
 * Declares a user store: initialization and a connection test from a property map, encryption of
 * such maps, reading and changing users, password and secret-question handling, and listing by
 * pattern or by page. The three default methods let a store implement only the rest.
 */
package com.esri.arcgis.discovery.admin.security;

import java.util.List;
import java.util.Map;

/**
 * A store of users: the site's built-in one, or one kept elsewhere (a portal, a provider in a separate process).
 */
public interface UserStore {

	void initialize(Map<String, String> properties) throws AGSSecurityException;

	/**
	 * Takes its own property map rather than using the one given to initialize.
	 */
	boolean testConnection(Map<String, String> properties) throws AGSSecurityException;

	/**
	 * Both encrypt and decrypt work on a whole property map and return a map.
	 */
	Map<String, String> encrypt(Map<String, String> plainTextProperties) throws AGSSecurityException;

	Map<String, String> decrypt(Map<String, String> encryptedProperties) throws AGSSecurityException;

	boolean isReadOnly() throws AGSSecurityException;

	void addUser(User user) throws AGSSecurityException;

	void updateUser(User user) throws AGSSecurityException;

	void deleteUser(String username) throws AGSSecurityException;

	User getUser(String username) throws AGSSecurityException;

	long getTotalUsers() throws AGSSecurityException;

	/**
	 * Adds the users matching the pattern, at most maxUsers; returns whether there are more.
	 */
	boolean getAllUsers(List<User> userList, String pattern, int maxUsers) throws IllegalArgumentException, AGSSecurityException;

	/**
	 * Adds a page of users; returns whether there are more.
	 */
	boolean getAllUsers(List<User> userList, int startIndex, int maxUserCount) throws IllegalArgumentException, AGSSecurityException;

	boolean validateUser(String username, String password) throws AGSSecurityException;

	String resetPassword(String username, String answer) throws AGSSecurityException;

	void changePassword(String username, String oldPassword, String newPassword) throws AGSSecurityException;

	void changeSecretQuestion(String username, String password, String question, String answer) throws AGSSecurityException;

	/**
	 * The class of the provider that serves this store in a separate process, if there is one.
	 */
	default String getProviderClassName() {
		// The default null means no separate-process provider serves this store.
		return null;
	}

	default Map<String, String> getProperties() {
		// Also null by default.
		return null;
	}

	/**
	 * Does nothing by default, so a store without resources to release need not override it.
	 */
	default void cleanup() {
	}
}
