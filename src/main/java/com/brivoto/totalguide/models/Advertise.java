/*
 * Jackson model of one advertisement, ignoring unknown JSON keys. The two audit lookups scan
 * auditUrls and return the URL of the first entry whose action matches case-insensitively, or null
 * when none does.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Advertise {
	/**
	 * Binding uses these exact key spellings, such as "Id" and "clickactiontype", which differ in
	 * case from the rest.
	 */
	@JsonProperty("Id")
	private String id;
	@JsonProperty("payloadType")
	private String payloadType;
	@JsonProperty("clickUrl")
	private String clickUrl;
	@JsonProperty("clickactiontype")
	private String clickActionType;
	@JsonProperty("auditUrls")
	private List<AdvertiseUrl> auditUrls;
	@JsonProperty("imageUrls")
	private List<AdvertiseUrl> imageUrls;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPayloadType() {
		return payloadType;
	}
	public void setPayloadType(String payloadType) {
		this.payloadType = payloadType;
	}
	public String getClickUrl() {
		return clickUrl;
	}
	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}
	public String getClickActionType() {
		return clickActionType;
	}
	public void setClickActionType(String clickActionType) {
		this.clickActionType = clickActionType;
	}
	public List<AdvertiseUrl> getAuditUrls() {
		return auditUrls;
	}
	public void setAuditUrls(List<AdvertiseUrl> auditUrls) {
		this.auditUrls = auditUrls;
	}
	
	public List<AdvertiseUrl> getImageUrls() {
		return imageUrls;
	}
	public void setImageUrls(List<AdvertiseUrl> imageUrls) {
		this.imageUrls = imageUrls;
	}
	/**
	 * Requires auditUrls to be non-null and every scanned entry to have a non-null action, since
	 * both are dereferenced; with entries for impression and then click, this returns the second
	 * entry's URL.
	 */
	public String getClickAuditUrl(){
		for(AdvertiseUrl auditUrl : auditUrls){
			if(auditUrl.getAction().equalsIgnoreCase("click")){
				return auditUrl.getUrl();
				
			}
		}
		return null;
	}
	
	/**
	 * Same scan as getClickAuditUrl, matching the action "impression".
	 */
	public String getImpressionAuditUrl(){
		for(AdvertiseUrl auditUrl : auditUrls){
			if(auditUrl.getAction().equalsIgnoreCase("impression")){
				return auditUrl.getUrl();
			}
		}
		return null;
	}
	
}
