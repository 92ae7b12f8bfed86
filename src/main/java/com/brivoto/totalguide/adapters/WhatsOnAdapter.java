/*
 * Shows a paged, cached list of programs airing from a start date, filtered by data type, HD flag
 * and genre. The constructor requests page 0, and getPage issues later page requests until the end
 * of results is known. Once the first data arrives, detail requests for the first five rows run on
 * background threads, and their request ids are kept so cancelAllDetails can cancel them. A NODATA
 * error marks the end of results, which stops paging and hides the loader. Each row is also passed
 * to the options adapter.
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
import com.brivoto.totalguide.WhatsOnActivity;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ProgramDetailsHandler;
import com.brivoto.totalguide.handlers.WhatsOnHandler;
import com.brivoto.totalguide.models.Channel;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.requests.WhatsOnRequest;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class WhatsOnAdapter extends BaseTwoLevelCachedAdapter<Program> {

	private WeakReference<Context> mContext;
	/**
	 * Maps a program id, as a string, to its detail-request id, so that cancelAllDetails can
	 * cancel outstanding requests.
	 */
	private ConcurrentHashMap<String,Integer> requestDetailsMap;
	private GatewayDataType detailsType;
	private CustomOptionsViewAdapter optionsAdapter;
	private Date startDate;
	private String isHd;
	private String genreId;
	/**
	 * Stays true until the first refreshContent, which uses it to request details for the first
	 * five rows just once.
	 */
	private boolean firstFetch;
	/**
	 * Set by an error whose message is NODATA; after that getPage sends nothing and
	 * lastItemReached shows no loader.
	 */
	private boolean endOfResults;
	
    public WhatsOnAdapter(Context context, GatewayDataType type, Date date, String hd, String genId, int defaultResId, CustomOptionsViewAdapter optnsAdapter) {
        super(13, 3, 1000);
        mContext = new WeakReference<Context>(context);
        detailsType = type;
        optionsAdapter = optnsAdapter;
        startDate = date;
        isHd = hd;
        genreId = genId;
        firstFetch = true;
        endOfResults = false;
        fetchPage(0);
        requestDetailsMap = new ConcurrentHashMap<String,Integer>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        ViewHolder holder;

        if (convertView == null) {
            // The inflater comes from the weakly held context, so the context must still be alive
            // when a new row is inflated.
            LayoutInflater mInflater = (LayoutInflater) mContext.get()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            itemView = mInflater.inflate(R.layout.generic_list_details_row, parent, false);

			holder = new ViewHolder();
			holder.title = (TextView) itemView.findViewById(R.id.Title);
			holder.yearorepi = (TextView) itemView.findViewById(R.id.YearOrEpi);
			holder.channeldetails = (TextView) itemView.findViewById(R.id.Channel);
			holder.airtime = (TextView) itemView.findViewById(R.id.airings);
			holder.synopsis = (TextView) itemView.findViewById(R.id.Synopsis);
			holder.icon = (ImageView) itemView.findViewById(R.id.image);
			holder.channelLogo = (ImageView) itemView.findViewById(R.id.channelLogo);
            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Rows alternate colours by parity: position 4 gets the even colour and position 3 the odd
        // one.
        if (position % 2 == 0) {
            itemView.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowEven));
        } else {
            itemView.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowOdd));
        }
		// Rows are recycled, so the air time and logo are cleared first; the air time shows again
		// only if this program has airing info.
		holder.airtime.setVisibility(View.GONE);
		holder.channelLogo.setImageBitmap(null);
        
		final Program currentProgram = getItem(position);
		if (currentProgram != null) { //only refresh content after response
			holder.title.setText(currentProgram.getTitle());
			if (currentProgram.getChannelAsModel() != null){
				// The text reads the localized channel label, a period, the channel number, a bar,
				// then the call letters; without a channel model it is blank.
				holder.channeldetails.setText(MainApplication.getContext().getResources()
					.getString(R.string.ch) + ". " + currentProgram.getChannel() + " | "
					+ currentProgram.getChannelAsModel().getCallLetters());
			}else{
				holder.channeldetails.setText("");
			}
			if (detailsType == GatewayDataType.GatewayDataType_MOVIE) {
				// Movie rows wrap a non-empty episode title in parentheses, so "X" becomes "(X)";
				// other types show the value unchanged.
				if("".equals(currentProgram.getEpisodeTitle()))
					holder.yearorepi.setText("");
				else
					holder.yearorepi.setText("("+ currentProgram.getEpisodeTitle() + ")");
			}
			else
				holder.yearorepi.setText(currentProgram.getEpisodeTitle());
			holder.synopsis.setText(currentProgram.getSynopsis());
			
			Drawable placeholder;
			if (detailsType == GatewayDataType.GatewayDataType_MOVIE){
				placeholder = ThemeService.getDrawable(R.drawable.pl_movie_sml);
			}else{
				placeholder = ThemeService.getDrawable(R.drawable.pl_tv_sml);
			}
			if (!Utils.isEmpty(currentProgram.getImageUrl())){
				Picasso.with(parent.getContext()).load(currentProgram.getImageUrl())
				.placeholder(placeholder).into(holder.icon);
			}
			else {
				Picasso.with(parent.getContext()).cancelRequest(holder.icon);
				holder.icon.setImageDrawable(placeholder);
			}
			if (!Utils.isEmpty(currentProgram.getAiringInfo())){
				holder.airtime.setText(currentProgram.getAiringInfo());
				holder.airtime.setVisibility(View.VISIBLE);
			}
			Channel channel = currentProgram.getChannelAsModel();
			if ((channel != null)&&(!Utils.isEmpty(channel.getImageUrl()))){
				Picasso.with(parent.getContext()).load(channel.getImageUrl()).placeholder(null).into(holder.channelLogo);	
			} else{
				Picasso.with(parent.getContext()).cancelRequest(holder.channelLogo);
				holder.channelLogo.setImageBitmap(null);
			}
		}
		else
		{
			// A null item means its page has not arrived, so pending image loads are cancelled and
			// the text is blanked.
			Picasso.with(parent.getContext()).cancelRequest(holder.icon);
			Picasso.with(parent.getContext()).cancelRequest(holder.channelLogo);
			holder.title.setText("");
			holder.synopsis.setText("");
			holder.channeldetails.setText("");
			holder.yearorepi.setText("");
		}
		// The options adapter sees every row, filled or blank, after its content is set.
		optionsAdapter.onGetView(position, itemView);
        return itemView;
    }

    static class ViewHolder {
    	RelativeLayout genericLayout;
		TextView title, yearorepi,channeldetails,synopsis, airtime;
		ImageView icon, channelLogo;
	}
    
	@Override
	public void getPage(int page) {
		// After end of results is flagged, page requests stop being sent.
		if (!endOfResults){
			WhatsOnHandler rHandler = new WhatsOnHandler(this);
			RequestService.getWhatsOn(rHandler,
					detailsType, page, startDate, isHd, genreId, Constants.WHATS_ON_IMAGE_WIDTH, Constants.WHATS_ON_IMAGE_HEIGHT);
		}
	}

	@Override
	public void refreshContent(boolean dataSetChanged) {
		// The context is cast to the What's On activity; notifying and removing the loader happen
		// only while it is still alive.
		final WhatsOnActivity act = (WhatsOnActivity) mContext.get();
		if (act != null){
			notifyDataSetChanged();
			act.removeLoader();
		}
		if (firstFetch){
			firstFetch = false;
			// Details are requested for positions 0 to 4, once, right after the first data
			// arrives.
			for (int i = 0; i < 5; i++){
				getDetails(getItem(i), i);
			}
		}
	}

	@Override
	public void getDetails(final Program item, final int index) {
		final Program program = item;
		final int position = index;
		  // Each call starts its own thread; any exception there is printed and not passed on.
		  Thread thread = new Thread() { @Override public void run() { 
		   int rid = 0;
		   try { 
		    ProgramDetailsHandler handler = new ProgramDetailsHandler(WhatsOnAdapter.this); 
		    if (program.getId() == null){
		    	LogService.e("NULLCHECK", "Program item id is null while requesting data.");
		    }
		    // A detail request is sent only when airing info is missing; otherwise rid stays 0.
		    if (program.getAiringInfo() == null){
		    	// The position is passed as user data and read back by getIndex.
		    	rid = RequestService.getProgramFromDetailsUrl(handler, program.getDetailUrl(),position);
		    }
		    // The id is recorded under the program id unless the request call returned -1.
		    if (rid != -1) requestDetailsMap.put(String.valueOf(program.getId()),rid);
		   } catch(Exception e) {
		    e.printStackTrace();
		   }
		  } };
		  thread.start();
		
	}

	@Override
	public Integer getIndex(Object userData) {
		// The user data is the Integer position that getDetails passed with the request.
		return (Integer)userData;
	}

	@Override
	public void cancelAllDetails() {
		// On a background thread, cancels each stored request id and removes it from the map;
		// failures are printed.
		Thread thread = new Thread() { @Override public void run() {
		   try {
			   for(Integer requestId: requestDetailsMap.values()){
				   RequestService.cancelDataRequestById(requestId);
				   requestDetailsMap.values().remove(requestId);
			   }
		   } catch(Exception e) {
		    e.printStackTrace();
		   }
		  }};
		 thread.start();
	}
	
	@Override
	public void onError(BaseResponse result){
		int errorType = result.getRequest().getRequestType();
		// The message is compared to NODATA without regard to case, and it flags the end for any
		// request type.
		if (result.getMessage().equalsIgnoreCase("NODATA")){
			endOfResults = true;
		}
		switch(errorType){
			// Only What's On page requests are handled; errors of other types change nothing
			// beyond the NODATA flag.
			case R.integer.req_whatson:{
				int pageNumber = ((WhatsOnRequest)result.getRequest()).getPageNumber();
				pageRequestError(pageNumber);
				final WhatsOnActivity act = (WhatsOnActivity) mContext.get();
				if (act != null && !act.isFinishing()){
					// An alert appears only when page 0 fails for a reason other than end of data;
					// later pages and NODATA only remove the loader.
					if (pageNumber == 0 && !endOfResults)
						Utils.showAlert(act, result.getMessage());
					act.removeLoader();
				}
			    break;
			}
			default:
		}
	}
   
    @Override
    public void lastItemReached(){
    	final WhatsOnActivity act = (WhatsOnActivity) mContext.get();
    	// The loader is shown with its background cleared, and only while more pages may still
    	// exist.
    	if (act != null && !endOfResults){
			act.findViewById(R.id.whatson_loader).setBackground(null);
			act.findViewById(R.id.whatson_loader).setVisibility(View.VISIBLE);
		}
    }
    
    @Override
    protected Program replaceItemByFields(Program olditem, Program item){
    	// The returned item is the new one, but it keeps the image URL of the item it replaces.
    	item.setImageUrl(olditem.getImageUrl());
    	return item;
    }
	
}
