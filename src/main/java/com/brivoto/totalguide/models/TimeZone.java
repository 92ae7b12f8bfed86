/*
 * Describes one offset that applies between a start and an end date; the values are fixed once
 * constructed because there are no setters.
 */
package com.brivoto.totalguide.models;

import java.io.Serializable;
import java.util.Date;

public class TimeZone implements Serializable {
	
	Date startDate;
	Date endDate;
	Integer offset;
	
	/**
	 * The no-argument constructor leaves all three fields null.
	 */
	public TimeZone()
	{}

	public TimeZone(Date startDate, Date endDate, Integer offset) {
		this.startDate = startDate;
		this.endDate = endDate;
		this.offset = offset;
	}

	

	public Date getStartDate() 
	{
		return startDate;
	}

	public Date getEndDate() 
	{
		return endDate;
	}

	public Integer getOffset() 
	{
		return offset;
	}
	
	
}
