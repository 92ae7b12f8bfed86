/*
 * Builds a request for one source's schedule from a start date for a given number of minutes. It
 * keeps the start date on the object for later reads and sends locale and image size parameters as
 * well.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.DateTimeUtility;

import java.util.Date;

public class ChannelScheduleRequest extends BaseRequest {

	private Date startDate;

	public ChannelScheduleRequest(ResponseHandler rhandler, Integer SourceId,
			Date scheduleDate, int durationInMinutes) 
	{
		// setCacheable is not called, so caching stays at BaseRequest's default.
		super(rhandler, 0, R.integer.schedule);
		
		// This uses the host rather than the base URL; for example, service S and source 7 give
		// host + "/puma/v1/service/S/schedule/source/7".
		setUrlStr(RequestService.getHost(true, true) 
		+ "/puma/v1/service/"
				+ UserProfileService.getServiceId()
				+ "/schedule/source/" + SourceId);
		
		
		// The date is stored first and then read back, so the parameter and getStartDate always
		// match at construction.
		setStartDate(scheduleDate);
		addParameter("startDateUtc",
				DateTimeUtility.getDateString(getStartDate()));
		
		addParameter("durationInMinutes",
				String.valueOf(durationInMinutes));
		addParameter("locale", RequestService.getLocale());
		addParameter("w", Constants.VIEW_BY_CHANNEL_WIDTH);
		addParameter("h", Constants.VIEW_BY_CHANNEL_HEIGHT);
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

}
