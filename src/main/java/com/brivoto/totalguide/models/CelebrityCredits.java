/*
 * Serializable Jackson model of one credit linking a celebrity to a program, with unknown JSON
 * keys ignored. The annotated fields bind from the named JSON keys. Synopsis, yearOrepi,
 * ProgramType and SeriesId carry no annotation and are set through their setters. As a Cacheble
 * item it counts as a single unit.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.brivoto.totalguide.utils.Utils;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CelebrityCredits implements Serializable, Cacheble{

	/**
	 * A fixed ID keeps Java serialization matching this class across compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	@JsonProperty("Id")
	private String id;
	@JsonProperty("Name")
	private String name;
	@JsonProperty("ImageUrl")
	private String imageUrl;
	@JsonProperty("ImageCredit")
	private String imageCredit;
	@JsonProperty("ProviderId")
	private String providerId;
	@JsonProperty("Role")
	private String role;
	@JsonProperty("DetailUrl")
	private String detailUrl;
	@JsonProperty("ProgramId")
	private String programId;
	@JsonProperty("AId")
	private String aId;
	private String Synopsis;
	private String yearOrepi;
	private String ProgramType;
	private String SeriesId;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageCredit() {
		return imageCredit;
	}

	public void setImageCredit(String imageCredit) {
		this.imageCredit = imageCredit;
	}

	public String getProviderId() {
		return providerId;
	}

	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public String getProgramId() {
		return programId;
	}

	public void setProgramId(String programId) {
		this.programId = programId;
	}

	public String getaId() {
		return aId;
	}

	public void setaId(String aId) {
		this.aId = aId;
	}
	public String getSynopsis() {
		return Synopsis;
	}

	public void setSynopsis(String synopsis) {
		Synopsis = synopsis;
	}
	/**
	 * Always 1, so every credit counts equally toward any size-based total.
	 */
	@Override
	public Integer size() {
		return 1;
	}
	public String getYearOrepi() {
		return yearOrepi;
	}

	public void setYearOrepi(String yearOrepi) {
		this.yearOrepi = yearOrepi;
	}

	public String getProgramType() {
		return ProgramType;
	}

	public void setProgramType(String programType) {
		this.ProgramType = programType;
	}

	public String getSeriesId() {
		// An empty series id is returned as null, so callers need only test for null.
		return !Utils.isEmpty(SeriesId) ? SeriesId : null;
	}

	public void setSeriesId(String seriesId) {
		SeriesId = seriesId;
	}
}
