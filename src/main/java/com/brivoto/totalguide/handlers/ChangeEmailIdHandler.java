/*
 * Handles the answer to an email change. On success it writes the new email into the stored
 * credential, saves the user info and reports true to a condition handler. That condition handler
 * is held strongly and called directly on the calling thread. Server failures instead go to a
 * weakly held item handler on the UI thread. A parse failure reports false with an empty message.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.fragments.AccountChangeEmailIdFragment;
import com.brivoto.totalguide.models.AuthenticatedUserInfo;
import com.brivoto.totalguide.models.RoviCredential;
import com.brivoto.totalguide.models.RoviUserData;
import com.brivoto.totalguide.runnables.ItemDataRunnable;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ChangeEmailIdHandler implements ResponseHandler{
    private String newEmailSet;
    private WeakReference<ItemDataHandler<RoviUserData>> context;
    private ConditionDataHandler mContext;
    private String emailId;
    
    /**
     * The fragment receives server errors as the item handler, while conditionHandler receives the
     * true or false outcome of a 200 response.
     */
    public ChangeEmailIdHandler(ConditionDataHandler conditionHandler,AccountChangeEmailIdFragment c,String emailId) {
        
        this.context = new WeakReference<ItemDataHandler<RoviUserData>>(c);
        this.mContext = conditionHandler;
        this.emailId=emailId;
    }
    @Override
    public void onComplete(BaseResponse result) {
        ObjectMapper mapper = new ObjectMapper();
        if (result.getStatus() == 200) {
            JsonNode data=result.getData();
            
            try {
                // A NewEmail value that is not a JSON string makes readValue throw, and the change
                // is then reported as false.
                newEmailSet= mapper.readValue(data.findPath("NewEmail").toString(), String.class);
               
                // The credential is set back on the info object, so the saved copy carries the new
                // email.
                AuthenticatedUserInfo authenticatedUserInfo = UserProfileService.getAuthenticatedUserInfo();
                RoviCredential roviCredential = UserProfileService.getAuthenticatedUserInfo().getRoviCredential();
                roviCredential.setemailId(newEmailSet);
                authenticatedUserInfo.setRoviCredential(roviCredential);
                UserProfileService.saveAuthenticatedUserInfo(authenticatedUserInfo);
                // Success is reported only after the user info has been saved.
                mContext.onComplete(true, "");
              
            } catch (JsonParseException e) {
                e.printStackTrace();
                mContext.onComplete(false, "");
            } catch (JsonMappingException e) {
                e.printStackTrace();
                mContext.onComplete(false, "");
            } catch (IOException e) {
                e.printStackTrace();
                mContext.onComplete(false, "");
            }
        } else {
            postError(result);
        }
        
        
    }
    @Override
    public void onError(BaseResponse result) {
        int requestVal=result.getRequest().getRequestType();
        // Only change_emailid errors reach the item handler; errors for other request types are
        // dropped.
        switch (requestVal) {
        case R.integer.change_emailid:
            Utils.postToUIThread(new ItemDataRunnable<RoviUserData>(this.context, result));
            break;
        }
    }
    private void postError(BaseResponse result) {
        Utils.postToUIThread(new ItemDataRunnable<RoviUserData>(this.context, result));
    }

    
}
