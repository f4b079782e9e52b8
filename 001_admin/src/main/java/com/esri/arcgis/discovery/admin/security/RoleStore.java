/*
 * Declares role management: creating, updating and deleting roles, linking users and roles from
 * either side, and listing roles by pattern or by page.
 */
package com.esri.arcgis.discovery.admin.security;

import java.util.List;

/**
 * A store of roles and of which users hold them.
 */
public interface RoleStore {

	void addRole(Role role) throws AGSSecurityException;

	void addUsersToRole(String rolename, List<String> usernames) throws AGSSecurityException;

	void assignRoles(String username, List<String> roles) throws AGSSecurityException;

	void deleteRole(String rolename) throws AGSSecurityException;

	/**
	 * The listing methods take the list to fill as a parameter and return a boolean, the same
	 * shape as UserStore.getAllUsers.
	 */
	boolean getAllRoles(List<Role> roles, String pattern, int maxRoles) throws IllegalArgumentException, AGSSecurityException;

	boolean getAllRoles(List<Role> roles, int startIndex, int maxRoles) throws IllegalArgumentException, AGSSecurityException;

	Role getRole(String rolename) throws AGSSecurityException;

	/**
	 * Lists the role names a user holds, filtered by the pattern and capped at maxRoles.
	 */
	boolean getRolesForUser(String username, List<String> roles, String pattern, int maxRoles) throws IllegalArgumentException, AGSSecurityException;

	long getTotalRoles() throws AGSSecurityException;

	/**
	 * The reverse lookup: the user names that hold a role.
	 */
	boolean getUsersWithinRole(String rolename, List<String> usernames, String pattern, int maxUsers) throws IllegalArgumentException, AGSSecurityException;

	void removeRoles(String username, List<String> roles) throws AGSSecurityException;

	void removeUsersFromRole(String rolename, List<String> usernames) throws AGSSecurityException;

	void updateRole(Role role) throws AGSSecurityException;
}
