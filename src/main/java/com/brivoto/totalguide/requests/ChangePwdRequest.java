/*
 * Builds a request that changes the signed-in user's password. The user id and session token go in
 * the URL, and the body nests the name, old password and new password as User → credential →
 * namePasswordData. Each value passes through Utils.convertToUTF8 first.
 */
package com.brivoto.totalguide.requests;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Utils;

public class ChangePwdRequest extends BaseRequest {

	public ChangePwdRequest(ResponseHandler handler, String oldPwd,
			String newPwd) {
		super(handler, 1, R.integer.change_pwd);
		setParamsType(1);
		setCacheable(false);
		String urlStr = RequestService.getBaseUrl(false, true)
				+ "/Account/UpdateAccount?userid="
				+ UserProfileService.getAuthenticatedUserInfo()
						.getRoviCredential().getUserId() + "&sessionToken="
				+ UserProfileService.getSecurityToken();
		setUrlStr(urlStr);

		// Constructing the param
		JsonNodeFactory nodeFactory = JsonNodeFactory.instance;
		// Three object nodes are needed for the nesting: nodeInnerMostChild holds the values,
		// nodeInnerChild wraps it as namePasswordData, and nodeChild wraps that as credential.
		ObjectNode nodeInnerChild = nodeFactory.objectNode();
		ObjectNode nodeInnerMostChild = nodeFactory.objectNode();
		ObjectNode nodeChild = nodeFactory.objectNode();

		// Set userName, Old password and new password.
		String encodedUserName = Utils.convertToUTF8(UserProfileService
				.getAuthenticatedUserInfo().getRoviCredential().getUserName());
		// Any value that converts to null is left out of namePasswordData; for example, a null old
		// password yields only name and newPassword.
		if (encodedUserName != null) {
			nodeInnerMostChild.put("name", encodedUserName);
		}

		String encodedOldPwd = Utils.convertToUTF8(oldPwd);
		if (encodedOldPwd != null) {
			nodeInnerMostChild.put("password", encodedOldPwd);
		}

		// Set new password
		String encodedNewPwd = Utils.convertToUTF8(newPwd);
		if (encodedNewPwd != null) {
			nodeInnerMostChild.put("newPassword", encodedNewPwd);
		}

		// Set name/password data
		nodeInnerChild.put("namePasswordData", nodeInnerMostChild);

		// Set credential
		nodeChild.put("credential", nodeInnerChild);

		// Set root
		ObjectNode node = nodeFactory.objectNode();
		node.put("User", nodeChild);
		setParameters(node);
	}
}
