/*
 * Turns a login response into a RoviUserData and hands it to the waiting receiver on the UI
 * thread. A null body or an ErrorResponse node goes to postError instead. On success the user name
 * and password kept from the request are merged with the email and user id from the Authentication
 * node. The result is wrapped, together with the same MSO info, into a new AuthenticatedUserInfo
 * alongside the security token. A default channel lineup is added when the Service node carries a
 * ServiceId.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.AuthenticatedUserInfo;
import com.brivoto.totalguide.models.ChannelLineup;
import com.brivoto.totalguide.models.RoviCredential;
import com.brivoto.totalguide.models.RoviUserData;
import com.brivoto.totalguide.models.TimeZone;
import com.brivoto.totalguide.runnables.ItemDataRunnable;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

public class UserLogInHandler implements ResponseHandler {
	/**
	 * Held weakly so a pending response does not keep the receiver alive; the reference itself is
	 * passed to each runnable.
	 */
	private WeakReference<ItemDataHandler<Object>> mContext;
	/**
	 * Supplies the user name, password and MSO info, which the response body does not carry.
	 */
	private AuthenticatedUserInfo mAuthUserInfo;
	
	public UserLogInHandler(ItemDataHandler<Object> context, 
									AuthenticatedUserInfo authUserInfo){
		mContext = new WeakReference<ItemDataHandler<Object>>(context);
		mAuthUserInfo = authUserInfo;
	}
	
	public void onComplete(BaseResponse result){
		JsonNode dataNode = result.getData();
		if (dataNode == null){
			result.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
			postError(result);
		} 
		else {
			boolean failed = dataNode.has("ErrorResponse");
			if (failed){
				// findPath searches the whole tree for the first Code field, and asInt(-1) yields
				// -1 when it is absent or not numeric.
				Integer status = dataNode.findPath("Code").asInt(-1);
				result.setStatus(status);
				result.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
				postError(result);
			}
			else {
				
				//Authenticated User Information
				JsonNode accountInfoNode = dataNode.findPath("Authentication");
				// Email, UserId and SecurityToken must all be present, since get returns null for
				// a missing field and textValue would then be called on null.
				String email = accountInfoNode.get("Email").textValue();
				String userId = accountInfoNode.get("UserId").textValue();
				String securityToken = accountInfoNode.get("SecurityToken").textValue();
				
				//set ROVI credential using logged in user data
				RoviCredential roviCredential = new RoviCredential(mAuthUserInfo.getRoviCredential().getUserName(),
                                                                    mAuthUserInfo.getRoviCredential().getPassword(),
																   email, userId);
				
				//generate new authenticated user model
				AuthenticatedUserInfo completeAuthInfo = new AuthenticatedUserInfo(roviCredential,
                                                                                    mAuthUserInfo.getMsoInfo());
				
				// Bundles the rebuilt credentials with the token from this response.
				RoviUserData userData  = new RoviUserData(completeAuthInfo, securityToken);
				//Get default Channel lineup
				JsonNode defaultChannelLineUpData = dataNode.get("Service");
				//fill Default Channel LineUp Info if available
				if (!Utils.isNullOrEmpty(defaultChannelLineUpData) && !Utils.isNullOrEmpty(defaultChannelLineUpData.get("ServiceId"))){
					userData.setServiceDataFetched(true);
					String serviceId =  defaultChannelLineUpData.get("ServiceId").textValue();
					String serviceName = defaultChannelLineUpData.get("ServiceName").textValue();
					String msoId = defaultChannelLineUpData.get("MsoId").textValue();
					String msoName = defaultChannelLineUpData.get("MsoName").textValue();
					// The TimeZones array is turned into TimeZone models by DateTimeUtility.
					List<TimeZone> timeZoneList = DateTimeUtility.parseJsonTimeZoneInfoArray(defaultChannelLineUpData.get("TimeZones"));
					String postalCode = defaultChannelLineUpData.get("PostalCode").textValue();
					String country = defaultChannelLineUpData.get("CountryCode").textValue();
					
					ChannelLineup cluModel = new ChannelLineup(serviceId, serviceName, msoId, 
                                                               msoName, postalCode, timeZoneList);
					userData.setDefaultChannelLineUp(cluModel);
					// The country code is kept on userData itself, not inside the ChannelLineup.
					userData.setCountryCode(country);
				}	
				
				// The request's own user data rides along with the result so the receiver gets it
				// back beside userData.
				Utils.postToUIThread(new ItemDataRunnable<Object>(mContext, userData, result.getRequest().getUserData()));
			}
			
		}
	}
	
	public void onError(BaseResponse result){
		postError(result);
	}

	private void postError(BaseResponse result) {
		// The error form of the runnable carries the whole response, with any status and message
		// set above.
		Utils.postToUIThread(new ItemDataRunnable<Object>(mContext, result));

	}

}
