/*
 * Read-only celebrity record filled by Jackson from capitalised JSON keys, with unknown keys
 * ignored. Every field, dates included, stays the text the server sent. Keys the reply leaves out
 * stay null. It is Serializable, so a whole record can be written out and read back.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A celebrity's details: biography, birth and death, picture and the address of their credits.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Celebrity implements Serializable {

	/**
	 * The UID is fixed, so an object serialized earlier can be read back after the class changes,
	 * but only if its fields still match.
	 */
	private static final long serialVersionUID = 1L;

	@JsonProperty("Id")
	private String id;
	@JsonProperty("CreditName")
	private String creditName;
	@JsonProperty("Biography")
	private String biography;
	@JsonProperty("BirthPlace")
	private String birthPlace;
	/**
	 * The text is not parsed here, so callers must read the server's date format themselves.
	 */
	@JsonProperty("DateOfBirth")
	private String dateOfBirth;
	/**
	 * This stays null when the reply has no date of death, as for a living person.
	 */
	@JsonProperty("DateOfDeath")
	private String dateOfDeath;
	@JsonProperty("Zodiac")
	private String zodiac;
	@JsonProperty("ImageUrl")
	private String imageUrl;
	/**
	 * The text credit that goes with the picture at ImageUrl.
	 */
	@JsonProperty("ImageCredit")
	private String imageCredit;
	@JsonProperty("CreditUrl")
	private String creditUrl;

	public String getId() {
		return id;
	}

	public String getCreditName() {
		return creditName;
	}

	public String getBiography() {
		return biography;
	}

	public String getBirthPlace() {
		return birthPlace;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public String getDateOfDeath() {
		return dateOfDeath;
	}

	public String getZodiac() {
		return zodiac;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getImageCredit() {
		return imageCredit;
	}

	public String getCreditUrl() {
		return creditUrl;
	}
}
