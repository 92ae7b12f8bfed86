/*
 * Picks the recommendations list out of a For You response and delivers it to an ItemDataHandler
 * on the UI thread. The ContentInfoLists node of a 200 response is parsed into ForYouList objects.
 * The first one whose list type equals ForYouList.ListType_Recommendations is posted with the
 * request's user data. An empty parse reports the no-data message, and a non-empty list with no
 * recommendations reports the server error. A non-200 status or a parse exception falls through to
 * postError with the response's existing message.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.ForYouList;
import com.brivoto.totalguide.runnables.ItemDataRunnable;
import com.brivoto.totalguide.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForYouHandler implements ResponseHandler {
    private WeakReference<ItemDataHandler<ForYouList>> mContext;
    /**
     * Kept as a field after the call; it holds the full parse, not just the list that was
     * delivered.
     */
    private CopyOnWriteArrayList<ForYouList> forYouListParsed;

    public ForYouHandler(ItemDataHandler<ForYouList> context) {
        mContext = new WeakReference<>(context);
    }

    @Override
    public void onComplete(BaseResponse result) {
        ObjectMapper mapper = new ObjectMapper();
        if (result.getStatus().intValue() == 200) {
            JsonNode data = result.getData();
            try {
                forYouListParsed = mapper.readValue(data.findPath("ContentInfoLists").toString(),
                        new TypeReference<CopyOnWriteArrayList<ForYouList>>() {});
                boolean listTypeRecommendationsMatched = false;
                if (!forYouListParsed.isEmpty()) {
                    for (ForYouList fList : forYouListParsed) {
                        // Only the first match is sent; the break skips any later recommendation
                        // lists.
                        if (fList.getListType().intValue() == ForYouList.ListType_Recommendations) {
                            listTypeRecommendationsMatched = true;
                            Utils.postToUIThread(new ItemDataRunnable<>(mContext, fList, result.getRequest().getUserData()));
                            break;
                        }
                    }
                } else {
                    result.setMessage(MainApplication.getContext().getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
                    postError(result);
                    return;
                }
                if(!listTypeRecommendationsMatched){
                    result.setMessage(MainApplication.getContext().getString(R.string.server_error));
                    postError(result);
                }
                // Returns so that the fallback postError below runs only for non-200 statuses and
                // caught exceptions.
                return;
            }
            catch (JsonParseException e) {
                e.printStackTrace();
            }
            catch (JsonMappingException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        postError(result);
    }

    @Override
    public void onError(BaseResponse result) {
        postError(result);
    }

    private void postError(BaseResponse result) {
        Utils.postToUIThread(new ItemDataRunnable<>(mContext, result));
    }
}
