/*
 * Loads the programs of a For You detail list and delivers them to a ListDataHandler on the UI
 * thread through ListDataRunnable. On a 200 response for request type for_you_details, it reads
 * the ProgramInfos node under ContentInfoLists and computes each program's airing info. It drops
 * programs without an image URL and records each kept image URL's position in programImageMap.
 * Both programList and programImageMap are public and stay filled after the call. Empty results
 * report the no-data message; non-200 statuses and parse failures report the server error message.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.runnables.ListDataRunnable;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForYouDetailsHandler implements ResponseHandler {
    public CopyOnWriteArrayList<Program> programList;
    /**
     * Maps image URL to the position of its program among the programs kept; a repeated URL keeps
     * the later index.
     */
    public HashMap<String, Integer> programImageMap = new HashMap<String, Integer>();
    private WeakReference<ListDataHandler<Program>> context;

    public ForYouDetailsHandler(ListDataHandler<Program> c) {
        context = new WeakReference<ListDataHandler<Program>>(c);
    }

    @Override
    public void onComplete(BaseResponse result) {
        int type = result.getRequest().getRequestType();
        ObjectMapper mapper = new ObjectMapper();
        switch (type) {
            case R.integer.for_you_details:
                try {
                    if (result.getStatus().intValue() == 200) {
                        JsonNode dataNode = result.getData();
                        String receivedData = dataNode.findPath("ContentInfoLists").findPath("ProgramInfos").toString();
                        // An empty serialization and an empty JSON array both mean no programs;
                        // each posts the no-data message and breaks out of the switch, skipping
                        // the server-error path below.
                        if (Utils.isEmpty(receivedData)) {
                            result.setMessage(MainApplication.getContext().getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
                            Utils.postToUIThread(new ListDataRunnable<Program>(context, result));
                            break;
                        }
                        else if (receivedData.contentEquals("[]")) {
                            result.setMessage(MainApplication.getContext().getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
                            Utils.postToUIThread(new ListDataRunnable<Program>(context, result));
                            break;
                        }
                        programList = mapper.readValue(dataNode.findPath("ContentInfoLists").findPath("ProgramInfos").toString(),
                                new TypeReference<CopyOnWriteArrayList<Program>>() {
                                });
                        int index = 0;
                        // Removing from a CopyOnWriteArrayList while iterating it is allowed,
                        // because the loop walks a snapshot taken when it started.
                        for (Program program : programList) {

                            program.calculateAiringInfo();

                            if (program.getImageUrl() != null && !program.getImageUrl().isEmpty()) {
                                programImageMap.put(program.getImageUrl(), index);
                                // index moves only for kept programs, so for URLs A, none, B the
                                // map gets A at 0 and B at 1, matching their positions after
                                // removal.
                                index++;
                            }
                            else {
                                programList.remove(program);
                            }
                        }
                        Utils.postToUIThread(new ListDataRunnable<Program>(context, programList));
                        break;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached only when the status is not 200 or an exception was thrown, since every
                // success path breaks out of the switch first.
                result.setMessage(MainApplication.getContext().getString(R.string.server_error));
                Utils.postToUIThread(new ListDataRunnable<Program>(context, result));
                break;

            default:
                break;
        }
    }

    @Override
    public void onError(BaseResponse result) {
        // Errors are forwarded for every request type, unlike onComplete, which handles only
        // for_you_details.
        Utils.postToUIThread(new ListDataRunnable<Program>(context, result));
    }
}
