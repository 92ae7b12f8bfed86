/*
 * Builds a non-cached request that sets the default channel provider for one device profile.
 * Parameters are added one by one through addParameter: the token, the escaped profile id, the
 * lineup's service id, the country code and the postal code, which is sent empty when absent.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.ChannelLineup;
import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.utils.Utils;

//Request to update default channel provider settings
public class UpdateServiceProvider extends BaseRequest {
	public UpdateServiceProvider(ResponseHandler rhandler, String token, DeviceDetailModel deviceProfile, ChannelLineup providerInfo, String countryCode) {
		super(rhandler, 1, R.integer.update_service_provider);
		setParamsType(1);

		//No need to cache response since we are updating user data
		setCacheable(false);

		//Fill in request url
		setUrlStr(RequestService.getBaseUrl(false, true) + "/Account/UpdateServiceProvider/");

		// A null device profile sends an empty profile id, while providerInfo is dereferenced
		// below and must not be null. Each backslash in the id is doubled, so a\b is sent as a\\b.
		String profileId = "";
		if (deviceProfile != null) {
			profileId = deviceProfile.getDeviceProfileId().replace("\\", "\\\\");
		}

		addParameter("Token", token);
		addParameter("DeviceProfileId", profileId);
		addParameter("ServiceId", providerInfo.getServiceId());
		addParameter("CountryCode", countryCode);
		if (!Utils.isEmpty(providerInfo.getPostalCode())) {
			addParameter("PostalCode", providerInfo.getPostalCode());
		} else {
			addParameter("PostalCode", "");
		}
	}
}
