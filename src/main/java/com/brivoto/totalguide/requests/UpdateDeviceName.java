package com.brivoto.totalguide.requests;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Utils;

//Request to rename a device profile on server
public class UpdateDeviceName extends BaseRequest {
	public UpdateDeviceName(ResponseHandler rhandler, String devProfileID, String deviceName) {
		super(rhandler, 1, R.integer.update_device_name);
		setParamsType(1);

		//No need to cache response since we are updating user data
		setCacheable(false);

		//Fill in request url
		setUrlStr(RequestService.getBaseUrl(false, true) + "/Account/UpdateDeviceName");

		JsonNodeFactory jsonNodeObj = JsonNodeFactory.instance;

		ObjectNode jsonObj = jsonNodeObj.objectNode();
		// The token is read once, when the request is built. A token that changes later is not
		// picked up by this request.
		jsonObj.put("Token", UserProfileService.getSecurityToken());


		// When the conversion returns null, DeviceName is left out entirely rather than sent as
		// null. DeviceProfileId is always written.
		String utf8DeviceName = Utils.convertToUTF8(deviceName);
		if (utf8DeviceName != null) {
			jsonObj.put("DeviceName", utf8DeviceName);
		}

		jsonObj.put("DeviceProfileId", devProfileID);

		setParameters(jsonObj);
	}
}
