/*
 * Holds only a role name, fixed at construction, and is serializable like User.
 */
package com.esri.arcgis.discovery.admin.security;

import java.io.Serializable;

/**
 * A role of a role store.
 */
public class Role implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String rolename;

	public Role(String rolename) {
		this.rolename = rolename;
	}

	public String getRolename() {
		return rolename;
	}
}
