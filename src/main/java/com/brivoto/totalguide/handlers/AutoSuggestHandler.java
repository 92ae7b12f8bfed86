/*
 * Turns a suggestion response into a list of strings and hands it, on the UI thread, to a list
 * handler that is held only through a weak reference. A 200 response with a non-empty Results
 * array is parsed and delivered. An empty array ends the call silently. Any other status, or a
 * parse failure, delivers the response itself with the server error message.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.runnables.ListDataRunnable;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * This is Autsuggest handeler class
 * 
 */
public class AutoSuggestHandler implements ResponseHandler {

    public CopyOnWriteArrayList<String> suggestionList;
   
    /**
     * Held weakly so that a handler which has gone away before the response arrives is not kept
     * alive.
     */
    private WeakReference<ListDataHandler<String>> context;

    public AutoSuggestHandler(ListDataHandler<String> c) {
        context = new WeakReference<ListDataHandler<String>>(c);
    }

    @Override
    public void onComplete(BaseResponse result) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            if (result.getStatus() == 200) {
                JsonNode dataNode = result.getData();

                // An empty Results array returns without posting anything, so the handler receives
                // neither data nor an error.
                if (dataNode.findPath("Results").toString().contentEquals("[]")) {
                    return;
                }

                suggestionList = mapper.readValue(dataNode.findPath("Results").toString(),
                        new TypeReference<CopyOnWriteArrayList<String>>() {
                        });
                Utils.postToUIThread(new ListDataRunnable<String>(context, suggestionList));

                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        result.setMessage(MainApplication.getContext().getString(R.string.server_error));
        Utils.postToUIThread(new ListDataRunnable<String>(context, result));
    }

    @Override
    public void onError(BaseResponse result) {
      
    }
}
