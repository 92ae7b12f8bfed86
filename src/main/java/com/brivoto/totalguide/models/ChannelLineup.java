/*
 * Serializable value holding a lineup's service, MSO, postal code and time zones; the login
 * handler builds it from the Service node. Only the service name can be changed after
 * construction. The fields are package-private, so classes in this package can read them directly.
 */
package com.brivoto.totalguide.models;

import java.io.Serializable;
import java.util.List;

public class ChannelLineup implements Serializable{
	
	String serviceId;
	String serviceName;
	String msoId;
	String msoName;
	String postalCode;
	List<TimeZone> timeZones;  

	
	public ChannelLineup(String serviceId, String serviceName, String msoId, 
			String msoName, String postalCode, List<TimeZone> timeZones){
		this.serviceId = serviceId;
		this.serviceName = serviceName;
		this.msoId = msoId;
		this.msoName = msoName;
		this.postalCode = postalCode;
		this.timeZones = timeZones;
	}
	
	public String getServiceId(){
		return serviceId;
	}
	
	public String getServiceName(){
		return serviceName;
	}
	
	public void setServiceName(String name){
		serviceName = name;
	}
	
	public String getMSOId(){
		return msoId;
	}
	
	public String getPostalCode(){
		return postalCode;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it show in this lineup.
	 */
	public List<TimeZone> getTimeZones() {
		return timeZones;
	}

}
