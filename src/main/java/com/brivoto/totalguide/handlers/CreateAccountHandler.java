/*
 * Turns a successful create-account response into a RoviUserData and delivers it, or an error, to
 * an ItemDataHandler on the UI thread. The handler keeps the user name, password and MSO info it
 * was built with. It merges them with the email, user id and security token the server returns. An
 * optional Service block adds a default channel lineup and country code. Every outcome, success or
 * failure, is posted through ItemDataRunnable, which is given the weak reference rather than the
 * receiver itself.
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

public class CreateAccountHandler implements ResponseHandler {
    private AuthenticatedUserInfo mAuthUserInfo;
    /**
     * Weak, so a pending response does not keep the receiver alive; it is dereferenced only when
     * the posted runnable runs.
     */
    private WeakReference<ItemDataHandler<Object>> mContext;

    public CreateAccountHandler(ItemDataHandler<Object> context, AuthenticatedUserInfo authUserInfo) {
        mContext = new WeakReference<>(context);
        mAuthUserInfo = authUserInfo;
    }

    @Override
    public void onComplete(BaseResponse result) {
        if (result.getStatus().intValue() == 200) {
            JsonNode dataNode = result.getData();
            if (dataNode == null) {
                // A 200 with no data body still counts as a failure and is reported with the
                // generic server error text.
                result.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
                postError(result);
            } else {
                // findPath searches the whole tree for the first AccountInfo field, so it need not
                // sit directly under data; UserId and SecurityToken, by contrast, are read from
                // data itself.
                JsonNode accountInfoNode = dataNode.findPath("AccountInfo");
                String email = accountInfoNode.get("Email").textValue();
                String userId = dataNode.get("UserId").textValue();
                String securityToken = dataNode.get("SecurityToken").textValue();

                // Only email and user id come from the response; user name and password are the
                // ones this handler was constructed with.
                RoviCredential roviCredential = new RoviCredential(mAuthUserInfo.getRoviCredential().getUserName(),
                        mAuthUserInfo.getRoviCredential().getPassword(), email, userId);
                AuthenticatedUserInfo completeAuthInfo = new AuthenticatedUserInfo(roviCredential, mAuthUserInfo.getMsoInfo());
                RoviUserData userData = new RoviUserData(completeAuthInfo, securityToken);

                JsonNode defaultChannelLineUpData = dataNode.get("Service");
                // The lineup is attached only when Service exists and carries a ServiceId;
                // otherwise userData is delivered with no default lineup or country code.
                if (!Utils.isNullOrEmpty(defaultChannelLineUpData) &&
                        !Utils.isNullOrEmpty(defaultChannelLineUpData.get("ServiceId"))) {
                    String serviceId = defaultChannelLineUpData.get("ServiceId").textValue();
                    String serviceName = defaultChannelLineUpData.get("ServiceName").textValue();
                    String msoId = defaultChannelLineUpData.get("MsoId").textValue();
                    String msoName = defaultChannelLineUpData.get("MsoName").textValue();
                    List<TimeZone> timeZoneList = DateTimeUtility.parseJsonTimeZoneInfoArray(defaultChannelLineUpData.get("TimeZones"));
                    String postalCode = defaultChannelLineUpData.get("PostalCode").textValue();
                    String country = defaultChannelLineUpData.get("CountryCode").textValue();
                    ChannelLineup cluModel = new ChannelLineup(serviceId, serviceName, msoId, msoName, postalCode, timeZoneList);

                    userData.setDefaultChannelLineUp(cluModel);
                    userData.setCountryCode(country);
                }

                // The request's own user data is passed through unchanged next to the built
                // userData.
                Utils.postToUIThread(new ItemDataRunnable<Object>(mContext, userData, result.getRequest().getUserData()));
            }
        } else {
            // Any non-200 status is forwarded as is, keeping whatever message the response already
            // carries.
            postError(result);
        }
    }

    @Override
    public void onError(BaseResponse result) {
        postError(result);
    }

    private void postError(BaseResponse result) {
        Utils.postToUIThread(new ItemDataRunnable<Object>(mContext, result));
    }
}
