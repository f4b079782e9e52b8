/*
 * Carries one user-store operation, chosen by its type, to the provider in its separate process.
 * Only the public fields that operation needs are filled; the rest keep their defaults of null or
 * zero.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.admin.security.User;

import java.util.Map;

/**
 * A user-store operation sent to the provider in its server context.
 */
public class UserStoreRequest extends Request {

	/**
	 * The request crosses a process boundary, so the serialized form carries a fixed version.
	 */
	private static final long serialVersionUID = 1L;

	public enum UserStoreRequestType {
		INITIALIZE,
		IS_READ_ONLY,
		ADD_USER,
		UPDATE_USER,
		DELETE_USER,
		GET_USER,
		GET_TOTAL_USERS,
		GET_ALL_USERS_PAGED,
		GET_ALL_USERS_WITH_FILTER,
		VALIDATE_USER
	}

	public final UserStoreRequestType type;
	public Map<String, String> props;
	public User user;
	public String userName;
	public String password;
	public String filter;
	public int startIndex;
	public int pageSize;
	public int maxCount;

	public UserStoreRequest(UserStoreRequestType type) {
		this.type = type;
	}
}
