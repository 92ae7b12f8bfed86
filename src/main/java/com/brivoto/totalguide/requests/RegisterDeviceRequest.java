/*
 * Builds a non-cached request to register a device, sending a JSON body with the user's security
 * token, device name, PIN, locale, service id, country code and postal code.
 */
package com.brivoto.totalguide.requests;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Utils;

public class RegisterDeviceRequest extends BaseRequest {

    public RegisterDeviceRequest(ResponseHandler rhandler, String deviceName, String pin, String postalCode, String serviceId) {
        super(rhandler, 1, R.integer.register_device);

        this.setParamsType(1);
        this.setCacheable(false);
        this.setUrlStr(RequestService.getBaseUrl(false, true) + "/Account/RegisterDevice");

        JsonNodeFactory n = JsonNodeFactory.instance;
        ObjectNode rootNode = n.objectNode();

        rootNode.put("Token", UserProfileService.getSecurityToken());
        // If convertToUTF8 returns null the DeviceName field is left out of the body, while the
        // other fields are still sent.
        String convertedStr = Utils.convertToUTF8(deviceName);
        if (convertedStr != null) {
            rootNode.put("DeviceName", convertedStr);
        }
        rootNode.put("DevicePin", pin);
        rootNode.put("Locale", RequestService.getLocale());
        rootNode.put("ServiceId", serviceId);
        rootNode.put("CountryCode", UserProfileService.getCountryCode());

        // If zipcode is empty or null, use default zipcode 00001
        if (Utils.isEmpty(postalCode)) {
            postalCode = "00001";
        }
        // PostalCode is therefore always present in the body, unlike DeviceName.
        rootNode.put("PostalCode", postalCode);

        this.setParameters(rootNode);
    }
}
