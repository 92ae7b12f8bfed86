/*
 * Builds a non-cached request asking the server to send a password-reset email: the URL and the
 * confirmation link both carry the current language code, and the JSON body nests the details
 * under Notification.
 */
package com.brivoto.totalguide.requests;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Utils;

public class ResetPasswordRequest extends BaseRequest {

    public ResetPasswordRequest(ResponseHandler rhandler, String mailId) {
        super(rhandler, 1, R.integer.resetpassword);

        this.setParamsType(1);
        this.setCacheable(false);

        String localeStr = UserProfileService.getCurrentLanguageCode();
        this.setUrlStr(RequestService.getBaseUrlWithoutLocale(false, true) + "/" + localeStr + "/Account/resetpasswordemail");

        JsonNodeFactory n = JsonNodeFactory.instance;

        ObjectNode nodeChild = n.objectNode();
        String mail = Utils.convertToUTF8(mailId);
        // A null result from convertToUTF8 leaves email out, but notificationType and
        // confirmationURL are still sent.
        if(mail!= null)
        {
            nodeChild.put("email", mail);
        }

        nodeChild.put("notificationType", "reset");

        // The confirmation link is the locale-free base URL plus ResetPassword.html, with the
        // language code moved into a locale query parameter.
        String url = RequestService.getBaseUrlWithoutLocale(false, true) + "/Account/ResetPassword.html" + "?locale=" + localeStr;
        nodeChild.put("confirmationURL", url);

        ObjectNode node = n.objectNode();
        node.put("Notification", nodeChild);

        this.setParameters(node);
    }
}
