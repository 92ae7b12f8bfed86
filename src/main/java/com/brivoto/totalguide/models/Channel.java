/*
 * Serializable Jackson model of a TV channel that MergeSort can order by criteria. SourceAttribute
 * is a list of integer codes, and each flag method tests whether one code (1, 2, 4 or 8) is in the
 * list. The test is list membership, not bit masking. getKey joins the source id and channel
 * number into one string.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.brivoto.totalguide.utils.MergeSort;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Channel implements Serializable, MergeSort.CriteriaComparable<Channel> {

	private static final long serialVersionUID = -7206355171366005093L;

	@JsonProperty("FullName")
	private String name;
	@JsonProperty("CallLetters")
	private String callLetters;
	@JsonProperty("ImageUrl")
	private String imageUrl;
	@JsonProperty("SourceId")
	private Integer sourceId;
	@JsonProperty("Channel")
	private String channelNo;
	@JsonProperty("SourceAttribute")
	private List<Integer> attributes; 
	@JsonProperty("AlternateImageUrl")
	private String alternateImageUrl;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCallLetters() {
		return callLetters;
	}

	public void setCallLetters(String callLetters) {
		this.callLetters = callLetters;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public Integer getSourceId() {
		return sourceId;
	}

	public void setSourceId(Integer sourceId) {
		this.sourceId = sourceId;
	}

	public String getChannelNo() {
		return channelNo;
	}

	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
	}

	/**
	 * Criteria 0 compares channel numbers as floats, so "10.1" sorts after "9", where plain string
	 * order would put it first. A number that is null or not parsable leaves 0, treating the pair
	 * as equal. Criteria 1 compares call letters by case-sensitive string order and needs them
	 * non-null. Any other criteria returns 0.
	 */
	@Override
	public int compareTo(Channel item, int criteria) {
		int value = 0;
		switch (criteria) {
		case 0:
			try{
			value = Float.valueOf(this.getChannelNo()).compareTo(Float.valueOf(item.getChannelNo()));
			 }
			catch(Exception e){
				
			}
			
			break;
		case 1:
			value = this.getCallLetters().compareTo(item.callLetters);
		}
		return value;

	}

	public List<Integer> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<Integer> attributes) {
		this.attributes = attributes;
	}

	public String getAlternateImageUrl() {
		return alternateImageUrl;
	}

	public void setAlternateImageUrl(String alternateImageUrl) {
		this.alternateImageUrl = alternateImageUrl;
	}
	
	public boolean isHD(){
		return checkForAttribute(1);
	}
	
	public boolean isMusic(){
		return checkForAttribute(2);
	}
	
	public boolean isPayPerView(){
		return checkForAttribute(4);
	}
	
	public boolean isStet(){
		return checkForAttribute(8);
	}
	
	/**
	 * True when the channel is pay-per-view, music or flagged by code 8.
	 */
	public boolean isIncapableOfRecording(){
		return isPayPerView() || isMusic() || isStet();
	}
	
	/**
	 * The int is boxed to Integer for contains; a list [1, 4] makes both isHD and isPayPerView
	 * true, and a null list makes every flag false.
	 */
	private boolean checkForAttribute(int checkVal){
		return attributes != null ? attributes.contains(checkVal) : false;
	}
	
	/**
	 * The exact negation of isIncapableOfRecording.
	 */
	public boolean canBeFavorited(){
		return !(isPayPerView() || isMusic() || isStet());
	}
	
	/**
	 * For example, source id 123 with channel "7.1" gives "123_7.1"; a null part appears as
	 * "null".
	 */
	public String getKey(){
		return getSourceId() + "_" + getChannelNo();
	}

}
