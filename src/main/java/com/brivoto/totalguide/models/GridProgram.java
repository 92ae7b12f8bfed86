/*
 * Holds one program cell of a guide grid, filled by Jackson from one-letter JSON keys, and unknown
 * keys are ignored. The start is stored as a minute offset from a guide date rather than as a
 * time, so calculateAiringInfo needs that date to turn offset and duration into the display text
 * kept in airingInfo. getType reads bit flags in the B value and returns one of the category
 * constants, and recordingType starts as NONE.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.Utils;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GridProgram implements Serializable{
	
	public enum Recording {
		NONE,
		ONE_TIME,
		SERIES,
		BUMPED
	}
	private static final long serialVersionUID = -6837257295787947891L;

	/**
	 * Category codes returned by getType, where 0 means no flag matched.
	 */
	public static final int SPORTS = 1;
    public static final int MOVIES = 2;
    public static final int KIDS = 3;
    public static final int LIFESTYLE = 4;
    public static final int MUSIC = 5;
    public static final int NEWS = 6;
	
	@JsonProperty("Id")
	private String 				Id;
	
	@JsonProperty("T")
	private String 				Title;
	
	/**
	 * Minutes after the guide date that is passed to calculateAiringInfo.
	 */
	@JsonProperty("O")
	private Integer 			Offset;
	
	@JsonProperty("D")
	private Integer 			Duration;
	
	@JsonProperty("U")
	private String 				detailsUrl;
	
	@JsonProperty("E")
	private Integer               EParameter;
	
	/**
	 * Bit flags that getType reads.
	 */
	@JsonProperty("B")
	private Integer BParameter; 
	
	private String airingInfo;
	
	private Recording recordingType = Recording.NONE;
	
	@JsonProperty("Sid")
	private String SeriesId;
	
	public String getId() {
		return Id;
	}



	public void setId(String id) {
		Id = id;
	}



	public String getTitle() {
		return Title;
	}



	public void setTitle(String title) {
		Title = title;
	}



	public Integer getOffset() {
		return Offset;
	}



	public void setOffset(Integer offset) {
		Offset = offset;
	}



	public Integer getDuration() {
		return Duration;
	}



	public void setDuration(Integer duration) {
		Duration = duration;
	}



	public String getDetailsUrl() {
		return detailsUrl;
	}



	public void setDetailsUrl(String detailsUrl) {
		this.detailsUrl = detailsUrl;
	}



	public Integer getEParameter() {
		return EParameter;
	}



	public void setEParameter(Integer eParameter) {
		EParameter = eParameter;
	}



	public Integer getBParameter() {
		return BParameter;
	}



	public void setBParameter(Integer bParameter) {
		BParameter = bParameter;
	}
	
	
	public String getAiringInfo() {
		return airingInfo;
	}
	
	public void setAiringInfo(String as) {
		airingInfo = as;
	}
	
	public Recording getRecordingType() {
		return recordingType;
	}
	
	public void setRecordingType(Recording rt) {
		recordingType = rt;
	}
	
	// Category derived from the flag bits of the B parameter, 0 if none is set.
	public Integer getType() {
		Integer t = getBParameter();
		if (t == null) {
			return 0;
		}
		// Bits are tested in priority order, not bit order: 7, 4, 2, 3, 5, then 6, and the first
		// set bit wins. For B = 144 (bits 7 and 4) the result is SPORTS, and for B = 12 (bits 3
		// and 2) it is KIDS.
		if ((t>>7)%2 != 0) return SPORTS;
		if ((t>>4)%2 != 0) return MOVIES;
		if ((t>>2)%2 != 0) return KIDS;
		if ((t>>3)%2 != 0) return LIFESTYLE;
		if ((t>>5)%2 != 0) return MUSIC;
		if ((t>>6)%2 != 0) return NEWS;
		return 0;
	}
	
	public void calculateAiringInfo(Date guideDate) {
		// Offset minutes become milliseconds, so an offset of 90 adds 5,400,000 ms and puts the
		// start 1.5 hours after guideDate.
		Date start = new Date(guideDate.getTime() + Offset*60*1000);
		// With no duration, airingInfo keeps its previous value.
		if ((Duration != null) && (start != null)) {
			setAiringInfo(DateTimeUtility.getTimeInfo(start, Duration));
		}
	}

	public String getSeriesId() {
		// Whatever Utils.isEmpty treats as empty comes back as null, so callers need to test only
		// for null.
		return Utils.isEmpty(SeriesId) ? null : SeriesId;
	}

	public void setSeriesId(String seriesId) {
		SeriesId = seriesId;
	}
	
}
