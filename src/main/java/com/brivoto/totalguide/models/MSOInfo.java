package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

 /**
 * <p>Purpose: MSOInfo.java is basically a POJO to store mso information.
 * Also implements Cacheable, Comparable and Serializable interfaces</p> 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MSOInfo implements Comparable<MSOInfo>, Serializable, Cacheble{
	
	/**
	 * Stores the Serialization id
	 */
	private static final long 	serialVersionUID = -5314362446823077094L;
	
	/**
	 * Stores the MSO identifier
	 */
	@JsonProperty("Id")
	private String 				msoIdentifier;
	
	/**
	 * Stores the MSO name
	 */
	@JsonProperty("Name")
	private String 				msoName;
	
	/**
	 * Stores the mso name used for the server
	 */
	@JsonProperty("NameForServer")
	private String 				msoNameForServer;
	
	/**
	 * Stores the resource base url
	 */
	@JsonProperty("ResBaseUrl")
	private String				resBaseUrl;
	
	/**
	 * Represents if mso is multitenant or not
	 */
	@JsonProperty("IsMultiTenant")
    private boolean             isMultiTenant;
	
	/**
	 * Constructor having argument
	 * @param msoIdentifier	MSO identifier to be assigned
	 * @param msoName MSO name to be assigned
	 * @param msoNameForServer mso name for server to be assigned
	 */
	public MSOInfo(String msoIdentifier, String msoName, String msoNameForServer) {
		// resBaseUrl stays null and isMultiTenant stays false until their setters are called.
		this.msoIdentifier = msoIdentifier;
		this.msoName = msoName;
		this.msoNameForServer = msoNameForServer;
	}
	
	/**
	 * No-arg constructor so Jackson can create the object before filling the annotated fields.
	 */
	public MSOInfo() {
		
	}
	
	public String getMsoIdentifier() {
		return msoIdentifier;
	}
	public String getMsoName() {
		return msoName;
	}
	public String getMsoNameForServer() {
		return msoNameForServer;
	}

	/**
	 * Orders by numeric value, so "9" sorts before "10". Both identifiers must parse as int, or
	 * NumberFormatException is thrown.
	 */
	@Override
	public int compareTo(MSOInfo another) {
	    return Integer.parseInt(this.msoIdentifier) - Integer.parseInt(another.msoIdentifier);
	}
	public void setMsoIdentifier(String msoIdentifier) {
		this.msoIdentifier = msoIdentifier;
	}
	public void setMsoName(String msoName) {
		this.msoName = msoName;
	}
	public void setMsoNameForServer(String msoNameForServer) {
		this.msoNameForServer = msoNameForServer;
	}

	/**
	 * @return the resBaseUrl
	 */
	public String getResBaseUrl() {
		return resBaseUrl;
	}

	/**
	 * @param resBaseUrl the resBaseUrl to set
	 */
	public void setResBaseUrl(String resBaseUrl) {
		this.resBaseUrl = resBaseUrl;
	}

	/**
	 * @return the isMultiTenant
	 */
	public boolean isMultiTenant() {
		return isMultiTenant;
	}

	/**
	 * @param isMultiTenant the isMultiTenant to set
	 */
	public void setMultiTenant(boolean isMultiTenant) {
		this.isMultiTenant = isMultiTenant;
	}

	@Override
	public Integer size() {
		return null;
	}
	
}
