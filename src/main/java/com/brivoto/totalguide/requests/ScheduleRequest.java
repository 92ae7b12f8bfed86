/*
 * Builds a request for the user's service schedule starting at the given time and covering four
 * hours, with the locale as a query parameter.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.DateTimeUtility;

import java.util.Date;

public class ScheduleRequest extends BaseRequest {

    public ScheduleRequest(ResponseHandler rHandler, Date startTime) {
        super(rHandler, 0, R.integer.schedule);

        // Caching stays at whatever BaseRequest sets by default, since this constructor never
        // calls setCacheable.
        this.setUrlStr(RequestService.getHost(true, true) + "/puma/v1/service/" + UserProfileService.getServiceId() + "/schedule");

        this.addParameter("locale", RequestService.getLocale());
        this.addParameter("startTime", DateTimeUtility.getDateString(startTime));
        this.addParameter("durationInMinutes", String.valueOf(4 * 60));

    }

}
