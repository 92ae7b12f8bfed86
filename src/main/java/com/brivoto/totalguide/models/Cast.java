/*
 * Plain Jackson model for one cast or crew tile. The capitalised JSON keys map onto its fields,
 * and keys it does not know are skipped. It implements ICastProgramGenericModel, which is why
 * getId and setId are marked as overrides.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One person in a program's cast and crew, or a favourite celebrity's tile.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Cast implements ICastProgramGenericModel {

	@JsonProperty("Id")
	private String id;
	@JsonProperty("Name")
	private String name;
	@JsonProperty("Role")
	private String role;
	@JsonProperty("ImageUrl")
	private String imageUrl;
	@JsonProperty("DetailUrl")
	private String detailUrl;

	@Override
	public String getId() {
		return id;
	}

	/**
	 * This is the only setter, so id is the one field that can change after Jackson has filled the
	 * object.
	 */
	@Override
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getRole() {
		return role;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getDetailUrl() {
		return detailUrl;
	}
}
