/*
 * Parses detail responses for a program, its airings or a celebrity. The object is posted, with
 * the request's user data, to a weakly held EntityDataHandler on the UI thread. The request type
 * picks the branch and the model. A 200 status with a good parse posts data; anything else posts
 * the response as an error. Parse failures first replace the message with the server_error string.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Celebrity;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.runnables.EntityDataRunnable;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SearchDetailsHandler implements ResponseHandler {

    private WeakReference<EntityDataHandler<Object>> context;
    /**
     * Hold the last parsed program and celebrity; each response of that type overwrites them.
     */
    private Program selectedProgram;
    private Celebrity celeb;

    public SearchDetailsHandler(EntityDataHandler<Object> c) {
        this.context = new WeakReference<EntityDataHandler<Object>>(c);
    }

    @Override
    public void onComplete(BaseResponse result) {
        int state = result.getRequest().getRequestType();
        // User data travels unchanged with each successful result.
        Object userData = result.getRequest().getUserData();
        ObjectMapper mapper = new ObjectMapper();
        // Request types outside these cases get no callback at all.
        switch (state) {
            case R.integer.program_details:
                try {
                    if (result.getStatus() == 200) {
                        JsonNode dataNode = result.getData();
                        // The entire data node maps to a Program.
                        selectedProgram = mapper.readValue(dataNode.toString(), Program.class);
                        // Airing info is computed before the program reaches the receiver.
                        selectedProgram.calculateAiringInfo();
                        Utils.postToUIThread(new EntityDataRunnable<Object>(context, selectedProgram, userData));
                    } else {
                        postError(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The server_error text replaces whatever message the response had before the
                    // error is posted.
                    result.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
                    postError(result);
                }
                break;
            case R.integer.request_future_program_airings_paginated:
            // Both request types read the same Programs array from the data.
            case R.integer.request_celeb_schedule:
                // Non-200 statuses and parse errors in this branch are posted to the receiver as
                // errors.
                if (result.getStatus() == 200) {
                    try {
                        ArrayList<Program> programList = mapper.readValue(result.getData().findPath("Programs").toString(),
                                new TypeReference<ArrayList<Program>>() {
                                });
                        // An empty list is reported as an error carrying the
                        // NO_DATA_AVAILABLE_MESSAGE string.
                        if (programList.isEmpty()) {
                            result.setMessage(MainApplication.getContext().getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
                            postError(result);
                        } else {
                            // Only the first program is delivered; the rest are dropped.
                            Program program = programList.get(0);
                            program.calculateAiringInfo();
                            Utils.postToUIThread(new EntityDataRunnable<Object>(context, program, userData));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        result.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
                        postError(result);
                    }
                } else {
                    postError(result);
                }
                break;
            case R.integer.request_celebrity_details:
                try {
                    // As above, a failure here is posted to the receiver as an error.
                    if (result.getStatus() == 200) {
                        JsonNode rootNode = result.getData();
                        // The whole data node maps to a Celebrity.
                        celeb = mapper.readValue(rootNode.toString(), Celebrity.class);
                        Utils.postToUIThread(new EntityDataRunnable<Object>(context, celeb, userData));
                    } else {
                        postError(result);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    result.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
                    postError(result);
                }
                break;
        }
    }

    @Override
    public void onError(BaseResponse result) {
        postError(result);
    }

    private void postError(BaseResponse result) {
        // The error runnable is built from the response alone, with no user data.
        Utils.postToUIThread(new EntityDataRunnable<Object>(context, result));
    }
}
