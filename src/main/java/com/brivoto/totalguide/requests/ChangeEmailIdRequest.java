/*
 * Builds a request that changes the signed-in user's email. The user id and session token go in
 * the URL query, and the JSON body is shaped as {"User": {"displayName", "userName", "email"}}.
 * Each value is passed through Utils.convertToUTF8 before it is put into the body.
 */
package com.brivoto.totalguide.requests;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ChangeEmailIdHandler;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Utils;

public class ChangeEmailIdRequest extends BaseRequest {

	public ChangeEmailIdRequest(ChangeEmailIdHandler handler, String emailId) {
		super(handler, 1, R.integer.change_emailid);
		setParamsType(1);
		setCacheable(false);
		// Requires authenticated user info with a credential; the user id and token are
		// concatenated into the query as they are.
		String urlStr = RequestService.getBaseUrl(false, true)
				+ "/Account/UpdateAccount?userid="
				+ UserProfileService.getAuthenticatedUserInfo()
						.getRoviCredential().getUserId() + "&sessionToken="
				+ UserProfileService.getSecurityToken();
		setUrlStr(urlStr);

		// Constructing the param
		JsonNodeFactory nodeFactory = JsonNodeFactory.instance;
		ObjectNode nodeChild = nodeFactory.objectNode();

		// Set userName and displayName
		String encodedUserName = Utils.convertToUTF8(UserProfileService
				.getAuthenticatedUserInfo().getRoviCredential().getUserName());
		// A null result from the conversion leaves both name keys out rather than sending null.
		if (encodedUserName != null) {
			nodeChild.put("displayName", encodedUserName);
			nodeChild.put("userName", encodedUserName);
		}

		// email id to be changed
		String encodedmail = Utils.convertToUTF8(emailId);
		// If the email converts to null, the body carries no email key.
		if (encodedmail != null) {
			nodeChild.put("email", encodedmail);
		}

		// Set root
		ObjectNode node = nodeFactory.objectNode();
		node.put("User", nodeChild);
		setParameters(node);
	}

}
