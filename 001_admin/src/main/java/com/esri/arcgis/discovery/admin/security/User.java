/*
 * Holds a user name fixed at construction, a password that only the second constructor sets, and a
 * secret question and answer set afterwards.
 */
package com.esri.arcgis.discovery.admin.security;

import java.io.Serializable;

/**
 * A user of a user store. Sent to user-store providers in other processes, hence serializable.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String username;
	private String password;
	private String secretQuestion;
	private String secretAnswer;

	/**
	 * Leaves the password null.
	 */
	public User(String username) {
		this.username = username;
	}

	public User(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setSecretQuestion(String secretQuestion) {
		this.secretQuestion = secretQuestion;
	}

	public void setSecretAnswer(String secretAnswer) {
		this.secretAnswer = secretAnswer;
	}
}
