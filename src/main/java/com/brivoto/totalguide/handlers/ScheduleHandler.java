/*
 * Passes pages of guide-grid channels to a paging receiver and drops responses to outdated
 * requests. onComplete compares the response's serial number with the receiver's current request
 * id. For schedule requests it parses GridChannels and hands the list to addPage with that id. A
 * non-200 status or parse failure goes to the receiver's onError.
 */
package com.brivoto.totalguide.handlers;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.adapters.ListingsGridDataAdapter;
import com.brivoto.totalguide.models.GridChannel;

import java.util.ArrayList;

public class ScheduleHandler implements ResponseHandler {

    /**
     * Must also be a ListingsGridDataAdapter.ScheduleChannelsHandler, since onComplete casts it to
     * read the current request id.
     */
    private PageDataHandler<GridChannel> context;

    @SuppressLint("UseSparseArrays")
    public ScheduleHandler(PageDataHandler<GridChannel> c) {
        this.context = c;
    }

    @Override
    public void onComplete(BaseResponse result) {
        Integer state = result.getRequest().getRequestType();
        Integer rid = result.getRequest().getSN();

        // Ignore responses to requests other than the current one
        if (rid == null || !rid.equals(((ListingsGridDataAdapter.ScheduleChannelsHandler) context).getRequestId()))
            return;

        ObjectMapper mapper = new ObjectMapper();
        // Only schedule requests are handled; other types, like stale responses, get no callback
        // at all.
        switch (state) {
            case R.integer.schedule:
                try {
                    if (result.getStatus() == 200) {
                        JsonNode dataNode = result.getData();
                        ArrayList<GridChannel> tempList = new ArrayList<GridChannel>();
                        // A missing GridChannels node serializes to an empty string, which
                        // readValue rejects, so the receiver gets onError.
                        tempList = mapper.readValue(dataNode.findPath("GridChannels").toString(),
                                new TypeReference<ArrayList<GridChannel>>() {
                                });
                        context.addPage(tempList, rid);
                    } else {
                        onError(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(result);
                }
                break;
        }
    }

    @Override
    public void onError(BaseResponse result) {
        context.onError(result);
    }
}
