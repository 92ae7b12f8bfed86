/*
 * Builds the create-account request. It flattens the registration info into a JSON body with
 * capitalized keys and adds the MSO's server name and a fixed app name.
 */
package com.brivoto.totalguide.requests;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.MSOInfo;
import com.brivoto.totalguide.models.UserRegistrationInfo;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.utils.Utils;

public class CreateUserRequest extends BaseRequest {

	public CreateUserRequest(ResponseHandler rhandler, UserRegistrationInfo userInfo, MSOInfo msoInfo) {
		super(rhandler, 1, R.integer.create);
		setParamsType(1);
		setCacheable(false);
		// No user id or token goes in the URL, since the account does not exist yet.
		String urlStr = RequestService.getBaseUrl(false, true)
				+ "/Account/CreateAccount";
		setUrlStr(urlStr);

		String userDisplayName = userInfo.getUserDisplayName();
		String userName = userInfo.getUserName();
		String userEmail = userInfo.getUserEmail();
		String userPassword = userInfo.getUserPassword();
		

		JsonNodeFactory nodeFactory = JsonNodeFactory.instance;
		ObjectNode node = nodeFactory.objectNode();
		
		String encodedUserDisplayName = Utils.convertToUTF8(userDisplayName);
		// Each user-entered value passes through Utils.convertToUTF8, and a null result drops that
		// key, so the server may receive a body without, say, Email.
		if (encodedUserDisplayName != null) {
			node.put("DisplayName", encodedUserDisplayName);
		}

		String encodedUserName = Utils.convertToUTF8(userName);
		if (encodedUserName != null) {
			node.put("UserName", encodedUserName);
		}

		String encodedPassword = Utils.convertToUTF8(userPassword);
		if (encodedPassword != null) {
			node.put("Password", encodedPassword);
		}

		String encodedEmail = Utils.convertToUTF8(userEmail);
		if (encodedEmail != null) {
			node.put("Email", encodedEmail);
		}
		// MsoName and AppName are always written; msoInfo must be non-null or this throws a
		// NullPointerException.
		node.put("MsoName", msoInfo.getMsoNameForServer());
		node.put("AppName", "Nike");
		setParameters(node);
	}
}
