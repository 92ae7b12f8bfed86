/*
 * Builds a cacheable, paged request for one program's airings: the rating key, provider id and
 * service id fill the URL path, and query parameters set the time window, offset, count and an
 * optional HD-only filter.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.DateTimeUtility;

import java.util.Date;

// Gets the airings for a particular program,
// By default, this returns the airings for the entire EPG time window (14 days).
public class FutureProgramAiringsRequest extends BaseRequest {
    public FutureProgramAiringsRequest(ResponseHandler rhandler, String ratingKey, Integer offset, Integer count, Date startTime, boolean onlyHDAirings) {
        super(rhandler, 0, R.integer.request_future_program_airings_paginated);
        this.setCacheable(true);

        String urlFormat =  "/Program/Airings/%s/%s/%s";
        String urlText = String.format(urlFormat, ratingKey, UserProfileService.getProviderId(), UserProfileService.getServiceId());
        String urlStr = RequestService.getBaseUrl(true, true) + urlText;

        this.setUrlStr(urlStr);
        // With no start time the parameter is left out; otherwise the time is passed through
        // getSlotDate before it is formatted.
        if (startTime != null) {
            this.addParameter("startTime", DateTimeUtility.getDateStringWithTimeElement(DateTimeUtility.getSlotDate(startTime)));
        }

        this.addParameter("durationInMinutes", String.valueOf(14 * 24 * 60)); // 14 days of EPG data
        // Integer.toString unboxes offset and count, so a null for either throws a
        // NullPointerException here.
        this.addParameter("offset", Integer.toString(offset));
        this.addParameter("count", Integer.toString(count));
        if (onlyHDAirings) {
            this.addParameter("hd", "true");
        }
    }
}
