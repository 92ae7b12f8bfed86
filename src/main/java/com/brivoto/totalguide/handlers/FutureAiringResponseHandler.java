/*
 * Fetches the next future airing of a program or celebrity and delivers it, with the total number
 * of airings, to an ItemDataHandler on the UI thread. Only request types
 * request_future_program_airings_paginated and request_celeb_schedule are handled, in both
 * onComplete and onError; other types are dropped silently. From a 200 response it parses Programs
 * and computes airing info for the first entry only. It pairs TotalCount with the id stored as the
 * request's user data in an AiringsCount.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.runnables.ItemDataRunnable;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FutureAiringResponseHandler implements ResponseHandler {
    private WeakReference<ItemDataHandler<Program>> context;
    private ArrayList<Program> programList;

    public FutureAiringResponseHandler(ItemDataHandler<Program> c) {
        context = new WeakReference<ItemDataHandler<Program>>(c);
    }

    @Override
    public void onComplete(BaseResponse result) {
        int state = result.getRequest().getRequestType();
        ObjectMapper mapper = new ObjectMapper();

        switch (state) {
            case R.integer.request_future_program_airings_paginated:
            case R.integer.request_celeb_schedule:
                if (result.getStatus().intValue() == 200) {
                    try {
                        JsonNode dataNode = result.getData();
                        programList = mapper.readValue(dataNode.findPath("Programs").toString(), new TypeReference<ArrayList<Program>>() {
                        });
                        // asInt yields 0 when TotalCount is absent.
                        Integer totalCount = dataNode.findPath("TotalCount").asInt();

                        if (programList.isEmpty()) {
                            result.setMessage(MainApplication.getContext().getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
                            postError(result);
                        }
                        else {
                            Program program = programList.get(0);
                            program.calculateAiringInfo();

                            // The request must carry a String as its user data; anything else
                            // throws ClassCastException, which the catch below turns into an error
                            // post.
                            String requestedId = (String) result.getRequest().getUserData();

                            Utils.postToUIThread(new ItemDataRunnable<Program>(context, program, new AiringsCount(requestedId, totalCount)));
                        }
                        // Breaks out of the switch so that the postError below runs only after a
                        // non-200 status or a caught exception, keeping the response's own
                        // message.
                        break;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                postError(result);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(BaseResponse result) {
        int state = result.getRequest().getRequestType();
        switch (state) {
            case R.integer.request_future_program_airings_paginated:
            case R.integer.request_celeb_schedule:
                postError(result);
                break;
            default:
                break;
        }
    }

    private void postError(BaseResponse result) {
        Utils.postToUIThread(new ItemDataRunnable<Program>(context, result));
    }

    /**
     * An inner, non-static class, so each instance holds a reference to the handler that created
     * it.
     */
    public class AiringsCount {
        public String id;
        public Integer count;

        public AiringsCount(String id, Integer count) {
            this.id = id;
            this.count = count;
        }
    }
}
