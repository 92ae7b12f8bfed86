/*
 * Backs the search results list. The constructor starts the first load, and getPage asks
 * RequestService for 30 results from a given start index, using a SearchHandler that reports back
 * to this adapter. refreshContent then updates the owning SearchActivity, and after the first
 * changed data set it requests details for the first five results. getDetails runs on a background
 * thread and records each request id by list position so cancelAllDetails can cancel them.
 * setEntity merges the returned Celebrity or Program into the cached SearchResult and writes it
 * back with setItem, and getView renders each row as either a celebrity layout or a program
 * layout, chosen by the result's display type.
 */
package com.brivoto.totalguide.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.SearchActivity;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.EntityDataHandler;
import com.brivoto.totalguide.handlers.SearchDetailsHandler;
import com.brivoto.totalguide.handlers.SearchHandler;
import com.brivoto.totalguide.models.Celebrity;
import com.brivoto.totalguide.models.Channel;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.models.SearchResult;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

public class SearchAdapter extends BaseTwoLevelCachedAdapter<SearchResult> implements EntityDataHandler<Object>{

    /**
     * Held weakly so the adapter does not keep the screen alive; refreshContent, onError and
     * lastItemReached cast it to SearchActivity, so the context passed in must be one.
     */
    private WeakReference<Context> mContext;
	private GatewayDataType detailsType;
	private CustomOptionsViewAdapter optionsAdapter;
	/**
	 * Forwarded unchanged with each search request; for airings requests only the exact string
	 * "true" counts as true.
	 */
	private String isHd;
	private String genreId;
	private String query;
	private String available;
	/**
	 * True until refreshContent first sees a changed data set, which then requests details for
	 * positions 0 to 4 exactly once.
	 */
	private boolean firstFetch;
	
	/**
	 * List position to id of the pending celebrity or program details request; entries are removed
	 * when setEntity handles a response for that position and cleared by cancelAllDetails.
	 */
	private ConcurrentHashMap<Integer,Integer> requestDetailsMap;
	/**
	 * List position to id of the pending airings request, with the same removal and clearing as
	 * requestDetailsMap.
	 */
	private ConcurrentHashMap<Integer,Integer> requestAiringsMap;
	/**
	 * Compared case-insensitively with SearchResult.getDisplayType to pick the row layout and
	 * which details to request.
	 */
	private String Celebrity="CELEBRITY";
	private String Movie="MOVIE";

	/**
	 * Static, so every SearchAdapter instance shares it; each constructor resets it to true, and
	 * getPage and lastItemReached do nothing while it is false.
	 */
	public static boolean fetchMoreRequests;
	
	public SearchAdapter(Context context, String query, GatewayDataType type, String isHd, String genreId, String available, CustomOptionsViewAdapter optionsAdapter) {
        super(30, 3, 1000);
		this.mContext=new WeakReference<Context>(context);
		this.detailsType = type;
		this.optionsAdapter = optionsAdapter;
		this.isHd=isHd;
		this.genreId = genreId;
		this.query = query;
		this.available = available;
		this.detailsType = type;		
		fetchMoreRequests = true;
		this.firstFetch = true;
		
		// Starting data load
		fetchPage(0);
		
		requestDetailsMap = new ConcurrentHashMap<Integer,Integer>();
		requestAiringsMap = new ConcurrentHashMap<Integer,Integer>();
	}

	//Tag	
	static class ViewHolder {
		TextView     title;
		TextView     yearorepi;
		TextView     channeldetails;
		TextView     synopsis;
		TextView     airtime;
		ImageView    channelLogo;
		ImageView 	 icon;
		RelativeLayout  programDetailsLayout;
		RelativeLayout  channelDetailsLayout;
		RelativeLayout  celebLayout;
		TextView dob;
		TextView dob_value;
		TextView pob;
		TextView pob_value;
		TextView celebName;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View iview = convertView;
		ViewHolder tag = null;
		final SearchResult search=getItem(position);
		// A row is inflated only when no recycled view is offered; a recycled view already carries
		// its ViewHolder as its tag.
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) mContext.get().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			iview = li.inflate(R.layout.generic_list_details_row, parent, false);
			tag = new ViewHolder();
			tag.icon = (ImageView) iview.findViewById(R.id.image);
			tag.programDetailsLayout = (RelativeLayout) iview.findViewById(R.id.program_details_layout);
			tag.title = (TextView)iview.findViewById(R.id.Title);
			tag.yearorepi = (TextView)iview.findViewById(R.id.YearOrEpi);
			tag.airtime=(TextView)iview.findViewById(R.id.airings);
			tag.synopsis = (TextView)iview.findViewById(R.id.Synopsis);
			tag.channelDetailsLayout = (RelativeLayout) iview.findViewById(R.id.channelInfo);
			tag.channeldetails = (TextView) iview.findViewById(R.id.Channel);
			tag.channelLogo = (ImageView) iview.findViewById(R.id.channelLogo);
			tag.celebLayout = (RelativeLayout) iview.findViewById(R.id.celeb_details);
			tag.celebName = (TextView) iview.findViewById(R.id.celeb_name);
			tag.dob = (TextView) iview.findViewById(R.id.dob);
			tag.dob_value = (TextView) iview.findViewById(R.id.dob_value);
			tag.pob = (TextView) iview.findViewById(R.id.pob);
			tag.pob_value = (TextView) iview.findViewById(R.id.pob_value);
			iview.setTag(tag);
		} else {
			tag = (ViewHolder)convertView.getTag();
		}

		// An item that is not yet loaded leaves the recycled row's old contents in place, but the
		// options adapter below still receives the row.
		if(search!=null){
			Resources resources = MainApplication.getContext().getResources();
			Drawable placeholderId;
			// Celebrity rows show only the celebrity section; every other display type shows the
			// program and channel sections instead.
			if( search.getDisplayType().equalsIgnoreCase(Celebrity)){
				tag.programDetailsLayout.setVisibility(View.GONE);
				tag.channelDetailsLayout.setVisibility(View.GONE);
				tag.celebLayout.setVisibility(View.VISIBLE);
				
			}else{
				tag.programDetailsLayout.setVisibility(View.VISIBLE);
				tag.channelDetailsLayout.setVisibility(View.VISIBLE);
				tag.celebLayout.setVisibility(View.GONE);
			}
			
			// Row background alternates by position parity: odd positions get listRowEven and even
			// positions get listRowOdd.
			if (position % 2 != 0){
				iview.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowEven));
			}else{
				iview.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowOdd));
			}	
			if(search.getDisplayType().equalsIgnoreCase(Celebrity)){
				tag.celebName.setText(search.getTitle());
				Celebrity celeb = search.getCeleb();
								
				// The placeholder chosen for each type is used both while the result image loads
				// and when the result has no image URL.
				placeholderId = ThemeService.getDrawable(R.drawable.pl_celebrity_sml);
				if (celeb != null) {
					if(!Utils.isEmpty(celeb.getDateOfBirth())){
						tag.dob.setText(resources.getString(R.string.date_of_birth));
						tag.dob_value.setText(celeb.getDateOfBirth());
					}else{
						// Rows are recycled, so every field is reset when data is missing;
						// otherwise the row would keep text from the result it showed before.
						tag.dob.setText("");
						tag.dob_value.setText("");
					}
					if(!Utils.isEmpty(celeb.getBirthPlace())){
						tag.pob.setText(resources.getString(R.string.place_of_birth));
						tag.pob_value.setText(celeb.getBirthPlace());
					}else{
						tag.pob.setText("");
						tag.pob_value.setText("");
					}
				}else{
					tag.dob.setText("");
					tag.dob_value.setText("");
					tag.pob.setText("");
					tag.pob_value.setText("");
				}
			}else{
				// Airtime starts hidden and is shown only when the program has airing info, so a
				// reused row never keeps another program's airtime.
				tag.airtime.setVisibility(View.GONE);
				tag.title.setText(search.getTitle());				
				String synopsis = search.getSynopsis();
				// The regex "\\\\" matches one backslash, so every backslash is removed; for
				// example It\'s becomes It's. A null synopsis would throw here.
				tag.synopsis.setText(synopsis.replaceAll("\\\\", ""));

				Program program = null;
				placeholderId = ThemeService.getDrawable(R.drawable.pl_tv_sml);
				if(search.getDisplayType().equalsIgnoreCase("MOVIE"))
					placeholderId = ThemeService.getDrawable(R.drawable.pl_movie_sml);

				program = search.getProgram();
				if (program != null) {					
					if(program.getChannelAsModel() == null){
						tag.channeldetails.setVisibility(View.GONE);
					}else{
						// Text is the ch string resource, then ". ", the channel number, " | " and
						// the call letters.
						tag.channeldetails.setText(resources.getString(R.string.ch)+ ". " +program.getChannel()+ " | " +program.getChannelAsModel().getCallLetters());
						tag.channeldetails.setVisibility(View.VISIBLE);
					}
					
					// Movies show the episode title in parentheses, or nothing if it is empty; all
					// other types show the tv string upper-cased in the app locale.
					if(search.getDisplayType().equalsIgnoreCase(Movie)){
						if(Utils.isEmpty(program.getEpisodeTitle())){
							tag.yearorepi.setText("");
						}else{
							tag.yearorepi.setText("("+ program.getEpisodeTitle() + ")");
						}
					}else{
						tag.yearorepi.setText(resources.getString(R.string.tv).toUpperCase(MainApplication.getLocale()));
					}
										
					if(!Utils.isEmpty(program.getAiringInfo())){
						tag.airtime.setText(program.getAiringInfo());
						tag.airtime.setVisibility(View.VISIBLE);
					}
					
					Channel channel = program.getChannelAsModel();
					if(channel!=null && !Utils.isEmpty(channel.getImageUrl())){
						Picasso.with(parent.getContext()).load(channel.getImageUrl())
						.placeholder(null).into(tag.channelLogo);
					}else{
						// Cancelling before clearing stops a load started for this view's previous
						// row from landing on it later.
						Picasso.with(parent.getContext()).cancelRequest(tag.channelLogo);
						tag.channelLogo.setImageBitmap(null);
					}

				}
				else {
					tag.channeldetails.setText("");
					tag.yearorepi.setText("");
					Picasso.with(parent.getContext()).cancelRequest(tag.channelLogo);
					tag.channelLogo.setImageBitmap(null);
				}
			}

			if (!Utils.isEmpty(search.getImageUrl())) {
				Picasso.with(parent.getContext()).load(search.getImageUrl())
				.placeholder(placeholderId).into(tag.icon);
			}else{
				Picasso.with(parent.getContext()).cancelRequest(tag.icon);
				tag.icon.setImageDrawable(placeholderId);
			}
		}
		// Called for every row, including rows whose item is still null.
		optionsAdapter.onGetView(position, iview);
		return iview;
	}	

	@Override
	public void getPage(int startIndex) {
		// While fetchMoreRequests is false no request is sent, so paging stops.
		if(fetchMoreRequests){
			SearchHandler sHandler = new SearchHandler(this);
			RequestService.getSearchResults(sHandler, query, startIndex, 30, detailsType, available, isHd, genreId);
		}
	}

	@Override
	public void refreshContent(boolean changeInDataSet) {
		final SearchActivity act = (SearchActivity) mContext.get();
		// Returns without touching the UI once the activity is gone, after removeActivityHandler,
		// or while it is finishing.
		if (act == null || act.isFinishing()) return;
		if(changeInDataSet==true){
			notifyDataSetChanged();
			
			// Title reads as the current item count, the results_for string and the query in
			// single quotes, for example 30 results for 'news'.
			act.setSearchTitle(this.getCount() + " " + MainApplication.getContext().getResources().getString(R.string.results_for) + " '" + query + "'");
			act.removeAutoSuggestList();
			act.refreshTabBar();
			act.removeLoader();
			
			// Request details for the first items once the initial page has loaded
			if(firstFetch) {
				// Flipped before the loop so later refreshes never repeat it; positions 0 to 4
				// whose item is still null get no details request.
				firstFetch = !firstFetch;
				for(int k=0; k<5; k++) {
					SearchResult result = this.getItem(k);
					if (result != null) {
						getDetails(result,k);
					}
				}	
			}
		
		}else{
			// With no change in the data set only the activity's views are invalidated.
			act.invalidateViews();
		}		
	}

	@Override
	public void cancelAllDetails(){
		// Runs off the calling thread: it cancels every recorded details and airings request id,
		// then empties both maps; any exception is printed and not rethrown.
		Thread thread = new Thread(){
            @Override
            public void run() {
            	try{
					for(Integer requestId : requestDetailsMap.values()){
						RequestService.cancelDataRequestById(requestId);
					}
					requestDetailsMap.clear();

					for(Integer requestId : requestAiringsMap.values()){
						RequestService.cancelDataRequestById(requestId);
					}
					requestAiringsMap.clear();
				}catch(Exception e){
					e.printStackTrace();
				}
            }
		};
		thread.start();
	}

	@Override
	public void onError(BaseResponse result) {
		// Only errors from search requests are handled. "NODATA" updates the title with the
		// current count instead of alerting, other messages are shown as an alert, and the loader
		// is removed in both cases.
		if(result.getRequest().getRequestType() == R.integer.request_search){			
			final SearchActivity act = (SearchActivity) mContext.get();
			if (act == null || act.isFinishing()) 
				return;
				
			if(result.getMessage().equalsIgnoreCase("NODATA")){
				act.setSearchTitle(this.getCount() + " " + MainApplication.getContext().getResources().getString(R.string.results_for) + " '" + query + "'");
				act.refreshTabBar();
			}else{					
				Utils.showAlert(act, result.getMessage());
			}
			act.removeLoader(); 
		}
	}
	
	@Override
	public Integer getIndex(Object data){
		// The user data must be an Integer, or the cast throws ClassCastException.
		return (Integer) data;
	}

	@Override
	public void getDetails(final SearchResult searchItem,
			final int position) {
		Thread thread = new Thread(){
    		@Override
    		public void run() {
    			try{

    				// A celebrity is requested only when its details are missing. For programs,
    				// details are requested when the program is null, and airings when the program
    				// is null or has no airing info, so a program missing only airings gets just
    				// the airings request.
    				boolean doAiringsCall = false;
    				int rid = 0;
    				SearchDetailsHandler handler = new SearchDetailsHandler(SearchAdapter.this);	
    				if(searchItem.getId() == null) 
    				{
    					// A null id is only logged; the requests below still go out.
    					LogService.e("NULLCHECK","Search item id is null while requesting data.");
    				}	
    				
    				if( searchItem.getDisplayType().equalsIgnoreCase(Celebrity)){
    					if(searchItem.getCeleb() == null)
    					{
    						rid = RequestService.getCelebrityFromDetailsUrl(handler, searchItem.getDetailUrl(),new SearchDetails(position, SearchDetails.CELEBRITY));
    					}
					}else{
						if(searchItem.getProgram() == null || searchItem.getProgram().getAiringInfo() == null)
						{
							doAiringsCall = true;
						}
						
						if(searchItem.getProgram() == null)
						{
							rid = RequestService.getProgramFromDetailsUrl(handler, searchItem.getDetailUrl(), new SearchDetails(position, SearchDetails.PROGRAM));
						}
						
						if(doAiringsCall)
						{
							// Only a returned id other than -1 is recorded for later cancellation.
							int airingsRid = RequestService.getProgramAiring(handler, searchItem.getId(), new SearchDetails(position, SearchDetails.AIRING),(isHd.equals("true")?true:false));
							if(airingsRid!=-1) requestAiringsMap.put(position,airingsRid);	
						}
					}
    				// rid holds the id of the details request sent in this call.
    				if(rid!=-1) requestDetailsMap.put(position,rid);
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    		}
    	};
    	thread.start();
	}

	@Override
	public void lastItemReached() {
		// Shows the bottom loader only while more pages may be fetched.
		final SearchActivity act = (SearchActivity) mContext.get();
		if(act!=null && fetchMoreRequests){
			act.findViewById(R.id.search_loader).setBackground(null);
			act.findViewById(R.id.search_loader).setVisibility(View.VISIBLE); 
		}
	}

	@Override
	public void setEntity(Object channelData, Object userData) {

		SearchResult sItem = null;		
		// userData is the SearchDetails sent with the request: position selects the cached item to
		// update and type selects the branch.
		SearchDetails sDetails = (SearchDetails)userData;
		int index = sDetails.position; 

		switch(sDetails.type)
    	{
	    	case SearchDetails.CELEBRITY:
		    	// A response of an unexpected class skips the branch and reaches setItem with
		    	// sItem still null; a null id or an uncached item returns early, leaving the map
		    	// entries in place.
		    	if(channelData instanceof Celebrity)
		    	{
		    		Celebrity celebrity = (Celebrity)channelData;
		    		if(celebrity.getId() != null)
		    		{				    		
						sItem = this.getItem(index);
						if(sItem != null)
						{
							// An item holds either a celebrity or a program; setting one clears
							// the other.
							sItem.setProgram(null);
							sItem.setCeleb(celebrity);
						}
						else
						{
							return;
						}
		    		}
			    	else
			    	{
			    		return;
			    	}
		    	}
		    	break;
	    	case SearchDetails.PROGRAM:

		    	if(channelData instanceof Program)
		    	{
		    		Program program = (Program)channelData;
			    	if(program.getId() != null)
			    	{		    		
		    			sItem = this.getItem(index);
		    			if(sItem != null)
		    			{
		    				// The new details replace the old program but keep its airing info,
		    				// call letters, channel and channel source id, so airing data stored
		    				// earlier by the AIRING branch survives.
		    				if(sItem.getProgram() != null)
		    				{
		    					Program oldProg = sItem.getProgram();
		    					program.setAiringInfo(oldProg.getAiringInfo());
		    					program.setAiringInfo(oldProg.getAiringInfo());
		    					program.setCallLetters(oldProg.getCallLetters());
		    					program.setChannel(oldProg.getChannel());
		    					program.setChannelSourceId(oldProg.getChannelSourceId());
		    					sItem.setProgram(program);	
		    				}
		    				else
		    				{
		    					// With no earlier program the airing info is cleared, so the row
		    					// hides airtime until the airings response fills it.
		    					program.setAiringInfo(null);
		    					sItem.setProgram(program);
		    				}
		    				sItem.setCeleb(null);
		    			}
		    			else
		    			{
		    				return;
		    			}	
			    	}
			    	else
			    	{
			    		return;
			    	}
		    	}
		    	break;
		    	
	    	case SearchDetails.AIRING:
		    	if(channelData instanceof Program)
		    	{
		    		Program program = (Program)channelData;
			    	if(program.getId() != null)
			    	{		    		
		    			sItem = this.getItem(index);
		    			if(sItem != null)
		    			{
		    				// Airing fields are copied onto the existing program so its details
		    				// stay; with no program yet, the airings result becomes the program,
		    				// and a later PROGRAM response keeps its airing fields.
		    				if(sItem.getProgram() != null)
		    				{
		    					Program oldProg = sItem.getProgram();
		    					oldProg.setAiringInfo(program.getAiringInfo());
		    					oldProg.setCallLetters(program.getCallLetters());
		    					oldProg.setChannel(program.getChannel());
		    					oldProg.setChannelSourceId(program.getChannelSourceId());
		    					sItem.setProgram(oldProg);
	    					}
			    			else
			    			{
			    				sItem.setProgram(program);
			    			}
		    				sItem.setCeleb(null);
			    				
		    			}
		    			else
		    			{
		    				return;
		    			}
			    	}
			    	else
			    	{
			    		return;
			    	}
				}
		    	break;
		    	default:
		    		break;
		    }
    	// Both entries for the position are removed, whichever kind of response arrived.
    	requestDetailsMap.remove(index);
		requestAiringsMap.remove(index);
		setItem(sItem, index);
	}
	
	/**
	 * Tag sent with each details request and handed back to setEntity, so the response can find
	 * its list position and kind.
	 */
	public static class SearchDetails{
		public int position;
		public int type;
		public final static int CELEBRITY = 0;
		public final static int PROGRAM  = 1;
		public final static int AIRING  = 2;
		public SearchDetails(int position, int type){
			this.position = position;
			this.type = type;
		}
	}
	
	public void removeActivityHandler(){
		// After this, refreshContent, onError and lastItemReached find no activity and return
		// without touching the UI.
		mContext.clear();
	}
}
