/*
 * Shows a celebrity's cast-and-crew list. The constructor starts one request for the credits URL
 * and keeps its id, and getView binds a name, a role and a thumbnail to each row. The fragment is
 * reached only through a weak reference, so refreshContent and onError pass success or an error on
 * to it only while it still exists. The stored request id is -1 whenever none is held. It is reset
 * on success, on a cast_crew error and by cancelAllRequests.
 */
package com.brivoto.totalguide.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.fragments.CastAndCrewFragment;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.CastCrewHandler;
import com.brivoto.totalguide.models.Cast;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class CastAndCrewAdapter extends BaseSimpleAdapter<Cast> {
    /**
     * The reference is weak, so the adapter does not keep the fragment alive. getView still
     * dereferences it directly to reach the activity's inflater.
     */
    private WeakReference<CastAndCrewFragment> mContext;
    private String mfetchUrl;
    private CustomOptionsViewAdapter optionsAdapter;
    Bitmap programImage = null;
    /**
     * Id returned by getCastFromCreditsUrl, or -1 when no request is held.
     */
    private int requestId;

    public CastAndCrewAdapter(CastAndCrewFragment context, String fetchUrl, CustomOptionsViewAdapter custOptionsAdapter) {
        mContext = new WeakReference<>(context);
        mfetchUrl = fetchUrl;
        optionsAdapter = custOptionsAdapter;
        // Sets the no-request marker before getData replaces it with the real id.
        clearRequestIdState();

        getData();
    }

    @Override
    public void getData() {
        CastCrewHandler bHandler = new CastCrewHandler(this);
        // The id is kept so cancelAllRequests can cancel this request later.
        requestId = RequestService.getCastFromCreditsUrl(bHandler, mfetchUrl);

    }

    @Override
    public void refreshContent() {
        clearRequestIdState();

        CastAndCrewFragment frag = mContext.get();
        if(frag != null){
            frag.onSuccess();
        }
    }

    @Override
    public void onError(BaseResponse result){
        int type = result.getRequest().getRequestType();

        // Only cast_crew errors are handled. Any other request type is ignored and leaves the
        // stored id as it is.
        switch(type){
            case R.integer.cast_crew:
                clearRequestIdState();
                CastAndCrewFragment frag = mContext.get();
                if(frag != null){
                    frag.onError(result);
                }
                break;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        ViewHolder holder;
        // A row is inflated, and its holder stored in the tag, only when there is no view to
        // recycle. Otherwise the holder is read back from the tag.
        if (convertView == null) {
            itemView = ((LayoutInflater) mContext.get().getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_row_cast,
                    parent, false);

            holder = new ViewHolder();
            holder.title = (TextView) itemView.findViewById(R.id.txtName);
            holder.role = (TextView) itemView.findViewById(R.id.txtRole);
            holder.icon = (ImageView) itemView.findViewById(R.id.thumbnail);

            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        optionsAdapter.onGetView(position, itemView);

        Cast currentCast = getItem(position);

        if(currentCast != null){
            holder.title.setText(currentCast.getName());
            holder.role.setText(currentCast.getRole());

            Drawable placeholder =  ThemeService.getDrawable(R.drawable.pl_celebrity_sml);
            // With an empty URL, any pending Picasso load into this ImageView is cancelled. This
            // stops a late download for an earlier row from replacing the placeholder.
            if (!Utils.isEmpty(currentCast.getImageUrl()))
                Picasso.with(parent.getContext()).load(currentCast.getImageUrl())
                        .placeholder(placeholder)
                        .into(holder.icon);
            else {
                Picasso.with(parent.getContext()).cancelRequest(holder.icon);
                holder.icon.setImageDrawable(placeholder);
            }
        } else {
            // A null item clears every view, so a recycled row shows nothing stale.
            holder.title.setText("");
            holder.role.setText("");
            holder.icon.setImageBitmap(null);
        }

        // Positions 0, 2 and 4 use listRowEven, and 1, 3 and 5 use listRowOdd.
        if(position % 2 == 0){
            itemView.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowEven));
        } else {
            itemView.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowOdd));
        }

        return itemView;
    }

    public void cancelAllRequests(){
        // Cancels only when an id is held, then clears it, so a second call does nothing.
        if(requestId != -1){
            RequestService.cancelDataRequestById(requestId);
            clearRequestIdState();
        }
    }

    private void clearRequestIdState(){
        requestId = -1;
    }

    /**
     * Caches the row's views, so findViewById runs once per inflated row.
     */
    static class ViewHolder {
        TextView title;
        TextView role;
        ImageView icon;
    }
}
