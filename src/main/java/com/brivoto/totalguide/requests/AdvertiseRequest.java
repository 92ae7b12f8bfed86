/*
 * Builds an uncached request for a grid banner ad on the advertise host. It sends format, country,
 * language and MSO id as parameters, and keeps a caller-supplied index on the object.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;

public class AdvertiseRequest extends BaseRequest {

	/**
	 * The index is never added to the request; it is only stored so the code handling the response
	 * can read it back through getIndex.
	 */
	private Integer index;

	public AdvertiseRequest(ResponseHandler rhandler, int index) {
		super(rhandler, 0, R.integer.advertise);
		setCacheable(false);
		String urlStr = RequestService.getAdvertiseHost()
				+ "/advertising/g-adn/v1.0/rovi/rovidevice/rovipuma/grid/IngridBanner";
		setUrlStr(urlStr);
		setIndex(index);

		addParameter("format", "json");
		addParameter("cco", UserProfileService.getCountryCode());
		addParameter("lco", UserProfileService.getCurrentLanguageCode());
		// The authenticated user and its MSO info must both be present, or construction fails with
		// a NullPointerException.
		addParameter("Msoid", UserProfileService.getAuthenticatedUserInfo()
				.getMsoInfo().getMsoIdentifier());
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;

	}

}
