/*
 * Parses a genre list response and rebuilds the shared static id and name lists on GenreItem, for
 * movies or for TV depending on the type given at construction. Each rebuild puts a catch-all
 * entry first and then appends every parsed genre. It then asks GenreItem to refresh its derived
 * arrays before the listener is notified. Notifications go through ResponseRunnable on the UI
 * thread, with code 1 after a rebuild and code 2 from postError.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.GenreItem;
import com.brivoto.totalguide.runnables.ResponseRunnable;
import com.brivoto.totalguide.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/************************************************************************************
 * <p/>
 * This class handles the response from the genre list API
 *
 ************************************************************************************/
public class GenreListHandler implements ResponseHandler {

    private WeakReference<ResponseHandler> mContext;
    private CopyOnWriteArrayList<GenreItem> GenreListArray;
    private String genreType;

    public GenreListHandler(ResponseHandler context, String type) {
        this.genreType = type;
        this.mContext = new WeakReference<>(context);
    }

    @Override
    public void onComplete(BaseResponse result) {

        ObjectMapper mapper = new ObjectMapper();

        if (result.getStatus() == 200) {

            JsonNode data = result.getData();
            try {
                // Malformed JSON under the first "Genres" node throws here, and that path ends at
                // postError below.
                GenreListArray = (CopyOnWriteArrayList<GenreItem>) mapper.readValue(data.findPath("Genres").toString(),
                        new TypeReference<CopyOnWriteArrayList<GenreItem>>() {
                        });

                // Only the exact string "Movie" selects the movie lists; any other value,
                // including null, rebuilds the TV lists.
                if ("Movie".equals(genreType)) {

                    // These lists are static and shared by every handler, so they are emptied
                    // before refilling; otherwise a second response would append its genres after
                    // the first one's.
                    if (!GenreItem.movieIds.isEmpty()) {
                        GenreItem.movieIds.clear();
                        GenreItem.movieNames.clear();
                    }

                    // an entry for all genres
                    GenreItem.movieIds.add("0");
                    GenreItem.movieNames.add(MainApplication.getContext().getResources().getString(R.string.all));

                    // Ids and names are appended in step, so index i in one list matches index i
                    // in the other. For example, Action (id 28) and Drama (id 18) yield ids 0, 28,
                    // 18 and names all-label, action, drama.
                    for (GenreItem gItem : GenreListArray) {

                        GenreItem.movieIds.add(gItem.getId());
                        GenreItem.movieNames.add(gItem.getName().toLowerCase());

                    }

                    GenreItem.setMovieArrays();

                    postCompletion(result);

                } else {
                    if (!GenreItem.tvIds.isEmpty()) {
                        GenreItem.tvIds.clear();
                        GenreItem.tvNames.clear();
                    }

                    GenreItem.tvIds.add("0");
                    GenreItem.tvNames.add(MainApplication.getContext().getResources().getString(R.string.all));

                    for (GenreItem gItem : GenreListArray) {

                        GenreItem.tvIds.add(gItem.getId());
                        GenreItem.tvNames.add(gItem.getName().toLowerCase());

                    }

                    GenreItem.setTvArrays();

                    postCompletion(result);
                }

                // Returning here skips the postError call that the non-200 and exception paths
                // reach.
                return;
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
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

        Utils.postToUIThread(new ResponseRunnable(mContext, 2, result));
    }

    private void postCompletion(BaseResponse result) {

        Utils.postToUIThread(new ResponseRunnable(mContext, 1, result));
    }

}
