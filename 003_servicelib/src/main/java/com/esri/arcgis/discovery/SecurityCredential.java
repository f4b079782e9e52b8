/*
 * Serializable holder of a user name and a roles string, both null until set; the roles string is
 * not split here, so its delimiter is up to whoever writes and reads it.
 */
package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * The user a request runs as, with the user's roles in one delimited string.
 */
public class SecurityCredential implements Serializable {
	private static final long serialVersionUID = 1L;
	private String username;
	private String roles;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getRoles() {
		return roles;
	}

	public void setRoles(String roles) {
		this.roles = roles;
	}
}
