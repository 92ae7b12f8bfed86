package com.brivoto.totalguide.requests;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.AuthenticatedUserInfo;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Utils;

//Login request to server and return credentials to unlock user specific features.
public class UserLogInRequest extends BaseRequest {

	public UserLogInRequest(ResponseHandler rhandler, AuthenticatedUserInfo userRoviInfo) {
		super(rhandler, 1, R.integer.login);
		setParamsType(1);

		//User specific data so never cache response
		setCacheable(false);

		//Check if service info is required in response
		String url = RequestService.getHost(false, true) + "/puma/v2.2/account/authenticate";
		// The service details are added to the response only when
		// UserProfileService.fetchService() is true.
		if (UserProfileService.fetchService()) {
			url += "?expand=service";
		}

		setUrlStr(url);

		JsonNodeFactory jsonNodeObj = JsonNodeFactory.instance;
		ObjectNode jsonObj = jsonNodeObj.objectNode();

		//UTF-8 converted rovi-profile username and password
		String tmp = Utils.convertToUTF8(userRoviInfo.getRoviCredential().getUserName());
		// A username or password whose conversion returns null is omitted from the body rather
		// than sent as null.
		if (tmp != null) {
			jsonObj.put("UserName", tmp);
		}
		
		tmp = Utils.convertToUTF8(userRoviInfo.getRoviCredential().getPassword());
		if (tmp != null) {
			jsonObj.put("Password", tmp);
		}
		
		//Device identifier
		jsonObj.put("ClientUID", MainApplication.getUniqueAndroidDeviceId());

		//Mso name associated with rovi-profile
		jsonObj.put("MsoName", userRoviInfo.getMsoInfo().getMsoNameForServer());

        //Application information
        jsonObj.put("AppName", "Nike");

		//Fill request parameters
		setParameters(jsonObj);
	}
}
