/*
 * Holds the three JSON fields that identify a channel (source id, service id and the title stored
 * as channelNo), read by Jackson with unknown keys ignored and serializable for storage. getKey
 * builds a string key from only the source id and channel number. equals and hashCode compare all
 * three fields, so two objects can share a key yet be unequal when their service ids differ.
 */
package com.brivoto.totalguide.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChannelUniqueIdentifierInfo implements Serializable
{
	private static final long serialVersionUID = 8841299263246080496L;
	@JsonProperty("SourceId")
	Integer channelSourceId;
	@JsonProperty("ServiceId")
	String channelServiceId;
	/**
	 * The JSON ChannelTitle value is stored in channelNo, so getChannelNo and getKey both return
	 * or use the title text.
	 */
	@JsonProperty("ChannelTitle")
	String channelNo;
	
	
	public ChannelUniqueIdentifierInfo(){}
	
	public ChannelUniqueIdentifierInfo(Integer channelSourceId, String channelServiceId, String channelNo)
	{
		super();
		this.channelSourceId=channelSourceId;
		this.channelServiceId=channelServiceId;
		this.channelNo=channelNo;
		
	}
	
	/***
	 * 
	 * @return Key Format: ChannelSourceId_ChannelNo
	 */
	public String getKey() {
		
		// String concatenation turns a null part into the text null; for example source 5 and
		// channel "7" give "5_7", and a null source gives "null_7".
		return channelSourceId+"_"+channelNo;
	}
	
	
	public Integer getChannelSourceId() {
		return channelSourceId;
	}

	public void setChannelSourceId(Integer sourceId) {
		this.channelSourceId = sourceId;
	}


	public String getChannelServiceId() {
		return channelServiceId;
	}


	public void setChannelServiceId(String serviceId) {
		this.channelServiceId = serviceId;
	}
	
	
	
	public String getChannelNo() {
		return channelNo;
	}


	public void setChannelNo(String channel) {
		this.channelNo = channel;
	}

	

	@Override
	public int hashCode() {
	
		
		final int prime = 31;
		int result = 1;
		// Each field is hashed with the same null handling that equals uses to compare it, with
		// null counting as 0, so equal objects get equal hash codes.
		result=prime*result+(channelNo==null?0:channelNo.hashCode());
		result=prime*result+(channelServiceId==null?0:channelServiceId.hashCode());
		result=prime*result+(channelSourceId!=null?channelSourceId.hashCode():0);
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class check, so an instance of a subclass never equals an instance of this class.
		if (getClass() != obj.getClass())
			return false;
		
		ChannelUniqueIdentifierInfo cuiInfo=(ChannelUniqueIdentifierInfo)obj;
		
		if(channelNo==null)
		{
			if(cuiInfo.channelNo!=null) return false;
		}
		else if(!channelNo.equals(cuiInfo.channelNo)) return false;
		
		if(channelServiceId==null)
		{
			if(cuiInfo.channelServiceId!=null) return false;
		}
		else if(!channelServiceId.equals(cuiInfo.channelServiceId)) return false;
		
		if(channelSourceId==null)
		{
			if(cuiInfo.channelSourceId!=null) return false;
		}
		else if(!channelSourceId.equals(cuiInfo.channelSourceId)) return false;
		
		return true;
	}

}
