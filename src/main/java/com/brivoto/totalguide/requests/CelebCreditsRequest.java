/*
 * Builds a cacheable request for a celebrity's credits. The path is the celebrity id followed by
 * the provider and service ids, and the query gives image width and height.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Constants;

public class CelebCreditsRequest extends BaseRequest {
	public CelebCreditsRequest(ResponseHandler rhandler, String celebId) {
		super(rhandler, 0, R.integer.req_celeb_credits);
		setCacheable(true);
		// For example, celeb id 42, provider P and service S give base URL +
		// "/Name/Credits/42/P/S".
		String urlStr = RequestService.getBaseUrl(true, true)
				+ "/Name/Credits/" + celebId + "/"
				+ UserProfileService.getProviderId() + "/"
				+ UserProfileService.getServiceId();
		setUrlStr(urlStr);
		addParameter("w", Constants.CREDITS_IMAGE_WIDTH);
		addParameter("h", Constants.CREDITS_IMAGE_HEIGHT);
	}
}
