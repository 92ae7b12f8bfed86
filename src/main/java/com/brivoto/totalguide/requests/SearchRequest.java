/*
 * Builds a cacheable search request: the term, page size and optional offset, content type,
 * availability, HD and genre filters all become query parameters on a URL carrying the provider
 * and service ids. The page number is kept in a field for later reading.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.Utils;

public class SearchRequest extends BaseRequest {

    private int pageNumber = 0;
    /**
     * Set when the object is created, from the service id at that moment.
     */
    private String sourceId = "CLU_" + UserProfileService.getServiceId();

    public SearchRequest(ResponseHandler rhandler, String searchTerm, int page, int size, GatewayDataType type, String anyone, String HD, String genreID) {
        super(rhandler, 0, R.integer.request_search);
        this.setCacheable(true);

        this.setUrlStr(RequestService.getBaseUrl(true, true) + "/Search/Results/0/" + UserProfileService.getProviderId() + "/" + UserProfileService.getServiceId());

        this.addParameter("q", searchTerm);
        this.setPageNumber(page);
        // The offset is page times size, e.g. page 2 with size 20 gives offset 40; page 0 omits
        // it.
        int offset = page * size;
        if(pageNumber != 0) {
            this.addParameter("offset", Integer.toString(offset));
        }
        this.addParameter("size", Integer.toString(size));

        // Types other than the three listed send no type parameter; a null type throws a
        // NullPointerException at the switch.
        switch (type) {
            case GatewayDataType_MOVIE:
                this.addParameter("type", "Movie");
                break;
            case GatewayDataType_TV:
                this.addParameter("type", "TvSeries");
                break;
            case GatewayDataType_CELEBRITY:
                this.addParameter("type", "Person");
                break;
            default:
                break;
        }
        // free provider option specified
        if ("true".equals(anyone) && !"true".equals(HD)) {
            this.addParameter("available", anyone);
            this.addParameter("source", sourceId);
        }
        if("true".equals(HD)) {
            this.addParameter("hd", HD);
            this.addParameter("available", "true");
            this.addParameter("source", sourceId);
        }

        if (!Utils.isEmpty(genreID) && !genreID.equals("0")) {
            this.addParameter("genreid", genreID);
        }

        this.addParameter("w", Constants.SEARCH_IMAGE_WIDTH);
        this.addParameter("h", Constants.SEARCH_IMAGE_HEIGHT);
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

}
