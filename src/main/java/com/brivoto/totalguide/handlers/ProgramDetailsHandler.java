/*
 * Parses a program details response into a Program, adjusts its detail URLs and airing info, and
 * posts it with the request's user data to a weakly held item listener on the UI thread. A non-200
 * status or a parse failure posts the result to the same listener as an error.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.runnables.ItemDataRunnable;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;

/************************************************************************************
 *
 * This handler handles the response from the program details api call
 * and passes the parsed program to the item data handler
 *
 ************************************************************************************/
public class ProgramDetailsHandler implements ResponseHandler {
    private WeakReference<ItemDataHandler<Program>> context;
    /**
     * Holds the most recently parsed program; it is set before the success post and is not cleared
     * on errors.
     */
    public Program selectedProgram;

    public ProgramDetailsHandler(ItemDataHandler<Program> handler) {
        context = new WeakReference<>(handler);
    }

    @Override
    public void onComplete(BaseResponse result) {
        int state = result.getRequest().getRequestType();
        ObjectMapper mapper = new ObjectMapper();

        switch (state) {
            case R.integer.program_details:

                try {
                    if (result.getStatus() == 200) {

                        JsonNode dataNode = result.getData();
                        selectedProgram = mapper.readValue(dataNode.toString(), Program.class);

                        // The server's detail URL is saved into serverDetailUrl before detailUrl
                        // is overwritten with the URL this request was sent to, so these two calls
                        // must stay in this order.
                        selectedProgram.setServerDetailUrl(selectedProgram.getDetailUrl());
                        selectedProgram.setDetailUrl(result.getRequest().getUrlStr());
                        selectedProgram.calculateAiringInfo();

                        Utils.postToUIThread(new ItemDataRunnable<>(context, selectedProgram, result.getRequest().getUserData()));
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only exceptions replace the message with the server error string; a non-200
                    // status keeps the response's own message.
                    result.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
                }

                postError(result);

                break;
        }
    }

    @Override
    public void onError(BaseResponse result) {

        postError(result);
    }

    private void postError(BaseResponse result) {

        Utils.postToUIThread(new ItemDataRunnable<>(context, result));
    }


}
