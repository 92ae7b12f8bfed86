/*
 * Backs the DVR recordings list. refreshData pulls scheduled, completed or series recordings from
 * RecordingService and groups episodes by external series recording id into seriesMap. It keeps
 * one representative per group plus the ungrouped items in unfilteredItemList, then applyFilter
 * and applyOrdering derive displayItemList, which getView binds row by row. On the secondary
 * screen the list holds only the episodes whose id matches the one MyDvrSecActivity supplies,
 * sorted by date, and that activity is finished when none remain. Filter and ordering changes
 * rerun this pipeline, and each refresh hides the options view of the shared
 * CustomOptionsViewAdapter, which getView informs of every bound row.
 */
package com.brivoto.totalguide.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.MyDvrActivity;
import com.brivoto.totalguide.MyDvrSecActivity;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Channel;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.models.RecordingDetail;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.utils.GlobalServiceDetailsHolder;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MyDvrAdapter extends BaseAdapter {

	/**
	 * Scales the top margin of the airings text on series folder rows; for example an original
	 * margin of 40 px becomes (int)(40 * 0.475) = 19 px.
	 */
	private static final double changeAiringTopMarginFolderFactor = 0.475;  
	private static final String SERIES_RECORDING_STRING="SERIES";
	
	/**
	 * Only one of these two references is set, chosen by the secondary flag in the constructor;
	 * being weak, they do not keep a closed activity alive.
	 */
	private WeakReference<MyDvrActivity> mContext;
	private WeakReference<MyDvrSecActivity> sContext;
	
	private ConcurrentHashMap<String,Integer> pendingRequest = new ConcurrentHashMap<String,Integer>();
	private ArrayList<RecordingDetail> unfilteredItemList = new ArrayList<RecordingDetail>();
	/**
	 * Groups recordings by external series recording id, or by recording id for series entries
	 * with no scheduled episode; each refresh rebuilds it, and getFolderData and
	 * getNumberOfEpisodes read from it.
	 */
	private ConcurrentHashMap<String, List<RecordingDetail>> seriesMap = new ConcurrentHashMap<String, List<RecordingDetail>>();
	/**
	 * The rows actually shown: getCount, getItem and getView all index into this list, so it is
	 * replaced before notifyDataSetChanged is called.
	 */
	private ArrayList<RecordingDetail> displayItemList = new ArrayList<RecordingDetail>();
	private MyDvrActivity.MyDvrOrderingType order;
	private MyDvrActivity.MyDvrFilterType filter;
	
	private RecordingService.RecordingType recordingType;
	private CustomOptionsViewAdapter optionsAdapter;
	/**
	 * Stays false unless the constructor gets secondary = true; it decides which context reference
	 * getView and refreshData read.
	 */
	private boolean secondaryActivity;


	public MyDvrAdapter(MyDvrActivity context,
			RecordingService.RecordingType rtype,
			MyDvrActivity.MyDvrOrderingType ordering,
			MyDvrActivity.MyDvrFilterType filter,
			CustomOptionsViewAdapter optnsAdapter,
			boolean secondary,
			MyDvrSecActivity sContext) {

		this.order = ordering;
		this.filter = filter;
		this.recordingType = rtype;
		this.optionsAdapter = optnsAdapter;


		// The constructor ends with refreshData, so the recordings are loaded as soon as the
		// adapter is built.
		if(secondary == false) {
			this.mContext = new WeakReference<MyDvrActivity>(context);
		}
		else {
			this.secondaryActivity = secondary;
			this.sContext = new WeakReference<MyDvrSecActivity>(sContext);
		}

		// populate the data
		refreshData();
	}

	public int getCount() {
		return (this.displayItemList != null) ? this.displayItemList.size() : 0;
	}

	/**
	 * An out-of-range position is swallowed by the catch and yields null rather than an exception.
	 */
	public RecordingDetail getItem(int position) {
		RecordingDetail result = null;

		if(this.displayItemList != null) {
			try {
				result = this.displayItemList.get(position);
			}
			catch(Exception e) {

			}
		}

		return result;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;
		Context context = null;
		
		if(secondaryActivity) {
			context = (Context) this.sContext.get();
		}
		else {
			context = (Context)this.mContext.get();
		}
		
		// Inflates only when no recycled row is given; the holder caches the view lookups and the
		// original top margin of the airings text, so a margin shrunk for a folder row can be
		// restored when the view is reused for a normal row.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.generic_list_details_row, parent, false);

			holder = new ViewHolder();
			holder.subtitle = (TextView) v.findViewById(R.id.YearOrEpi);
			holder.image = (ImageView) v.findViewById(R.id.image);
			holder.airings = (TextView) v.findViewById(R.id.airings);
			holder.title = (TextView) v.findViewById(R.id.Title);
			holder.number_of_rec = (TextView) v.findViewById(R.id.recording_number);
			holder.synopsis = (TextView) v.findViewById(R.id.Synopsis);
			holder.channelInfo = v.findViewById(R.id.channelInfo);
			holder.channel = (TextView) v.findViewById(R.id.Channel);
			holder.channelLogo = (ImageView) v.findViewById(R.id.channelLogo);
			holder.folderImage = (ImageView) v.findViewById(R.id.folder_image);
			holder.bumpedLogo = (ImageView)v.findViewById(R.id.bumped_icon);
			holder.lp = (RelativeLayout.LayoutParams) holder.airings.getLayoutParams();
			holder.originalMargin = holder.lp.topMargin;
			
			// associate the holder with the view for later lookup
			v.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		int newMargin = holder.originalMargin;
		
		// Alternates the row background so that odd and even positions use different theme
		// colours.
		if(position % 2 == 1) {
			// odd number
			v.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowOdd));
		}
		else {
			// even
			v.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowEven));
		}

		RecordingDetail recording = getItem(position);
		
		Program program = recording.getProgram();
		
		if(RecordingService.isBumpedRecording(recording) || RecordingService.isSkippedRecording(recording)) {
			holder.bumpedLogo.setVisibility(View.VISIBLE);
		}
		else {
			holder.bumpedLogo.setVisibility(View.GONE);
		}

		holder.title.setText(program.getTitle());


		// On the primary series screen each row is a folder for a whole series: it shows an
		// episode count and a folder icon, hides the synopsis, subtitle, channel info and bumped
		// icon, and shrinks the airings margin.
		if(this.recordingType == RecordingService.RecordingType.RecordingType_Series && this.secondaryActivity == false) {
			holder.bumpedLogo.setVisibility(View.GONE);
			// no synopsis and channel info
			int numberRecords = getNumberOfEpisodes(recording);
			// Uses the singular string resource for exactly one episode and the plural resource
			// otherwise, including zero.
			if(numberRecords == 1) {
				holder.number_of_rec.setText(numberRecords+" "+MainApplication.getContext().getString(R.string.recording));
			} else {
				holder.number_of_rec.setText(numberRecords+" "+MainApplication.getContext().getString(R.string.recordings));
			}
			holder.number_of_rec.setVisibility(View.VISIBLE);
			holder.channelInfo.setVisibility(View.GONE);
			holder.folderImage.setVisibility(View.VISIBLE);
			holder.synopsis.setVisibility(View.INVISIBLE);
			holder.subtitle.setVisibility(View.INVISIBLE);

			holder.synopsis.setMinLines(3);
			holder.synopsis.setMaxLines(3);
			
			newMargin = (int)(newMargin * changeAiringTopMarginFolderFactor);
		}
		else {

			holder.number_of_rec.setVisibility(View.INVISIBLE);
			
			// put synopsis and channel info		
			String synopsis = program.getSynopsis();
			holder.synopsis.setText(synopsis);
			holder.synopsis.setVisibility(View.VISIBLE);
			holder.channelInfo.setVisibility(View.VISIBLE);
			holder.folderImage.setVisibility(View.GONE);
			
			/* Set Subtitle for the expanded view of the recording.*/
			String secondaryTitle = program.getSecondaryTitle();
			holder.subtitle.setText(secondaryTitle);
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.synopsis.setMinLines(4);
			holder.synopsis.setMaxLines(4);
			
			// Looks up the channel by the recording's channel key; if no channel is found, the
			// label and logo are cleared.
			Channel channel = GlobalServiceDetailsHolder.getInstance().getChannel(recording.getChannel().getKey());

			if(channel != null) {
				holder.channel.setText(MainApplication.getContext().getResources().getString(R.string.ch)+". "+channel.getChannelNo()+" | "+channel.getCallLetters());
				String channelLogoUrl = channel.getImageUrl();
				if(!Utils.isEmpty(channelLogoUrl)) {
					Picasso.with(parent.getContext()).load(channelLogoUrl).placeholder(null).into(holder.channelLogo);
				}
				else {
					// Cancels any pending logo load before clearing, so that a request made for an
					// earlier row cannot later fill this recycled view.
					Picasso.with(parent.getContext()).cancelRequest(holder.channelLogo);
					holder.channelLogo.setImageBitmap(null);
				}
			}
			else {
				holder.channel.setText("");
				Picasso.with(parent.getContext()).cancelRequest(holder.channelLogo);
				holder.channelLogo.setImageBitmap(null);
			}
		}
		
		// Lets the shared options adapter adjust the row, for example to keep an expanded options
		// panel with the right position.
		this.optionsAdapter.onGetView(position, v);


		String airingsText = recording.getAiringInfo();


		// Hides the airings text when it is empty, or when a series row has no grouped episodes.
		if(Utils.isEmpty(airingsText) || ((this.recordingType == RecordingService.RecordingType.RecordingType_Series) && (getNumberOfEpisodes(recording)== 0))) {
			holder.airings.setVisibility(View.GONE);
		}
		else {
			holder.airings.setText(airingsText);
			holder.airings.setVisibility(View.VISIBLE);
			
			// Writes the layout params only on a change: a folder row after a normal row moves 40
			// px to 19 px, and the next normal row restores 40 px.
			if(newMargin != holder.lp.topMargin) {
				holder.lp.topMargin = newMargin;
				holder.airings.setLayoutParams(holder.lp);
			}
		}
		
		Drawable placeholderDrawable;

		if(RecordingService.isRecordingMovie(recording)) {
			placeholderDrawable = ThemeService.getDrawable(R.drawable.pl_movie_sml);
		}
		else {
			placeholderDrawable = ThemeService.getDrawable(R.drawable.pl_tv_sml);
		}

		String url = program.getImageUrl();

		// With an image URL, Picasso shows the movie or TV placeholder until the image loads;
		// without one, the stale request is cancelled and the placeholder is shown directly.
		if(!Utils.isEmpty(url)) 
		{
			Picasso.with(parent.getContext())
			.load(url)
			.placeholder(placeholderDrawable)
			.into(holder.image);
		}
		else {
			Picasso.with(parent.getContext()).cancelRequest(holder.image);			
			holder.image.setImageDrawable(placeholderDrawable);			
		}

		return v;
	}

	/**
	 * Sorts displayItemList in place; any ordering value other than date or title leaves the
	 * current order unchanged.
	 */
	private void applyOrdering() {
		switch(order) {
		case MyDvrOrderingType_Date:
			Collections.sort(this.displayItemList, new RecordingDateComparator());
			break;

		case MyDvrOrderingType_Title:
			Collections.sort(this.displayItemList, new RecordingTitleComparator());
			break;
		}
	}

	/**
	 * Rebuilds displayItemList from unfilteredItemList, then orders it. ALL falls through into
	 * MOVIES, so unfiltered [movie A, tv B, movie C] becomes [B, A, C] before sorting. ALL drops
	 * items that are neither TV nor movie; only an unlisted filter value copies everything.
	 */
	private void applyFilter() {

		this.displayItemList = new ArrayList<RecordingDetail>();

		switch(filter) {
		case MyDvrFilterType_ALL:
			for(RecordingDetail i : this.unfilteredItemList) {
				if(RecordingService.isRecordingTv(i)) {
					this.displayItemList.add(i);
				}
			}
			// falls through to add the movies as well
		case MyDvrFilterType_MOVIES:
			for(RecordingDetail i : this.unfilteredItemList) {
				if(RecordingService.isRecordingMovie(i)) {
					this.displayItemList.add(i);
				}
			}
			break;

		case MyDvrFilterType_TV:
			for(RecordingDetail i : this.unfilteredItemList) {
				if(RecordingService.isRecordingTv(i)) {
					this.displayItemList.add(i);
				}
			}
			break;

		default:
			this.displayItemList = (ArrayList<RecordingDetail>) this.unfilteredItemList.clone();
			break;
		}

		applyOrdering();
	}

	/**
	 * Does nothing when the ordering is unchanged or the activity is gone. It reads mContext,
	 * which is set only when the adapter is not secondary.
	 */
	public void changeOrdering(MyDvrActivity.MyDvrOrderingType newOrdering) {

		if(newOrdering != this.order) {

			MyDvrActivity activity = mContext.get();
			if(activity!=null) {
				activity.showLoader();

				this.order = newOrdering;
				applyOrdering();
				notifyDataSetChanged();
				removeStaleCustomOptionsView();
				activity.removeLoader();
			}
		}
	}

	/**
	 * Re-queries through refreshData rather than just refiltering; refreshData shows the loader
	 * again and removes it when done.
	 */
	public void changeFilter(MyDvrActivity.MyDvrFilterType newFilter) {

		if(newFilter != this.filter) {

			MyDvrActivity activity = mContext.get();
			if(activity!=null) {
				activity.showLoader();

				this.filter = newFilter;
				refreshData();
			}
		}
	}

	public void removePendingRequest(String url) {
		if(this.pendingRequest.get(url)!=null)
			this.pendingRequest.remove(url);
	}
	
	/**
	 * Every call starts by clearing all three collections, so the result never mixes data from an
	 * earlier refresh.
	 */
	public void refreshData() {

		// clear the current data before refreshing
		clear();
		
		MyDvrActivity activity = secondaryActivity ? null : mContext.get();
		if(secondaryActivity) {
			MyDvrSecActivity secActivity = sContext.get();
			if(secActivity!=null) {
				String seriesRecordingId = secActivity.getSecondaryActivityData();
				ArrayList<RecordingDetail> temp = new ArrayList<RecordingDetail>();
				// The series type is not valid here; it logs an error and leaves temp empty, so no
				// rows appear and the activity finishes.
				switch(recordingType) {
				case RecordingType_Scheduled:
					temp = RecordingService.getScheduledRecordings();
					break;
				case RecordingType_Completed:
					temp = RecordingService.getCompletedRecordings();
					break;
				case RecordingType_Series:
					LogService.e("MYDVR","Illegal state. Series recording type set in adapter.");
				default:
					break;
				}
				for(RecordingDetail r: temp) {
					// Keeps only titled recordings that belong to the requested series id, are of
					// type SERIES and will record.
					if(r.getProgram()!=null && !Utils.isEmpty(r.getProgram().getTitle()) && r.getExternalSeriesRecordingId()!=null && r.getExternalSeriesRecordingId().equals(seriesRecordingId)) {
						if(r.getRecordingType().equals(SERIES_RECORDING_STRING) && r.isWillRecord()) {
							this.displayItemList.add(r);
						}
					}
				}
				Collections.sort(this.displayItemList, new RecordingDateComparator());
				// An empty episode list closes the secondary screen instead of showing it empty;
				// otherwise the list is redrawn.
				if(this.displayItemList.size()==0 && secActivity.isFinishing()==false) {
					secActivity.finish();
				}
				else {
					notifyDataSetChanged();
					removeStaleCustomOptionsView();					
				}
			}
		}
		else if(activity!=null) {

			activity.showLoader();

			ArrayList<RecordingDetail> reclist = new ArrayList<RecordingDetail>();
			// get relevant recordings from the recording service

			ArrayList<RecordingDetail> seriesList =  new ArrayList<RecordingDetail>();

			ArrayList<RecordingDetail> sortList = new ArrayList<RecordingDetail>();

			// Series mode combines scheduled recordings, which supply the episodes, with series
			// definitions; the fall-through into default only breaks.
			switch(recordingType) {
			case RecordingType_Scheduled:
				reclist = RecordingService.getScheduledRecordings();
				break;
			case RecordingType_Completed:
				reclist = RecordingService.getCompletedRecordings();
				break;
			case RecordingType_Series:
				reclist = RecordingService.getScheduledRecordings();
				seriesList = RecordingService.getSeriesRecordings();
			default:
				break;
			}

			// add valid items to the internal list
			int scheduledCount = 0;
			for(RecordingDetail r : reclist) {
				if(r.getProgram() != null && !Utils.isEmpty(r.getProgram().getTitle())) {
					if(r.isWillRecord()) {
						if(this.recordingType == RecordingService.RecordingType.RecordingType_Series && r.getExternalSeriesRecordingId()!=null) {
							if(this.seriesMap.get(r.getExternalSeriesRecordingId())==null || scheduledCount == 0) {
								ArrayList<RecordingDetail> temp = new ArrayList<RecordingDetail>();
								temp.add(r);
								this.seriesMap.put(r.getExternalSeriesRecordingId(), temp);
							}
							else {
								this.seriesMap.get(r.getExternalSeriesRecordingId()).add(r);
							}
							scheduledCount = scheduledCount +1;
						}
						else {
							// Recordings that are not grouped into seriesMap go straight to
							// sortList, which happens in scheduled and completed modes.
							if(RecordingService.RecordingType.RecordingType_Series == this.recordingType) {
								if(r.getExternalSeriesRecordingId() != null) {
									sortList.add(r);
								}
							}
							else {
								sortList.add(r);
							}
						}
					}
				}

			}
			
			// Gives each series definition with no grouped episode a one-element folder keyed by
			// its recording id; it is skipped when its recording id or its series id is already a
			// key.
			if(this.recordingType == RecordingService.RecordingType.RecordingType_Series) {
				for(RecordingDetail r : seriesList) {
					if(r!=null && r.getRecordingId() != null) {
						try
						{
							String recordingId = (r.getRecordingId());
							String seriesId = (r.getSeriesId());
							if(seriesId != null) {
								if(!this.seriesMap.containsKey(recordingId)) {
									if(!this.seriesMap.containsKey(seriesId)) {
										ArrayList<RecordingDetail> temp = new ArrayList<RecordingDetail>();
										temp.add(r);
										this.seriesMap.put(recordingId, temp);								
									} 	
								}
							}
						} catch (Exception e ) 
						{
							e.printStackTrace();
							LogService.i(getClass().getName(), "seriesId = "+r.getSeriesId());
							LogService.i(getClass().getName(), "seriesRecordingId = "+r.getRecordingId());
						}
					}
				}
			}

			// Sorts each group by start time to pick a representative. Scheduled and series modes
			// take the earliest entry, completed mode takes the latest, and an empty group adds
			// nothing.
			for(List<RecordingDetail> seriesRec : seriesMap.values()) {
				//sort to find out latest or most recent recording
				Collections.sort(seriesRec, new RecordingDateComparator());
				switch(recordingType) {
				case RecordingType_Scheduled:
					// scheduled screen get the first recording from the sorted map
				case RecordingType_Series:
					sortList.add(seriesRec.get(0));
					break;
				case RecordingType_Completed:
					// completed screen get the last recording from the sorted map
					if(seriesRec.size()>1)
					{
						sortList.add(seriesRec.get(seriesRec.size()-1));
					}
					else if(seriesRec.size()==1)
					{
						sortList.add(seriesRec.get(0));
					}
					break;
				default:
					break;
				}
			}


			//assign unfiltered list
			this.unfilteredItemList = sortList;

			applyFilter();    			
			notifyDataSetChanged();
			removeStaleCustomOptionsView();
			activity.removeLoader();
			if(this.displayItemList.size()==0 && activity.isFinishing()==false) {  		
				Utils.showAlert(activity, activity.getResources().getString(R.string.NO_RECORDINGS_FOUND));
			}
		}
	}

	/**
	 * Replaces the collections instead of emptying them, so lists handed out earlier by
	 * getFolderData keep their contents.
	 */
	public void clear() {
		this.displayItemList = new ArrayList<RecordingDetail>();
		this.unfilteredItemList = new ArrayList<RecordingDetail>();
		this.seriesMap = new ConcurrentHashMap<String, List<RecordingDetail>>();
	}


	public RecordingService.RecordingType getAdapterRecordingType() {
		return this.recordingType;
	}

	static class ViewHolder {
		TextView title;
		TextView subtitle;
		TextView airings;
		ImageView image;
		View channelInfo;
		TextView channel;
		ImageView channelLogo;
		TextView number_of_rec;
		TextView synopsis;
		ImageView folderImage;
		ImageView bumpedLogo;
		RelativeLayout.LayoutParams lp;
		/**
		 * The airings top margin read from the inflated layout, kept so that a scaled margin can
		 * be undone.
		 */
		int originalMargin;
	}
	
	/**
	 * Compares titles case-insensitively through toLowerCase; any exception, such as a missing
	 * program or title, makes it return -1.
	 */
	class RecordingTitleComparator implements Comparator<RecordingDetail> {
		@Override
		@SuppressLint("DefaultLocale") 
		public int compare(RecordingDetail o1, RecordingDetail o2) {
			int result = -1;
			try {
				result = o1.getProgram().getTitle().toLowerCase().compareTo(o2.getProgram().getTitle().toLowerCase());
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Orders by start time with null start times first; for example [t2, null, t1] sorts to [null,
	 * t1, t2]. An exception makes it return -1.
	 */
	public static class RecordingDateComparator implements Comparator<RecordingDetail> {
		@Override
		public int compare(RecordingDetail o1, RecordingDetail o2) {
			int result = -1;

			try {
				if(o1.getStartTime() == null && o2.getStartTime() == null) {
					result = 0;
				}
				else if(o1.getStartTime() == null) {
					result = -1;
				}
				else if(o2.getStartTime() == null) {
					result = 1;
				}
				else {
					result = o1.getStartTime().compareTo(o2.getStartTime());
				}                
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}
	/**
	 * Asks the options adapter to update its favourite state; it is skipped when either collection
	 * reference is null.
	 */
	public void refreshFavData() {
		if (this.displayItemList != null && this.optionsAdapter !=null) {
			optionsAdapter.updateFavInOptionsView();
		}
	}

	public void removeStaleCustomOptionsView()
	{
		this.optionsAdapter.hideViewWithoutToggle();
	}
	
	/**
	 * Returns the live list held for that key, or null when there is none.
	 */
	public List<RecordingDetail> getFolderData(String seriesId)
	{
		return this.seriesMap.get(seriesId);
	}
	
	/**
	 * Returns 0 for a recording without an external series recording id; otherwise it returns the
	 * size of that id's group in seriesMap.
	 */
	public int getNumberOfEpisodes(RecordingDetail decr) {
		int numberOfEpisodes =0;
		String seriesRecordingID=decr.getExternalSeriesRecordingId();
		if (seriesRecordingID!=null) {
			numberOfEpisodes=this.seriesMap.get(seriesRecordingID).size();
		}
		return numberOfEpisodes;
	}

}
