/*
 * Holds one search hit as read from JSON: the annotated fields take the service's capitalized
 * keys, and any unknown keys are dropped. The celebrity or program detail for the hit is held
 * alongside and set through its own accessors. It is Serializable and implements Cacheble,
 * reporting a fixed size of one.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Ignoring unknown keys lets the server add fields without deserialization failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResult implements Serializable, Cacheble {
	private static final long serialVersionUID = -2599412642421984340L;

	/**
	 * Keys are capitalized on the wire, so each field needs an explicit JsonProperty name; a plain
	 * field name would not match.
	 */
	@JsonProperty("Id")
	private String id;

	@JsonProperty("Title")
	private String title;

	@JsonProperty("Synopsis")
	private String synopsis;

	@JsonProperty("DetailUrl")
	private String detailUrl;

	@JsonProperty("ImageUrl")
	private String imageUrl;

	/**
	 * The wire key "AId" maps to the field aId, whose accessors are getaId and setaId.
	 */
	@JsonProperty("AId")
	private Integer aId;

	@JsonProperty("ProviderId")
	private Integer providerId;

	@JsonProperty("DisplayType")
	private String displayType;

	@JsonProperty("DisplayText")
	private String displayText;

	/**
	 * celeb and program have no JsonProperty name, so Jackson would bind them only under the keys
	 * celeb and program through their accessors, never under a capitalized key.
	 */
	private Celebrity celeb;
	private Program program;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSynopsis() {
		return synopsis;
	}

	public void setSynopsis(String synopsis) {
		this.synopsis = synopsis;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public Integer getaId() {
		return aId;
	}

	public void setaId(Integer aId) {
		this.aId = aId;
	}

	public Integer getProviderId() {
		return providerId;
	}

	public void setProviderId(Integer providerId) {
		this.providerId = providerId;
	}

	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	/**
	 * Static accessor for the serialization id, not an instance property.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * Each search result counts as one unit toward whatever size limit the Cacheble contract
	 * feeds, whatever fields it holds.
	 */
	@Override
	public Integer size() {
		return 1;
	}

	public Program getProgram() {
		return program;
	}

	public void setProgram(Program program) {
		this.program = program;
	}

	public Celebrity getCeleb() {
		return celeb;
	}

	public void setCeleb(Celebrity celeb) {
		this.celeb = celeb;
	}

}
