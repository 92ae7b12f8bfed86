/*
 * Lists a celebrity's credits and fills in missing program details in the background. getData
 * starts the credits request on a new thread. It stores the request's id unless cancelAllRequests
 * has already run; the two coordinate through mainCancelled and mainRequestId under the adapter's
 * lock. refreshContent sets the row count from the cache, notifies the fragment and calls
 * getDetails, which requests details for each of positions 0 to 5 whose synopsis is still null.
 * Each details request id is kept in requestDetailsMap under its position, and setItem copies the
 * returned program's fields onto that credit before refreshing the fragment.
 */
package com.brivoto.totalguide.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.fragments.CelebrityCreditsFragment;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.CelebCreditsResponseHandler;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.handlers.ProgramDetailsHandler;
import com.brivoto.totalguide.models.Celebrity;
import com.brivoto.totalguide.models.CelebrityCredits;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.utils.ProgramUtls;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

public class CelebrityCreditAdapter extends BaseTwoLevelSimpleAdapter<CelebrityCredits> implements ItemDataHandler<Program> {
    private WeakReference<CelebrityCreditsFragment> mContext;
    private Celebrity celebrity;
    /**
     * Maps a list position to the id of its pending details request. The map is concurrent because
     * worker threads write to it while other methods remove entries.
     */
    private ConcurrentHashMap<Integer, Integer> requestDetailsMap;
    private CustomOptionsViewAdapter optionsAdapter;
    /**
     * -1 means no main request is held. Both fields are volatile because they are written from
     * getData's worker thread and from the caller's thread.
     */
    private volatile int mainRequestId;
    /**
     * Lets cancelAllRequests stop a main request whose id has not been stored yet.
     */
    private volatile boolean mainCancelled;

    public CelebrityCreditAdapter(CelebrityCreditsFragment celebrityCreditsFragment, Celebrity celeb, CustomOptionsViewAdapter custOptionsAdapter) {
    	mContext = new WeakReference<>(celebrityCreditsFragment);
        celebrity = celeb;
        optionsAdapter = custOptionsAdapter;
		requestDetailsMap = new ConcurrentHashMap<>();
        mainRequestId = -1;
        getData();
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        ViewHolder holder;
        if (convertView == null) {
            itemView = ((LayoutInflater) mContext.get().getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_row_celeb_credits,
                    parent, false);

            holder = new ViewHolder();
            holder.image = (ImageView) itemView.findViewById(R.id.image);
            holder.title = (TextView) itemView.findViewById(R.id.title);
            holder.yearOrepi = (TextView) itemView.findViewById(R.id.yearOrEpi);
            holder.role = (TextView) itemView.findViewById(R.id.role);
            holder.synopsis = (TextView) itemView.findViewById(R.id.synopsis);
            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The parity is the reverse of the other list adapters: position 0 gets listRowOdd and
        // position 1 gets listRowEven.
        if(position % 2 != 0){
            itemView.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowEven));
        } else {
            itemView.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowOdd));
        }
        optionsAdapter.onGetView(position, itemView);

        // Get the current credit
        CelebrityCredits credits = getItem(position);

        if (credits != null) {
            // The program type chooses both the placeholder image and how the year-or-episode text
            // is formatted below.
            GatewayDataType type = ProgramUtls.dataTypeFromProgramType(credits.getProgramType());
            Drawable placeholder;
            if(type == GatewayDataType.GatewayDataType_MOVIE){
                placeholder = ThemeService.getDrawable(R.drawable.pl_movie_sml);
            } else {
                placeholder = ThemeService.getDrawable(R.drawable.pl_tv_sml);
            }

            // With an empty URL, any pending load into this ImageView is cancelled, so an earlier
            // row's image cannot land after the placeholder.
            if (!Utils.isEmpty(credits.getImageUrl()))
                Picasso.with(parent.getContext()).load(credits.getImageUrl())
                        .placeholder(placeholder)
                        .into(holder.image);
            else {
                Picasso.with(parent.getContext()).cancelRequest(holder.image);
                holder.image.setImageDrawable(placeholder);
            }

            // An empty value clears the text. Movies show it in parentheses, so 1999 becomes
            // "(1999)". Other types show it unchanged.
            if(Utils.isEmpty(credits.getYearOrepi())) {
                holder.yearOrepi.setText("");
            } else if (type == GatewayDataType.GatewayDataType_MOVIE) {
                holder.yearOrepi.setText("(" + credits.getYearOrepi() + ")");
            } else {
                holder.yearOrepi.setText(credits.getYearOrepi());
            }

            holder.title.setText(credits.getName());
            holder.role.setText(credits.getRole());
            holder.synopsis.setText(credits.getSynopsis());
        }
        else {
            // A null item blanks every view of the recycled row.
            holder.image.setImageBitmap(null);
            holder.title.setText("");
            holder.yearOrepi.setText("");
            holder.role.setText("");
            holder.synopsis.setText("");
        }
        return itemView;
    }

    @Override
    public void getData() {
        // Reset before the thread starts, so only a cancelAllRequests made after this call can
        // drop the new request.
        mainCancelled = false;
        Thread thread = new Thread() {
            @Override
            public void run() {
                CelebCreditsResponseHandler handler = new CelebCreditsResponseHandler(CelebrityCreditAdapter.this);
                int rid = RequestService.getCelebCredits(handler, celebrity.getId());
                // Shares the adapter's lock with cancelAllRequests. If the cancel already ran, a
                // real id is cancelled at once instead of being stored, so a cancel that came
                // before the id was known still takes effect.
                synchronized (CelebrityCreditAdapter.this) {
                    if (mainCancelled) {
                        if (rid != -1) {
                            RequestService.cancelDataRequestById(rid);
                        }
                    } else {
                        mainRequestId = rid;
                    }
                }
            }
        };
        thread.start();
    }

    @Override
    public void getSecondaryData(final int start, final int end) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Both bounds are inclusive. Only credits whose synopsis is null get a
                    // request. The position i is passed along with the request so that setItem can
                    // find the row again.
                    for (int i = start; i <= end; i++) {
                        ProgramDetailsHandler handler = new ProgramDetailsHandler(CelebrityCreditAdapter.this);
                        // Each position has its own try block, so a failed lookup skips only that
                        // position and the loop continues.
                        try {
                            CelebrityCredits celebcredits = CelebrityCreditAdapter.this.getItem(i);
                            if (celebcredits != null && celebcredits.getSynopsis() == null) {
                                int rid = RequestService.getProgramFromDetailsUrl(handler, celebcredits.getDetailUrl(), i);
                                // -1 means no request was started, so nothing is recorded.
                                if(rid != -1){
                                    requestDetailsMap.put(i, rid);
                                }
                            }
                        } catch (Exception nf) {
                            // Not found, item out of range
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    @Override
    public void cancelRequestsForData() {
        // Cancel previous set of data requests
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Cancels each recorded details request and removes its id from the map.
                    // Because this runs on its own thread, the map may still hold entries when
                    // cancelRequestsForData returns.
                    for(Integer requestId : requestDetailsMap.values())  {
                        RequestService.cancelDataRequestById(requestId);
                        requestDetailsMap.values().remove(requestId);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * start 0 plus 5 gives end 5. With the inclusive loop, the first six credits get details.
     */
    public void getDetails() {
        int start = 0;
        int constant = 5;
        int end = start + constant;
        getSecondaryData(start, end);
    }

    @Override
    public void refreshContent(boolean dataSetChanged) {
        // The main request has finished, so its id is dropped. The cached item count becomes the
        // row count before the fragment is notified with true; refreshView passes false instead.
        clearRequestIdState();
        setCount(getCacheSize());
	    CelebrityCreditsFragment frag = mContext.get();
	    if(frag != null){
		    frag.onSuccess(true);
	    }
        // Detail loading starts only once the list itself is in place.
        getDetails();
    }

    @Override
    public void setItem(Program item, Object userData) {
        if (item != null) {
            // userData is the position given to getProgramFromDetailsUrl. It therefore serves both
            // as the map key to drop and as the row to update.
            requestDetailsMap.remove((Integer) userData);
            Integer position = (Integer) userData;
            if (position != null) {
                CelebrityCredits celebcredits = getItem(position);
                celebcredits.setSynopsis(item.getSynopsis());
                // The episode title, when there is one, fills the year-or-episode field.
                if (!Utils.isEmpty(item.getEpisodeTitle())) {
                    celebcredits.setYearOrepi(item.getEpisodeTitle());
                }
                celebcredits.setProgramType(item.getProgramType());
                celebcredits.setSeriesId(item.getSeriesId());
            }
        }
        // The fragment is refreshed even when the returned program is null.
        refreshView();
    }

    // Refershes the main view after details data are retrieved
    private void refreshView() {
	    CelebrityCreditsFragment frag = mContext.get();
	    if(frag != null){
		    frag.onSuccess(false);
	    }
    }

    @Override
    public void onError(BaseResponse result){
        int type = result.getRequest().getRequestType();
        switch(type){
            // Credits errors clear the main id and go to the fragment. program_details errors only
            // touch requestDetailsMap and are not shown to the fragment.
            case R.integer.req_celeb_credits:
                clearRequestIdState();
	            CelebrityCreditsFragment frag = mContext.get();
	            if(frag != null){
		            frag.onError(result);
	            }
                break;
            case R.integer.program_details:
                requestDetailsMap.remove(result.getRequest().getUrlStr());
                break;
        }
    }

    public void cancelAllRequests(){

        // Setting mainCancelled under the lock covers a request still being started in getData. An
        // id that is already stored is cancelled and cleared here.
        synchronized (this) {
            mainCancelled = true;
            if(mainRequestId != -1){
                RequestService.cancelDataRequestById(mainRequestId);
                clearRequestIdState();
            }
        }

        // Details requests are cancelled on the calling thread here, unlike in
        // cancelRequestsForData.
        for(Integer req : requestDetailsMap.values()){
            RequestService.cancelDataRequestById(req);
            requestDetailsMap.values().remove(req);
        }
    }

    /**
     * -1 is the no-request marker checked by getData's worker and by cancelAllRequests.
     */
    public void clearRequestIdState(){
        mainRequestId = -1;
    }

    static class ViewHolder {
        TextView title;
        ImageView image;
        TextView yearOrepi;
        TextView role;
        TextView synopsis;
    }

}
