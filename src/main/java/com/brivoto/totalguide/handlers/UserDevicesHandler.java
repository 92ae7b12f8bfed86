/*
 * Parses the device-list reply on whatever thread calls onComplete and posts the list to the UI
 * thread through an ItemDataRunnable, which reaches the receiver only through a weak reference. A
 * non-200 status, a parse exception or onError posts the response itself as the error instead.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.runnables.ItemDataRunnable;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the account's device list into DeviceDetailModels. A device that does not parse is left
 * out.
 */
public class UserDevicesHandler implements ResponseHandler {

    private WeakReference<ItemDataHandler<Object>> mContext;

    public UserDevicesHandler(ItemDataHandler<Object> context) {
        this.mContext = new WeakReference<ItemDataHandler<Object>>(context);
    }

    @Override
    public void onComplete(BaseResponse result) {
        try {
            if (result.getStatus() == 200) {
                // Data is either the array itself or an object holding "Devices"; when neither is
                // present, findPath yields a missing node, which iterates as empty and gives an
                // empty list.
                JsonNode devicesNode = result.getData().isArray() ? result.getData() : result.getData().findPath("Devices");
                List<DeviceDetailModel> devices = new ArrayList<DeviceDetailModel>();
                for (JsonNode deviceNode : devicesNode) {
                    DeviceDetailModel device = DeviceDetailModel.parseJson(deviceNode);
                    if (device != null) {
                        devices.add(device);
                    }
                }
                // The request's user data goes back with the list.
                Utils.postToUIThread(new ItemDataRunnable<Object>(mContext, devices, result.getRequest().getUserData()));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while reading the reply turns into an error with the generic
            // server_error text.
            result.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
        }
        postError(result);
    }

    @Override
    public void onError(BaseResponse result) {
        postError(result);
    }

    private void postError(BaseResponse result) {
        Utils.postToUIThread(new ItemDataRunnable<Object>(mContext, result));
    }
}
