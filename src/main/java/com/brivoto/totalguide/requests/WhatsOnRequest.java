/*
 * Builds a cached search request for one page of movie or TV programs, starting from a given UTC
 * date. The data type picks the URL segment, and the provider and service ids come from
 * UserProfileService. Query parameters carry the page, the start date, the duration, optional HD
 * and genre filters, and the image width and height.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.Utils;

import java.util.Date;

import lombok.Getter;

//What's On program search request, one page at a time
public class WhatsOnRequest extends BaseRequest {
    /**
     * The page requested, exposed through the Lombok-generated getPageNumber.
     */
    @Getter
    private int pageNumber;

    public WhatsOnRequest(ResponseHandler handler, GatewayDataType gatewayDataType, int pageno, Date utcDate, String hasHdChannelStr, String genres, int width, int height) {
        super(handler, 0, R.integer.req_whatson);
        setCacheable(true);
        this.pageNumber = pageno;
        String urlStr = null;
        if (gatewayDataType == GatewayDataType.GatewayDataType_MOVIE) {
            urlStr = "Movie";
        } else if (gatewayDataType == GatewayDataType.GatewayDataType_TV) {
            urlStr = "Tv";
        }

        urlStr = RequestService.getBaseUrl(true, true) + "/Search/ProgramInfo/" + urlStr + "/" + UserProfileService.getProviderId() + "/" + UserProfileService.getServiceId();
        setUrlStr(urlStr);
        addParameter("pageNumber", "" + pageno);
        addParameter("query", "");

        String prevDateStr = DateTimeUtility.getDateString(utcDate);
        addParameter("startDateUtc", prevDateStr);

        //Fetch data for two weeks starting from the given date.
        addParameter("duration", String.valueOf(20160));// -equivalent to 2 weeks.
        // The HD filter is sent only for a non-empty value other than the exact string "false", so
        // "true" is passed through and so is "FALSE".
        if (!Utils.isEmpty(hasHdChannelStr) && !hasHdChannelStr.equals("false")) {
            addParameter("hd", hasHdChannelStr);
        }

        addParameter("w", width);
        addParameter("h", height);

        // A null genres string or "0" omits the genre filter entirely.
        if (genres != null && !"0".equals(genres)) {
            addParameter("genreIdentifiers", genres);
        }

        getParameters();
    }


}
