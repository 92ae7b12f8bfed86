/*
 * Holds the four values entered for a new account, set once in the constructor and read back
 * through getters. The constructor does no validation.
 */
package com.brivoto.totalguide.models;

public class UserRegistrationInfo {
	private String userName;

	private String userPassword;

	private String userEmail;

	private String userDisplayName;

	/**
	 * No setters exist, so these values can only be given here; null arguments are stored as null.
	 */
	public UserRegistrationInfo(String userName, String userPassword,
			String userEmail, String userDisplayName) {
		super();
		this.userName = userName;
		this.userPassword = userPassword;
		this.userEmail = userEmail;
		this.userDisplayName = userDisplayName;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public String getUserDisplayName() {
		return userDisplayName;
	}

}
