/*
 * Bundles the user's settings: provider, service and environment ids, the ad request URL, two
 * channel lineups, the authenticated user and security token, an offset interval, a reset flag and
 * preferred filter indexes. Every field is package-private with a plain getter and setter, so
 * classes in this package can also read or write the fields directly, bypassing the accessors.
 * Reference and boxed fields start as null; the one primitive field starts at zero.
 */
package com.brivoto.totalguide.models;

public class UserSettings {

	String providerId;

	String serviceId;

	String serviceName;

	String environment;

	String adRequestUrl;

	/**
	 * Two separate lineups are kept, the current one and the one for free browsing, so setting one
	 * does not change the other.
	 */
	ChannelLineup currentChannelLineUp;

	ChannelLineup freeBrowsingChannelLineUp;

	/**
	 * A primitive long, so an unset value reads as 0 rather than null; its unit is not fixed here.
	 */
	long offsetTimeInterval;

	/**
	 * @return the offsetTimeInterval
	 */
	public long getOffsetTimeInterval() {
		return offsetTimeInterval;
	}

	/**
	 * @param offsetTimeInterval
	 *            the offsetTimeInterval to set
	 */
	public void setOffsetTimeInterval(long offsetTimeInterval) {
		this.offsetTimeInterval = offsetTimeInterval;
	}

	/**
	 * A boxed Boolean with three states, null, true and false; callers unboxing it into a boolean
	 * get a NullPointerException while it is still null.
	 */
	Boolean resetData;

	public String getLastEnvironment() {
		return lastEnvironment;
	}

	public void setLastEnvironment(String lastEnvironment) {
		this.lastEnvironment = lastEnvironment;
	}

	public String getLastLocaleLanguageISOCode() {
		return lastLocaleLanguageISOCode;
	}

	public void setLastLocaleLanguageISOCode(String lastLocaleLanguageISOCode) {
		this.lastLocaleLanguageISOCode = lastLocaleLanguageISOCode;
	}

	/**
	 * Paired with environment and the locale code below, so a saved value can be compared with the
	 * current one.
	 */
	String lastEnvironment;

	String lastLocaleLanguageISOCode;

	/**
	 * The authenticated user and the security token are stored separately, so updating one does
	 * not update the other.
	 */
	AuthenticatedUserInfo authenticatedUserInfo;

	String securityToken;

	/**
	 * Boxed Integer indexes, so null can mean no preference has been stored, unlike a primitive
	 * that would default to 0.
	 */
	Integer userPreferredHotListFilterIndex;

	Integer userPreferredForYouBroadcastTypeFilterIndex;

	/**
	 * @return the resetData
	 */
	public Boolean getResetData() {
		return resetData;
	}

	/**
	 * @param resetData
	 *            the resetData to set
	 */
	public void setResetData(Boolean resetData) {
		this.resetData = resetData;
	}

	/**
	 * @return the providerId
	 */
	public String getProviderId() {
		return providerId;
	}

	/**
	 * @param providerId
	 *            the providerId to set
	 */
	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	/**
	 * @return the serviceId
	 */
	public String getServiceId() {
		return serviceId;
	}

	/**
	 * @param serviceId
	 *            the serviceId to set
	 */
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @param serviceName
	 *            the serviceName to set
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * @return the environment
	 */
	public String getEnvironment() {
		return environment;
	}

	/**
	 * @param environment
	 *            the environment to set
	 */
	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	/**
	 * @return the adRequestUrl
	 */
	public String getAdRequestUrl() {
		return adRequestUrl;
	}

	/**
	 * @param adRequestUrl
	 *            the adRequestUrl to set
	 */
	public void setAdRequestUrl(String adRequestUrl) {
		this.adRequestUrl = adRequestUrl;
	}

	/**
	 * @return the authenticatedUserInfo
	 */
	public AuthenticatedUserInfo getAuthenticatedUserInfo() {
		return authenticatedUserInfo;
	}

	/**
	 * @param authenticatedUserInfo
	 *            the authenticatedUserInfo to set
	 */
	public void setAuthenticatedUserInfo(
			AuthenticatedUserInfo authenticatedUserInfo) {
		this.authenticatedUserInfo = authenticatedUserInfo;
	}

	/**
	 * @return the securityToken
	 */
	public String getSecurityToken() {
		return securityToken;
	}

	/**
	 * @param securityToken
	 *            the securityToken to set
	 */
	public void setSecurityToken(String securityToken) {
		this.securityToken = securityToken;
	}

	public Integer getUserPreferredHotListFilterIndex() {
		return userPreferredHotListFilterIndex;
	}

	public void setUserPreferredHotListFilterIndex(
			Integer userPreferredHotListFilterIndex) {
		this.userPreferredHotListFilterIndex = userPreferredHotListFilterIndex;
	}

	public Integer getUserPreferredForYouBroadcastTypeFilterIndex() {
		return userPreferredForYouBroadcastTypeFilterIndex;
	}

	public void setUserPreferredForYouBroadcastTypeFilterIndex(
			Integer userPreferredForYouBroadcastTypeFilterIndex) {
		this.userPreferredForYouBroadcastTypeFilterIndex = userPreferredForYouBroadcastTypeFilterIndex;
	}

	public ChannelLineup getCurrentChannelLineUp() {
		return currentChannelLineUp;
	}

	public void setCurrentChannelLineUp(ChannelLineup currentChannelLineUp) {
		this.currentChannelLineUp = currentChannelLineUp;
	}

	public ChannelLineup getFreeBrowsingChannelLineUp() {
		return freeBrowsingChannelLineUp;
	}

	public void setFreeBrowsingChannelLineUp(
			ChannelLineup freeBrowsingChannelLineUp) {
		this.freeBrowsingChannelLineUp = freeBrowsingChannelLineUp;
	}
}
