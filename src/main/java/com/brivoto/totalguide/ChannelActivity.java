/*
 * Shows one channel's programs for a day as a list, with a tab bar whose title shows the date,
 * channel number and image, and a toggle for a date picker. The intent gives a channel key, a
 * half-hour slot index and a start date, which are turned into a page date and two slot positions.
 * setAdapterDate reloads the adapter only when the page date changes; otherwise hideLoader scrolls
 * to the slot. Date-picker choices, filter tabs and row taps all feed back into the same adapter
 * or the options adapter. While the screen is resumed, favorite-update broadcasts refresh the
 * options view.
 */
package com.brivoto.totalguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.adapters.ChannelAdapter;
import com.brivoto.totalguide.adapters.CustomOptionsViewAdapter;
import com.brivoto.totalguide.models.Channel;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.GridProgram;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.ui.CustomDatePicker;
import com.brivoto.totalguide.ui.CustomTabBar;
import com.brivoto.totalguide.ui.CustomTabBar.TabBarAdapter;
import com.brivoto.totalguide.ui.CustomTabBar.TabBarItem;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.GlobalServiceDetailsHolder;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

public class ChannelActivity extends BaseActivity implements TabBarAdapter {


	private Channel channel;
	private ListView mList;
	private ChannelAdapter mAdapter;
	private CustomTabBar tabBar;
	private ArrayList<TabBarItem> tabItems = new ArrayList<TabBarItem>();
	private LayoutInflater inflater;
	private CustomDatePicker datePicker;
	private Date startDate;
	/**
	 * Both are 30-minute slot indices within the page's day. timePosition counts from the day
	 * start converted to UTC and is what the list scrolls to. datePickerTimePosition counts in
	 * channel-lineup time and seeds the picker.
	 */
	private int timePosition, datePickerTimePosition;
	private CustomOptionsViewAdapter optionsAdapter;
	private View mLoader;

	public ChannelActivity() {
		super(R.string.back);

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.activity_channel);
		
		//Prepare arguments
		String channelKey = (String)getIntent().getSerializableExtra("Channel");
		// Defaults to slot 0 when the intent has no Time extra.
		int timeSlot = getIntent().getIntExtra("Time", 0);
		startDate = (Date)getIntent().getSerializableExtra("startDate");
		// Without a start date, the page starts at today's lineup-day start, converted to UTC.
		if(startDate== null){
			startDate = DateTimeUtility.convertChannelLineUpToUTC(DateTimeUtility.getDayStartDate(DateTimeUtility.getNow()));
		}
		
		// Each slot is 30 minutes, so Time = 5 puts date 150 minutes after startDate.
		Date date = new Date(startDate.getTime() + timeSlot * 30 * 60 * 1000);
		Date dayStart = DateTimeUtility.getDayStartDate(DateTimeUtility.convertUTCDateToChannelLineUpDate(date));
		Date dateCLT = DateTimeUtility.convertUTCDateToChannelLineUpDate(date);
		Date dayStartUTC = DateTimeUtility.convertChannelLineUpToUTC(dayStart);
		
		// Example: if date is 150 minutes after the UTC form of its lineup day start, 150 / 30
		// gives timePosition 5; integer division drops partial slots.
		timePosition = (int)((date.getTime() - dayStartUTC.getTime())/(30*60*1000));
		datePickerTimePosition = (int)((dateCLT.getTime() - dayStart.getTime())/(30*60*1000));
		
		channel = GlobalServiceDetailsHolder.getInstance().getChannel(channelKey);
		
		//Creating views
		initializeTabs();
		optionsAdapter = new CustomOptionsViewAdapter(R.layout.options_view_channel);
		mLoader = findViewById(R.id.channelLoader);
		mList = (ListView) findViewById(R.id.channelList);
		tabBar = (CustomTabBar) findViewById(R.id.customTabBar);
		tabBar.setAdapter(this);
		mAdapter= new ChannelAdapter(this, channel.getSourceId());
		mList.setAdapter(mAdapter);
		mList.setOnScrollListener(mAdapter);
		// The adapter's page date starts unset or different, so this normally triggers the first
		// load with the loader shown.
		setAdapterDate(DateTimeUtility.convertChannelLineUpToUTC(dayStart));
		tabBar.refreshTitle();

		mList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(Utils.isAdvertiseIndex(position))
				{
					mAdapter.getAdvertiseAdapter().onAdvertiseClicked(ChannelActivity.this,position);
					return;
				}
				// Each lookup is wrapped so that a missing field leaves its value null and the row
				// still opens options.
				String detailUrl=null,title=null,programId = null;
				GatewayDataType type=GatewayDataType.GatewayDataType_TV;
				
				try{
					GridProgram program= ((ChannelAdapter)parent.getAdapter()).getProgram(position);
					detailUrl = program.getDetailsUrl();
					title = program.getTitle();
					// Type 2 is treated as a movie; every other type stays TV.
					if(program.getType()==2)
						type = GatewayDataType.GatewayDataType_MOVIE;
					
					try{
						programId = program.getId();
					}catch(Exception ex){}
					try{
						String seasonId = program.getSeriesId();
						// For TV rows the series id replaces the program id whenever one exists.
						if(type==GatewayDataType.GatewayDataType_TV && seasonId!=null)
							programId = seasonId;
					}catch(Exception ex){}
					
				}catch(Exception e){}
				// This fills the empty och parameter with the channel number, e.g. "&och=&"
				// becomes "&och=702&"; a row without a program has no URL.
				if(detailUrl != null)
					detailUrl = detailUrl.replace("&och=&", "&och="+channel.getChannelNo()+"&");
				
				optionsAdapter.onClick(parent, view, position, detailUrl, title, programId, type);
			}
		});
	}

	@Override
    protected void onResume() {
		super.onResume();
		if(optionsAdapter!=null)
			optionsAdapter.updateFavInOptionsView();
    	// Paired with the unregister in onPause, so favorite updates are only handled while the
    	// screen is visible.
    	LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, 
    		      new IntentFilter("fav_update_event"));
    }

    @Override
    protected void onPause() {
      	super.onPause();  
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }	

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		String id = intent.getStringExtra("id");
		int type =  intent.getIntExtra("type",-1);
		boolean wasAdded = intent.getBooleanExtra("wasAdded", true);
		boolean callSucceeded = intent.getBooleanExtra("callSucceeded", true);
		LogService.d("FAVORITES", "ChannelActivity received message in broadcast receiver. Type:"+type+" Callsucceeded: "+callSucceeded+" wasAdded:"+wasAdded+" id:"+id);
		if(optionsAdapter!=null)
			optionsAdapter.updateFavInOptionsView();
	 }
	};

	public void invalidateViews(){
		// Redraws are skipped during a scroll; a scroll in progress gets no redraw from this call.
		if(!mAdapter.isScrolling()){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mList.invalidateViews();
				}
			});
		}
	}

	public void hideLoader(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Converts the half-hour slot into the adapter's list row before selecting it.
				mList.setSelection(mAdapter.getListIndexFromTimeIndex(timePosition));
				mLoader.setVisibility(View.GONE);
				// Posted so that the visible range is read after the new selection has been
				// applied to the list.
				mList.post(new Runnable() {
					@Override
					public void run() {
						mAdapter.getSecondaryData(mList.getFirstVisiblePosition(), mList.getLastVisiblePosition());
					}
				});
			}
		});
	}

	private void setAdapterDate(Date date)
	{
		// A date equal to the current page date skips the reload and only scrolls and hides the
		// loader.
		if(!date.equals(mAdapter.getPageDate()))
		{
			mAdapter.setPageDate(date);
			mLoader.setVisibility(View.VISIBLE);
			mAdapter.refresh();
			tabBar.refreshTitle();
		}
		else
			hideLoader();
	}

	public void setTimePosition(int tposition) {
		timePosition = tposition;
	}


	public void initializeTabs() {
		tabItems.add(new TabBarItem(getResources().getString(R.string.all), true, 0 ,false, 0));  
		String[] filterTypes = getResources().getStringArray(R.array.grid_filter_types);
		// Only the first tab exists, and its drop-down holds the grid filter types.
		tabItems.get(0).setDropDownList(filterTypes);
	}

	public Integer getTabCount() {
		return tabItems.size();
	}

	public TabBarItem getTabBarItem(int position) {
		return tabItems.get(position);
	}


	public void TabItemSelected(int position, int listIndex) {
		TabBarItem tab = tabItems.get(position);
		// A drop-down tab takes the chosen entry as its title; other tabs select themselves and
		// deselect the rest of their group.
		if(tab.isDropDown){
			tab.tabTitle = tab.dropDownList[listIndex];
			tab.selectedIndex = listIndex;
		}else{
			for(TabBarItem etab: tabItems){
				if(etab.tabGroup == tab.tabGroup){
					if(etab == tab) tab.isSelected = true; else etab.isSelected = false;
				}
			}
		}

		// Only tab 0 is handled: the chosen index becomes the program filter and the content is
		// refreshed.
		switch(position){
		case 0: 
			mAdapter.setProgramFilter(listIndex); 
			mAdapter.refreshContent(true);
			break;
		}

	}

	public View getTitleView(ViewGroup container) {
		View itemView = inflater.inflate(R.layout.tabview_channel_title,container,false);
		TextView weekDay = ( TextView)itemView.findViewById(R.id.weekDay);
		TextView Day = ( TextView)itemView.findViewById(R.id.Day);
		TextView ChannelNo = ( TextView)itemView.findViewById(R.id.channelNo);
		final View seperator =  itemView.findViewById(R.id.seperator);
		final ImageView ChannelImage = (ImageView)itemView.findViewById(R.id.channelThumbnail);
		View datePickerToggler = itemView.findViewById(R.id.datePickerToggler);

		Date date = DateTimeUtility.convertUTCDateToChannelLineUpDate(mAdapter.getPageDate());
		weekDay.setText(DateTimeUtility.getDayOfWeek(date, "EEE"));
		Day.setText(DateTimeUtility.getDayOfMonth(date, "d"));
		ChannelNo.setText(MainApplication.getContext().getResources().getString(R.string.ch)+". "+channel.getChannelNo());

		if(!Utils.isEmpty(channel.getAlternateImageUrl())){
			// The image and separator are shown only after a successful load; on error nothing
			// changes.
			Picasso.with(this).load(channel.getAlternateImageUrl()).into(ChannelImage,
					new Callback.EmptyCallback(){ public void onError(){}

			@Override
			public void onSuccess() {
				seperator.setBackgroundColor(ThemeService.getColor(R.color.inverseHighlight));
				seperator.setVisibility(View.VISIBLE);
				ChannelImage.setVisibility(View.VISIBLE);
			}
			});}

		datePickerToggler.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a picker when none was made yet or the last one is gone, and otherwise
				// closes it.
				if( datePicker==null || datePicker.getVisibility()==View.GONE)
				{
					showDatePicker();
				}else
				{
					hideDatePicker();
				}
			}
		});

		return itemView;
	}

	public void TabBarToggled(boolean isOpen) {
		hideDatePicker();
	}

	private void showDatePicker()
	{
		Date pageDateCLT = DateTimeUtility.convertUTCDateToChannelLineUpDate(mAdapter.getPageDate());
		Date startDateCLT = DateTimeUtility.convertUTCDateToChannelLineUpDate(startDate);
		// Whole days between the page date and the start date in lineup time, truncated toward
		// zero; for example a page one day after the start gives 1.
		int dayOffset = (int)((pageDateCLT.getTime() - startDateCLT.getTime())/(24*60*60*1000));
		int timeOffset =  datePickerTimePosition ;

		datePicker = new CustomDatePicker(this, startDate , dayOffset , timeOffset , 
				new CustomDatePicker.DatePickerAdapter() {

			@Override
			public void onDateSelected(Date date,int dateIndex,int timeIndex,boolean isRawIndex)
			{	
				Date pageDate;
				Date selectedDate;
				// Raw indices count from startDate in UTC, so timeIndex is already the list slot,
				// and the lineup slot is derived. Otherwise the indices are in lineup time from
				// date, and the UTC slot is derived from the nearest UTC time. For example,
				// timeIndex 4 is 2 hours after the page start.
				if(isRawIndex)
				{
					pageDate =  new Date(startDate.getTime() + dateIndex*24*60*60*1000);
					selectedDate = new Date(pageDate.getTime() + timeIndex * 30* 60 * 1000);
					Date pageDateCLT = DateTimeUtility.convertUTCDateToChannelLineUpDate(pageDate);
					Date selectedDateCLT = DateTimeUtility.convertUTCDateToChannelLineUpDate(selectedDate);
					int cltTimeIndex = (int)(selectedDateCLT.getTime() - pageDateCLT.getTime())/(30*60*1000);
					setTimePosition(timeIndex);
					datePickerTimePosition = cltTimeIndex;
				}else
				{
					Date pageDateCLT =  new Date(date.getTime() + dateIndex*24*60*60*1000);
					pageDate = DateTimeUtility.convertChannelLineUpToUTC(pageDateCLT);
					selectedDate = new Date(pageDateCLT.getTime() + timeIndex * 30* 60 * 1000);
					selectedDate = DateTimeUtility.convertChannelLineUpToNearestUTC(selectedDate);
					int utcTimeIndex = (int)(selectedDate.getTime() - pageDate.getTime())/(30*60*1000);
					setTimePosition(utcTimeIndex);
					datePickerTimePosition = timeIndex;
				}	
				setAdapterDate(pageDate);
			}
		});
	}

	private void hideDatePicker()
	{	
		// Does nothing when no picker has been made yet.
		if(datePicker!=null)
		{
			datePicker.remove();
		}
	}


	public CustomOptionsViewAdapter getOptionsAdapter() {
		return optionsAdapter;
	}

	@Override
	public void TabBarAnimated(boolean isOpen, boolean isStart) {
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
		// Pending adapter requests are cancelled after the activity is asked to finish, so none
		// keep loading for a closed screen.
		mAdapter.cancelAllRequests();
	}

}
