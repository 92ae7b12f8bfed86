/*
 * Delivers one page of search results to a weakly held PageDataHandler on the UI thread. It
 * switches off further paging when the result count marks the last page. A 200 response with
 * results posts them with the request's page number. An empty list posts the response as an error
 * with message NODATA. A non-200 status or an exception logs and posts an error.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.adapters.SearchAdapter;
import com.brivoto.totalguide.models.SearchResult;
import com.brivoto.totalguide.requests.SearchRequest;
import com.brivoto.totalguide.runnables.PageDataRunnable;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchHandler implements ResponseHandler {
    /**
     * Public and overwritten by each successful response.
     */
    public int page;
    public CopyOnWriteArrayList<SearchResult> searchList;
    private WeakReference<PageDataHandler<SearchResult>> context;

    public SearchHandler(PageDataHandler<SearchResult> c) {
        context = new WeakReference<PageDataHandler<SearchResult>>(c);
    }

    @Override
    public void onComplete(BaseResponse result) {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode dataNode;
        if (result.getStatus() == 200) {
            try {
                dataNode = result.getData();
                // The request must be a SearchRequest; otherwise the cast throws and the error
                // path runs.
                page = ((SearchRequest) result.getRequest()).getPageNumber();
                searchList = mapper.readValue(dataNode.findPath("Results").toString(), new TypeReference<CopyOnWriteArrayList<SearchResult>>() {
                });
                if (searchList.size() != 0)
                    Utils.postToUIThread(new PageDataRunnable<SearchResult>(context, 0, searchList, page));
                else {
                    result.setMessage("NODATA");
                    Utils.postToUIThread(new PageDataRunnable<SearchResult>(context, result));
                }
                // Runs after the results were posted, so a Count that fails to parse also sends an
                // error post.
                int responseSize = Integer.valueOf(dataNode.findPath("Count").toString());

                // A count that is not a multiple of the page size means there are no more pages
                if (responseSize % 30 != 0) {
                    SearchAdapter.fetchMoreRequests = false;
                }


                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        LogService.e("SEARCH", "Non-success status or parsing error in search handler.");
        postError(result);
    }

    @Override
    public void onError(BaseResponse result) {
        postError(result);
    }

    private void postError(BaseResponse result) {

        Utils.postToUIThread(new PageDataRunnable<SearchResult>(context, result));
    }
}
