package com.brivoto.totalguide.models;

import java.util.List;

/**
 * What a sign-in brings: the user, the session token and, when the server sent them, the
 * default channel lineup with its country and the user's devices.
 */
public class RoviUserData {

	private AuthenticatedUserInfo authenticatedUserInfo;
	private String sessionSecurityToken;
	private String countryCode;
	private ChannelLineup defaultChannelLineUp;
	private List<DeviceDetailModel> registeredDeviceArray;
	private boolean serviceDataFetched;

	public RoviUserData(AuthenticatedUserInfo authenticatedUserInfo, String sessionSecurityToken) {
		this.authenticatedUserInfo = authenticatedUserInfo;
		this.sessionSecurityToken = sessionSecurityToken;
	}

	public AuthenticatedUserInfo getAuthenticatedUserInfo() {
		return authenticatedUserInfo;
	}

	public String getSessionSecurityToken() {
		return sessionSecurityToken;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public ChannelLineup getDefaultChannelLineUp() {
		return defaultChannelLineUp;
	}

	public void setDefaultChannelLineUp(ChannelLineup defaultChannelLineUp) {
		this.defaultChannelLineUp = defaultChannelLineUp;
	}

	public List<DeviceDetailModel> getRegisteredDeviceArray() {
		return registeredDeviceArray;
	}

	public void setRegisteredDeviceArray(List<DeviceDetailModel> registeredDeviceArray) {
		this.registeredDeviceArray = registeredDeviceArray;
	}

	/** True once the device list has been fetched with this sign-in. */
	public boolean isDeviceDataValid() {
		return registeredDeviceArray != null;
	}

	/** True when the sign-in brought a default channel lineup. */
	public boolean isServiceDataValid() {
		return defaultChannelLineUp != null;
	}

	public boolean isServiceDataFetched() {
		return serviceDataFetched;
	}

	public void setServiceDataFetched(boolean serviceDataFetched) {
		this.serviceDataFetched = serviceDataFetched;
	}
}
