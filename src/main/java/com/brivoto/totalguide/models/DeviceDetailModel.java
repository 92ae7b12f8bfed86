/*
 * Describes one device built from a JSON record: profile and device ids, name, type, capability
 * flags and an optional channel lineup. parseJson reads the record field by field, passes the
 * Capabilities array to parseCapabilities to set the flags, and builds a ChannelLineup from the
 * Service object when one is present. Any exception during parsing makes parseJson return null.
 * Equality and hashing use only deviceProfileId, ignoring case, while ordering sorts by name and
 * then by profile id. getNullInstance returns a placeholder flagged through isNull instead of a
 * Java null.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.databind.JsonNode;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.Utils;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class DeviceDetailModel implements Serializable,Comparable<DeviceDetailModel>
{

	private static final long serialVersionUID = -1248873490557539816L;

	String deviceProfileId;
	String deviceId;
	String deviceName; // Samsung DVR
	RoviDeviceType deviceType; // TV
	ChannelLineup channelLineUpInfo;
	boolean canTune;//"dv-tune"
	boolean canScheduleRecordings;//dv-recording
	boolean canGetScheduledRecordings;//future-recordings-retrieval
	boolean canGetScheduledSeriesRecordings;//future-series-recording-retrieval
	/**
	 * No capability string sets this flag, so it stays false unless setCanGetCompletedRecordings
	 * is called.
	 */
	boolean canGetCompletedRecordings=false;
	String deviceCountryCode;
	
	/**
	 * Set only on the placeholder from getNullInstance; parsed and default-constructed objects
	 * keep false.
	 */
	private boolean isNull = false;

	/**
	 * These strings are matched exactly and case-sensitively against each entry of the
	 * Capabilities array in parseCapabilities.
	 */
	private String canRecordStr = "dv-recording"; 
	private String canTuneStr ="dv-tune";
	private String canTuneVodStr = "dv-tune-VOD";
	private String canRetrieveFutureRecordingsStr = "future-recordings-retrieval";
	private String canRetrieveFutureSeriesRecordingsStr="future-series-recording-retrieval";
	private String hdStr="high-definition";

	public DeviceDetailModel() {
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceProfileId() {
		return deviceProfileId;
	}

	public void setDeviceProfileId(String deviceProfileId) {
		this.deviceProfileId = deviceProfileId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public RoviDeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(RoviDeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public ChannelLineup getChannelLineUpInfo() {
		return channelLineUpInfo;
	}

	public void setChannelLineUpInfo(ChannelLineup channelLineUpInfo) {
		this.channelLineUpInfo = channelLineUpInfo;
	}

	public boolean isCanTune() {
		return canTune;
	}

	public void setCanTune(boolean canTune) {
		this.canTune = canTune;
	}

	public boolean isCanScheduleRecordings() {
		return canScheduleRecordings;
	}

	public void setCanScheduleRecordings(boolean canScheduleRecordings) {
		this.canScheduleRecordings = canScheduleRecordings;
	}

	public boolean isCanGetScheduledRecordings() {
		return canGetScheduledRecordings;
	}

	public void setCanGetScheduledRecordings(boolean canGetScheduledRecordings) {
		this.canGetScheduledRecordings = canGetScheduledRecordings;
	}

	public boolean isCanGetScheduledSeriesRecordings() {
		return canGetScheduledSeriesRecordings;
	}

	public void setCanGetScheduledSeriesRecordings(
			boolean canGetScheduledSeriesRecordings) {
		this.canGetScheduledSeriesRecordings = canGetScheduledSeriesRecordings;
	}

	public boolean isCanGetCompletedRecordings() {
		return canGetCompletedRecordings;
	}

	public void setCanGetCompletedRecordings(boolean canGetCompletedRecordings) {
		this.canGetCompletedRecordings = canGetCompletedRecordings;
	}

	@Override
	public boolean equals(Object another) {

		boolean result = true;
		if (another == null || another.getClass() != getClass())
			result = false;
		// If the object is compared with itself then return true
		else if (another == this) {
			result = true;
		}else{
			DeviceDetailModel anotherObj = (DeviceDetailModel) another;

			// Case-insensitive match on profile id. It throws NullPointerException if this
			// object's deviceProfileId is null, while a null on the other side gives false.
			if (this.deviceProfileId.equalsIgnoreCase(anotherObj.deviceProfileId)) {
				result = true;
			} else {
				result = false;
			}
		}

		return result;
	}
	
	@Override
	public int hashCode() {
		
		// Upper- then lower-casing in the root locale normalises the id, so ids that differ only
		// in case, which equals treats as equal, get the same hash.
		return 31 + (deviceProfileId == null ? 0: deviceProfileId.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode());
	}

	@Override
	public int compareTo(DeviceDetailModel another) {
		// Sorts by name, then by profile id when names are equal; a null name or profile id on
		// either side throws NullPointerException.
		int compare=deviceName.compareTo(another.getDeviceName());
		if(compare==0) compare=deviceProfileId.compareTo(another.getDeviceProfileId());

		return compare;
	}

	
	
	public static DeviceDetailModel parseJson(JsonNode dataNode) {
		DeviceDetailModel deviceModel = new DeviceDetailModel();
		try {
			
			// get returns null for an absent key, so the textValue call then throws and the catch
			// below turns the whole result into null.
			deviceModel.setDeviceProfileId(dataNode.get("DeviceProfileId").textValue());
			deviceModel.setDeviceId(dataNode.get("DeviceId").textValue());
			deviceModel.setDeviceName(dataNode.get("Name").textValue());
			int deviceType = dataNode.get("DeviceType").intValue();
			// DeviceType is used as an ordinal into RoviDeviceType; for example 0 picks the first
			// constant, and an out-of-range value throws and makes the result null.
			deviceModel.setDeviceType(RoviDeviceType.values()[deviceType]);

			JsonNode capabilities = dataNode.get("Capabilities");
			deviceModel.parseCapabilities(capabilities);
			JsonNode deviceChannelLineUpDict = dataNode.get("Service");
			// When this check fails, neither a lineup nor a country code is set, and both stay
			// null.
			if (!Utils.isNullOrEmpty(deviceChannelLineUpDict)) {
				String serviceId = deviceChannelLineUpDict.get("ServiceId")
						.textValue();
				String serviceName = deviceChannelLineUpDict.get("ServiceName")
						.textValue();
				
				String msoId=deviceChannelLineUpDict.get("MsoId")
						.textValue();
				
				String msoName=deviceChannelLineUpDict.get("MsoName")
						.textValue();
				
				JsonNode timeZones = deviceChannelLineUpDict.get("TimeZones");
				List<TimeZone> timeZoneList = DateTimeUtility
						.parseJsonTimeZoneInfoArray(timeZones);
				
				String postalCode = deviceChannelLineUpDict.get("PostalCode")
						.textValue();
				
				
				deviceModel.setDeviceCountryCode(deviceChannelLineUpDict.get("CountryCode")
						.textValue());
				ChannelLineup deviceChannelLineUp = new ChannelLineup(serviceId,
						serviceName, msoId,msoName,postalCode, timeZoneList);
				deviceModel.setChannelLineUpInfo(deviceChannelLineUp);
			
			}
		} catch (Exception e) {
			e.printStackTrace();
			deviceModel = null;
		}

		return deviceModel;

	}

	public void parseCapabilities(JsonNode capabilities) {
	
		// A null or non-array node leaves every flag unchanged.
		if(capabilities!=null && capabilities.isArray())
		{
			for (JsonNode temp : capabilities) {
				if (temp != null) {
					// textValue is null for a non-text entry, so such an entry throws
					// NullPointerException here, which parseJson catches and turns into a null
					// device.
					if (temp.textValue().equals(canRecordStr)) {
						this.setCanScheduleRecordings(true);
						continue;
					}
					if (temp.textValue().equals(canTuneStr)) {
						this.setCanTune(true);
						continue;
					}
					
					// VOD tuning and high-definition entries set no flag, and unknown strings are
					// passed over the same way.
					if (temp.textValue().equals(canTuneVodStr)) {
						continue;
					}
					if (temp.textValue().equals(canRetrieveFutureRecordingsStr)) {
						this.setCanGetScheduledRecordings(true);
						continue;
					}
					if (temp.textValue().equals(canRetrieveFutureSeriesRecordingsStr)) {
						this.setCanGetScheduledSeriesRecordings(true);
						continue;
					}
					if (temp.textValue().equals(hdStr)) {
						continue;
					}
					
				}
				
				
			}
			
			// Retrieving scheduled recordings requires the recording capability
			if(!canScheduleRecordings)
			{
				// Runs after the whole array, so entry order does not matter:
				// ["future-recordings-retrieval"] alone ends with both retrieval flags false,
				// while adding "dv-recording" keeps the first one true.
				this.setCanGetScheduledRecordings(false);
				this.setCanGetScheduledSeriesRecordings(false);
			}
		}
		

	}

	public boolean isNull() {
		return isNull;
	}

	public void setNull(boolean isNull) {
		this.isNull = isNull;
	}

	/**
	 * Callers can test isNull() on the returned object instead of checking for a Java null; every
	 * other field keeps its default.
	 */
	public static DeviceDetailModel getNullInstance() {
		
		DeviceDetailModel nullDevice = new DeviceDetailModel();
		nullDevice.setNull(true);
		return nullDevice;
	}

	public String getDeviceCountryCode() {
		return deviceCountryCode;
	}

	public void setDeviceCountryCode(String deviceCountryCode) {
		this.deviceCountryCode = deviceCountryCode;
	}
	
}
