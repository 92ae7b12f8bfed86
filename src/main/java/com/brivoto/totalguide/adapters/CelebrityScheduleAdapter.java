/*
 * Pages through a celebrity's upcoming airings and shows each one as a row. A row holds the title,
 * channel, episode title, synopsis, airing info, program image and channel logo. The constructor
 * fixes the start time at the current UTC time and requests page 0. Each getPage builds a new
 * FutureAiringsPaginatedResponseHandler for 10 items from that start time, passing on the first
 * page and count remembered so far. refreshContent copies those values back from the handler and
 * sets lastPageReached for good once the handler reports it, after which getPage and
 * lastItemReached do nothing. No details are fetched per item, so cancelAllDetails and getDetails
 * are empty.
 */
package com.brivoto.totalguide.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.fragments.CelebrityScheduleFragment;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.FutureAiringsPaginatedResponseHandler;
import com.brivoto.totalguide.models.Celebrity;
import com.brivoto.totalguide.models.Channel;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.ProgramUtls;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.Date;

public class CelebrityScheduleAdapter extends BaseTwoLevelCachedAdapter<Program> {
	private WeakReference<CelebrityScheduleFragment> mContext;
    private Celebrity celeb;
    private CustomOptionsViewAdapter optionsAdapter;
    private Date startDate;
    /**
     * Only the newest page's handler is kept. refreshContent reads from it, and cancelAllRequests
     * cancels only its request.
     */
    private FutureAiringsPaginatedResponseHandler handler;
    /**
     * Both are null until refreshContent copies them from a handler. Each new handler receives
     * them through setFirstPage.
     */
    private Integer firstPage = null;
    private Integer firstPageCount = null;
    /**
     * Once set to true, this flag is never reset in this class.
     */
    private boolean lastPageReached = false;

	public CelebrityScheduleAdapter(CelebrityScheduleFragment celebrityScheduleFragment,
                                    Celebrity celeb, CustomOptionsViewAdapter optionsAdapter) {
        super(10, 10,
                1000);

        mContext = new WeakReference<>(celebrityScheduleFragment);
	    this.celeb = celeb;
        this.optionsAdapter = optionsAdapter;
        // Fixed once, so later pages use the same start time as page 0.
        this.startDate = DateTimeUtility.utcNow();
        // lastPageReached is still false here, so this call always assigns handler, which
        // refreshContent relies on.
        getPage(0);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        ViewHolder holder;
        if (convertView == null) {
            itemView = ((LayoutInflater) mContext.get().getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.generic_list_details_row,
                    parent, false);

            holder = new ViewHolder();
            holder.title = (TextView) itemView.findViewById(R.id.Title);
            holder.yearorepi = (TextView) itemView.findViewById(R.id.YearOrEpi);

            holder.channeldetails=(TextView)itemView.findViewById(R.id.Channel);
            holder.airtime = (TextView)itemView.findViewById(R.id.airings);

            holder.synopsis = (TextView) itemView.findViewById(R.id.Synopsis);
            holder.icon = (ImageView) itemView.findViewById(R.id.image);
            holder.channelLogo = (ImageView) itemView.findViewById(R.id.channelLogo);
            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Odd positions use listRowEven and even positions use listRowOdd.
        if(position % 2 != 0){
            itemView.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowEven));
        } else {
            itemView.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowOdd));
        }

        // Get the current program
        Program currentProgram = getItem(position);
        // Hidden on every bind and shown again only when there is airing info, so a recycled row
        // cannot keep an earlier airing line.
        holder.airtime.setVisibility(View.GONE);
        if (currentProgram != null) {
            holder.title.setText(currentProgram.getTitle());

            Channel currentProgramChannel = currentProgram.getChannelAsModel();
            if(currentProgramChannel != null){
	            // For example, channel 12 with call letters KXYZ shows the ch string followed by
	            // ". 12 | KXYZ".
	            holder.channeldetails.setText(MainApplication.getContext().getResources().getString(R.string.ch) + ". " + currentProgram.getChannel() + " | " + currentProgramChannel.getCallLetters());
            } else {
	            holder.channeldetails.setText("");
            }

            holder.yearorepi.setText(currentProgram.getEpisodeTitle());
            holder.synopsis.setText(currentProgram.getSynopsis());

            if(!Utils.isEmpty(currentProgram.getAiringInfo())) {
                holder.airtime.setText(currentProgram.getAiringInfo());
                holder.airtime.setVisibility(View.VISIBLE);
            }

            Drawable placeholder;
            // Movies get the movie placeholder, and every other type gets the TV one.
            if(ProgramUtls.dataTypeFromProgramType(currentProgram.getProgramType()) == GatewayDataType.GatewayDataType_MOVIE){
                placeholder = ThemeService.getDrawable(R.drawable.pl_movie_sml);
            } else {
                placeholder = ThemeService.getDrawable(R.drawable.pl_tv_sml);
            }

            if (!Utils.isEmpty(currentProgram.getImageUrl()))
                Picasso.with(parent.getContext()).load(currentProgram.getImageUrl()).placeholder(placeholder).into(holder.icon);
            else {
                Picasso.with(parent.getContext()).cancelRequest(holder.icon);
                holder.icon.setImageDrawable(placeholder);
            }

            // With no channel model the URL is null, which takes the empty-URL branch below.
            String channelImageUrl = currentProgramChannel != null ? currentProgramChannel.getImageUrl() : null;

            // The logo loads without a placeholder. With an empty URL, the pending load is
            // cancelled and the image is cleared.
            if (!Utils.isEmpty(channelImageUrl))
                Picasso.with(parent.getContext()).load(channelImageUrl).placeholder(null).into(holder.channelLogo);
            else {
                Picasso.with(parent.getContext()).cancelRequest(holder.channelLogo);
                holder.channelLogo.setImageBitmap(null);
            }
        }
        else {
            // A null item blanks the text and cancels both pending image loads before clearing the
            // bitmaps. The airtime view was already hidden above.
            holder.title.setText("");
            holder.synopsis.setText("");
            holder.channeldetails.setText("");
            holder.yearorepi.setText("");
            Picasso.with(parent.getContext()).cancelRequest(holder.icon);
            Picasso.with(parent.getContext()).cancelRequest(holder.channelLogo);
            holder.icon.setImageBitmap(null);
            holder.channelLogo.setImageBitmap(null);
        }
        // Unlike the other list adapters, the options adapter is called after the row content is
        // bound.
        optionsAdapter.onGetView(position,itemView);
        return itemView;
    }

    @Override
	public void cancelAllDetails() {
		// do nothing
	}

	@Override
	public Integer getIndex(Object userData) {
		// Returns the user data as the index. It must be an Integer or null; any other type fails
		// the cast.
		return (Integer) userData;
	}

	@Override
	public void getDetails(Program item, int index) {
		// do nothing
	}

	@Override
	public void getPage(int pageNum) {
        // After the last page no handler is created, so handler keeps pointing at the previous
        // one.
        if(!lastPageReached){
            handler = new FutureAiringsPaginatedResponseHandler(this, 1, pageNum, 10, celeb.getId(), startDate);
            handler.setFirstPage(firstPage, firstPageCount);
            handler.execute();
        }
	}

	@Override
	public void refreshContent(boolean dataSetChanged) {
        // The values remembered here are passed to the next handler in getPage.
        firstPage = handler.getFirstPage();
        firstPageCount = handler.getFirstPageCount();
        if(handler.isLastPageReached()){
            lastPageReached = true;
        }
	    CelebrityScheduleFragment frag = mContext.get();
	    if(frag != null){
		    frag.onSuccess(true);
	    }
	}

    @Override
    public void lastItemReached() {
	    // The loader is shown only while more pages may still come.
	    if(!lastPageReached){
		    CelebrityScheduleFragment frag = mContext.get();
		    if(frag != null){
				frag.setLoaderVisibility(View.VISIBLE);
		    }
	    }
    }

    @Override
    public void onError(BaseResponse result){
        int type = result.getRequest().getRequestType();
        // Only request_celeb_schedule errors reach the fragment; any other type is ignored.
        switch(type){
            case R.integer.request_celeb_schedule:
	            CelebrityScheduleFragment frag = mContext.get();
	            if(frag != null){
		            frag.onError(result);
	            }
                break;
        }
    }

    public void cancelAllRequests(){
        // Only the latest page's request can be cancelled, because earlier handlers are no longer
        // referenced.
        if (handler != null) {
            handler.cancelRequest();
        }
    }

    static class ViewHolder {
        TextView title;
        ImageView icon;
        ImageView channelLogo;
        TextView yearorepi;
        TextView channeldetails;
        TextView airtime;
        TextView synopsis;
        RelativeLayout genericLayout;
    }

}
