/*
 * Builds a cacheable request for a celebrity's airings over a fourteen-day window. The path holds
 * the celebrity, provider and service ids, and the query holds the start time, duration, paging
 * and image size.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.DateTimeUtility;

import java.util.Date;

public class CelebScheduleRequest extends BaseRequest {
	public CelebScheduleRequest(ResponseHandler rhandler, String celebId,
			Integer offset, Integer count, Date scheduleDate) {
		super(rhandler, 0, R.integer.request_celeb_schedule);
		setCacheable(true);
		String urlStr = RequestService.getBaseUrl(true, true)
				+ "/Name/Airings/" + celebId + "/"
				+ UserProfileService.getProviderId() + "/"
				+ UserProfileService.getServiceId();
		setUrlStr(urlStr);
		// With no date, startTime is left out of the request; a given date is first snapped by
		// getSlotDate before being formatted.
		if (scheduleDate != null) {
			scheduleDate = DateTimeUtility.getSlotDate(scheduleDate);
			addParameter("startTime",
					DateTimeUtility.getDateStringWithTimeElement(scheduleDate));
		}
		// 14 days in minutes
		addParameter("durationInMinutes",
				String.valueOf(20160));
		// offset and count are unboxed by Integer.toString, so a null for either throws a
		// NullPointerException.
		addParameter("offset", Integer.toString(offset));
		addParameter("count", Integer.toString(count));
		addParameter("w", Constants.CELEB_SCHEDULE_IMAGE_WIDTH);
		addParameter("h", Constants.CELEB_SCHEDULE_IMAGE_HEIGHT);
	}
}
