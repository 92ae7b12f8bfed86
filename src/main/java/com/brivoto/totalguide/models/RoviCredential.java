/*
 * Holds sign-in details: a name and password the user types in, plus the e-mail and user id the
 * server returns. Use the short constructor before sign-in and the long one once the reply is in.
 * Name and user id cannot change after construction. Password and e-mail have setters.
 */
package com.brivoto.totalguide.models;

import java.io.Serializable;

/**
 * The user's sign-in name and password, with the e-mail and user id the server gives back.
 */
public class RoviCredential implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String password;
	private String emailId;
	private String userId;

	public RoviCredential(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	/**
	 * This calls the two-argument constructor first, so name and password are set the same way in
	 * both.
	 */
	public RoviCredential(String userName, String password, String emailId, String userId) {
		this(userName, password);
		this.emailId = emailId;
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getemailId() {
		return emailId;
	}

	public void setemailId(String emailId) {
		this.emailId = emailId;
	}

	public String getUserId() {
		return userId;
	}
}
