/*
 * Fetches the home premieres list, filters it down to programs that can be shown and have not
 * started, and hands at most five of them to a list listener. execute sends the request and
 * records its serial number in requestMap, and onComplete removes that number when the response
 * arrives. The listener is held strongly and is called directly on the thread that delivers the
 * response, without posting to the UI thread.
 */
package com.brivoto.totalguide.handlers;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Channel;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.Utils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HomePremieringsHandler implements ResponseHandler {

    /**
     * Holds serial numbers of requests still awaiting a response; execute adds them and onComplete
     * removes them first.
     */
    private ConcurrentHashMap<Integer, Boolean> requestMap = new ConcurrentHashMap<>();
    private CopyOnWriteArrayList<Program> programList;
    private ListDataHandler<Program> context;

    @SuppressLint("UseSparseArrays")
    public HomePremieringsHandler(ListDataHandler<Program> handler) {
        context = handler;
    }

    public void execute() {
        int rid = RequestService.getHomePremierings(this);
        requestMap.put(rid, true);
    }

    @Override
    public void onComplete(BaseResponse result) {

        int rid = result.getRequest().getSN();
        requestMap.remove(rid);

        int state = result.getRequest().getRequestType();
        ObjectMapper mapper = new ObjectMapper();

        // Only the home premieres request type is handled; a response of any other type is dropped
        // without calling the listener.
        switch (state) {
            case R.integer.home_premierings:
                try {
                    if (result.getStatus() != 200) {
                        onError(result);
                        break;
                    } else {

                        List<Program> localProgramList = mapper.readValue(result.getData().findPath("ProgramInfos").toString(),
                                new TypeReference<CopyOnWriteArrayList<Program>>() {});

                        int count = 0;
                        // The parsed list is a CopyOnWriteArrayList, so removing entries inside
                        // this loop is allowed, and the loop walks the original snapshot.
                        for (Program pItem : localProgramList) {

                            Channel channel = pItem.getChannelAsModel();

                            // A program is dropped if it has no channel, no channel image, no
                            // image of its own or no detail URL, or if its start time is already
                            // past.
                            if (channel == null ||
                                    Utils.isEmpty(channel.getImageUrl()) ||
                                    Utils.isEmpty(pItem.getImageUrl()) ||
                                    Utils.isEmpty(pItem.getDetailUrl()) ||
                                    DateTimeUtility.utcNow().after(pItem.getStartTimeD())

                                    ) {
                                localProgramList.remove(pItem);
                                continue;
                            }
                            count++;
                        }

                        // Fewer than four survivors counts as a failure. Four or more are trimmed
                        // to at most five, so seven survivors yield five and four yield four.
                        if (count < 4) {
                            onError(result);
                            break;
                        }

                        programList = new CopyOnWriteArrayList<>(localProgramList.subList(0, Math.min(5, localProgramList.size())));
                        context.addItems(programList);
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
        try {
            context.onError(result);
        } catch (Exception ignore) {
        }
    }
}
