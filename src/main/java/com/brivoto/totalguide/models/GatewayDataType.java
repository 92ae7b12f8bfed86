/*
 * Lists gateway content kinds, each carrying a fixed integer returned by getValue; NONE uses -1,
 * which is not its ordinal.
 */
package com.brivoto.totalguide.models;

public enum GatewayDataType{
	
	GatewayDataType_TV(0),
	GatewayDataType_MOVIE(1),
	GatewayDataType_CELEBRITY(2),
	GatewayDataType_CHANNEL(3),
	GatewayDataType_NONE(-1),	
	;
	
	private int value;
	GatewayDataType(int value){
		
		this.value = value;
	}
	
	public int getValue(){
		
		return this.value;
	}
}
