/*
 * Parses a grid-channel schedule response and works out airing info for each program of the first
 * channel against the request's start date. The programs then go to a list handler on the calling
 * thread. A response without a serial number is dropped silently, and only schedule requests are
 * handled. A non-200 status, or any exception during parsing, goes to the handler's onError.
 */
package com.brivoto.totalguide.handlers;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.GridChannel;
import com.brivoto.totalguide.models.GridProgram;
import com.brivoto.totalguide.requests.ChannelScheduleRequest;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Parses the channel schedule response, calculates the airing info of each
 * program and passes the programs to the list data handler.
 */
public class ChannelScheduleHandler implements ResponseHandler {

    private CopyOnWriteArrayList<GridChannel> channelList;
    private ListDataHandler<GridProgram> context;

    @SuppressLint("UseSparseArrays")
    public ChannelScheduleHandler(ListDataHandler<GridProgram> c) {
        this.context = c;
    }

    @Override
    public void onComplete(BaseResponse result) {
        Integer requestVal = result.getRequest().getRequestType();
        Integer sNo = result.getRequest().getSN();

        // A request without a serial number is ignored: neither data nor an error reaches the
        // handler.
        if (sNo == null)
            return;

        List<GridProgram> programs;
        ObjectMapper mapper = new ObjectMapper();
        switch (requestVal) {
        case R.integer.schedule:
            try {
                if (result.getStatus() != 200) {
                    onError(result);
                    return;
                }
                channelList = mapper.readValue(result.getData().findPath("GridChannels").toString(),
                        new TypeReference<CopyOnWriteArrayList<GridChannel>>() {
                        });
                // Only the first channel's programs are used. An empty GridChannels list throws
                // here, and that is reported through onError.
                programs = channelList.get(0).getPrograms();
                // Schedule requests must be ChannelScheduleRequest instances; otherwise the cast
                // throws and is caught below.
                Date date = ((ChannelScheduleRequest) result.getRequest()).getStartDate();
                for (GridProgram program : programs) {
                    // Every program's airing info is computed against the same date, the start
                    // date the request was made for.
                    program.calculateAiringInfo(date);
                }
                context.addItems(programs);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
            onError(result);
            break;
        }
    }

    @Override
    public void onError(BaseResponse result) {
        context.onError(result);
    }
}
