/*
 * Handles the answer to a password change by updating the stored credential and reporting a
 * boolean and a message to a weakly held condition handler on the UI thread. A 200 response with a
 * readable NewPassword value saves the credential and reports true with the response message. A
 * non-200 status reports false with the response's message. A parse failure reports false with the
 * server error text.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.AuthenticatedUserInfo;
import com.brivoto.totalguide.models.RoviCredential;
import com.brivoto.totalguide.runnables.CondiationDataRunnable;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ChangePwdHandler implements ResponseHandler{

    /**
     * newPwd is the password passed in at creation; newPwdSet is the value read back from the
     * server's NewPassword field.
     */
    private String newPwdSet,newPwd;
    private WeakReference<ConditionDataHandler> mContext;

    public ChangePwdHandler(ConditionDataHandler conditionHandler,String newPwd ) {
        
        this.newPwd=newPwd;
        mContext = new WeakReference<ConditionDataHandler>(conditionHandler);
    }
    
    @Override
    public void onComplete(BaseResponse result) {
        ObjectMapper mapper = new ObjectMapper();
        if (result.getStatus() == 200) {
            JsonNode data=result.getData();
            
            try {
                newPwdSet = mapper.readValue(data.findPath("NewPassword").toString(), String.class);
           
                // This writes the server's value into the credential. The lines below then set it
                // to newPwd before saving, so the saved password is the one given to the
                // constructor.
                UserProfileService.getAuthenticatedUserInfo().getRoviCredential().setPassword(newPwdSet);  
                
                AuthenticatedUserInfo authenticatedUserInfo = UserProfileService.getAuthenticatedUserInfo();
                RoviCredential roviCredential = UserProfileService.getAuthenticatedUserInfo().getRoviCredential();
                roviCredential.setPassword(newPwd);
                // The credential is set back on the info object so the saved info carries the
                // updated password.
                authenticatedUserInfo.setRoviCredential(roviCredential);
                UserProfileService.saveAuthenticatedUserInfo(authenticatedUserInfo);
                // True is posted only after the info has been saved.
                Utils.postToUIThread(new CondiationDataRunnable(mContext, true, result.getMessage()));
                
                
            } catch (JsonParseException e) {
                e.printStackTrace();
                result.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
                postError(result);
            } catch (JsonMappingException e) {
                e.printStackTrace();
                result.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
                postError(result);
            } catch (IOException e) {
                e.printStackTrace();
                result.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
                postError(result);
            }
        } else {
            postError(result);
        }
        
    }
    
    @Override
    public void onError(BaseResponse result) {
        int requestVal=result.getRequest().getRequestType();
        // Only change_pwd errors are reported; errors for other request types reach no handler.
        switch (requestVal) {
        case R.integer.change_pwd:
            Utils.postToUIThread(new CondiationDataRunnable(mContext,false,result.getMessage()));
            break;
        }
        
    }
    
    /**
     * Always reports false, with whatever message the response carries at that point.
     */
    private void postError(BaseResponse result) {
        Utils.postToUIThread(new CondiationDataRunnable(mContext,false,result.getMessage()));
    }
}
