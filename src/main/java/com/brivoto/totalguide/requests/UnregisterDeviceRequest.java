package com.brivoto.totalguide.requests;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;

//UnRegister profileId based on deviceId on server
public class UnregisterDeviceRequest extends BaseRequest {
    /**
     * Builds the JSON body that detaches the given profile from the given device. Neither id is
     * checked here.
     */
    public UnregisterDeviceRequest(ResponseHandler rhandler, String profileId, String deviceId) {
        super(rhandler, 1, R.integer.unregister_device);
        setParamsType(1);

        //No need to cache response since we are updating user data
        setCacheable(false);

        //Fill in request url
        setUrlStr(RequestService.getBaseUrl(false, true) + "/Account/UnRegisterDevice");


        JsonNodeFactory jsonNodeObj = JsonNodeFactory.instance;

        ObjectNode jsonObj = jsonNodeObj.objectNode();
        // Jackson writes a null id as JSON null, so both keys are always present in the body.
        jsonObj.put("DeviceProfileId", profileId);
        jsonObj.put("DeviceId", deviceId);

        setParameters(jsonObj);
    }
}
