/*
 * Holds the provider's result for a UserStoreRequest; each operation fills only the fields that
 * concern it.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.security.User;

import java.util.Collection;
import java.util.Collections;

/**
 * The provider's answer to a {@link UserStoreRequest}.
 */
public class UserStoreResponse extends Response {

	private static final long serialVersionUID = 1L;

	public boolean isReadOnly;
	public boolean isUserValid;
	public boolean hasMore;
	public long totalUsers;
	public User user;
	/**
	 * Starts as an empty list rather than null, so readers can iterate it even when an answer
	 * lists no users.
	 */
	public Collection<? extends User> listOfUsers = Collections.emptyList();
}
