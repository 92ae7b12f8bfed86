/*
 * Lists device kinds, each holding a fixed integer code given in parentheses.
 */
package com.brivoto.totalguide.models;

public enum RoviDeviceType
{
	RoviDeviceTypeUnknown (0),
	RoviDeviceTypeIGuide (1),
	RoviDeviceTypePassport (2),
	RoviDeviceTypeDefault (1001);
	
	private int value;
	RoviDeviceType (int x)
	{
		value = x;
	}
}
