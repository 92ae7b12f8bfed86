/*
 * Parses a favorites-list response into either programs or cast names and hands them to a
 * FavAdapter on the UI thread. Only request type request_fav is processed; other types are ignored
 * in both onComplete and onError. A successful parse ends in adapter.addItems. Non-200 statuses
 * and any exception while parsing are routed through onError, which calls adapter.showError with
 * the response message. The adapter is held weakly and checked for null inside each posted
 * Runnable, so nothing is delivered once it has been collected.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.adapters.FavAdapter;
import com.brivoto.totalguide.models.Cast;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FavoriteHandler<T> implements ResponseHandler {

    private WeakReference<FavAdapter<T>> context;

    public FavoriteHandler(FavAdapter<T> c) {
        context = new WeakReference<FavAdapter<T>>(c);
    }

    @Override
    public void onComplete(BaseResponse result) {
        int type = result.getRequest().getRequestType();
        ObjectMapper mapper = new ObjectMapper();
        switch (type) {
            case R.integer.request_fav:
                try {
                    if (result.getStatus().intValue() == 200) {
                        JsonNode dataNode = result.getData();
                        ArrayList<T> itemsList;
                        // Programs wins over Names: if a Programs field exists anywhere in the
                        // data, Names is never looked at; with neither, an empty list is still
                        // delivered to addItems.
                        if (!dataNode.findPath("Programs").isMissingNode()) {
                            JavaType javaType = mapper.getTypeFactory().constructCollectionType(List.class, Program.class);
                            itemsList = mapper.readValue(dataNode.findPath("Programs").toString(), javaType);
                        }
                        else if (!dataNode.findPath("Names").isMissingNode()) {
                            JavaType javaType = mapper.getTypeFactory().constructCollectionType(List.class, Cast.class);
                            itemsList = mapper.readValue(dataNode.findPath("Names").toString(), javaType);
                        }
                        else {
                            itemsList = new ArrayList<T>();
                        }
                        
                        // Copied into a final local so the anonymous Runnable can capture it.
                        final ArrayList<T> list = itemsList;

                        Utils.postToUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // Dereferenced when the Runnable runs, not when it is posted,
                                // because the adapter may be gone by then.
                                FavAdapter<T> adapter = context.get();
                                if (adapter != null) {
                                    adapter.addItems(list);
                                }
                            }
                        });
                    }
                    else {
                        LogService.e("FAVORITE", "Did not receive status HTTP_SUCCESS (200) on favorite list call.");
                        onError(result);
                    }
                }
                catch (Exception e) {
                    // Parse failures are printed and reported to the adapter as a server error.
                    e.printStackTrace();
                    result.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
                    onError(result);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onError(final BaseResponse result) {
        Utils.postToUIThread(new Runnable() {
            @Override
            public void run() {
                FavAdapter<T> adapter = context.get();
                // The request-type check also covers errors passed in from outside onComplete, so
                // only request_fav failures reach showError.
                if (adapter != null && result.getRequest().getRequestType() == R.integer.request_fav) {
                    adapter.showError(result.getMessage());
                }
            }
        });
    }
}
