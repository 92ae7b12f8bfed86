/*
 * Shows the DVR recordings of the current device in a list, with a custom tab bar for choosing the
 * recording type (scheduled, series or completed), a category filter and a sort order. The tab
 * items built by initializeTabs hold the selection state. getCurrentRecordingType,
 * getCurrentFilter and getCurrentOrdering read that state back, and loadContents builds or
 * refreshes a MyDvrAdapter from it. Recording data comes from RecordingService syncs whose results
 * arrive as local "recordingSync" broadcasts, registered in onResume and unregistered in onPause.
 * Per-type refreshed and error flags decide whether to sync, load or show a server error. A
 * disk-space request started in onCreate returns through onComplete.
 */
package com.brivoto.totalguide;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.fasterxml.jackson.databind.JsonNode;
import com.brivoto.totalguide.adapters.MyDvrAdapter;
import com.brivoto.totalguide.adapters.MyDvrCustomOptionsViewAdapter;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.models.RecordingDetail;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.RecordingService.RecordingType;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.ui.CustomTabBar;
import com.brivoto.totalguide.ui.CustomTabBar.TabBarAdapter;
import com.brivoto.totalguide.ui.CustomTabBar.TabBarItem;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;

import java.util.ArrayList;

public class MyDvrActivity extends BaseActivity implements TabBarAdapter, ResponseHandler
{
	/**
	 * Values 0 to 2 line up with the filter drop-down positions that changeFilter handles; NONE
	 * (-1) is what getCurrentFilter reports in the series view, where the filter tab is absent.
	 */
	public static enum MyDvrFilterType
	{
		MyDvrFilterType_ALL (0),
		MyDvrFilterType_MOVIES (1),
		MyDvrFilterType_TV (2),
		MyDvrFilterType_NONE (-1);
		private int value;
		private MyDvrFilterType(int value)
	    {
	        this.value=value;
	    }
		public int getValue()
	    {
	        return value;
	    }
	}
	
	/**
	 * Values line up with the order drop-down positions read by getCurrentOrdering: 0 sorts by
	 * date, 1 by title.
	 */
	public static enum MyDvrOrderingType
	{
		MyDvrOrderingType_Date (0),
		MyDvrOrderingType_Title (1);
		private int value;
		private MyDvrOrderingType(int value)
	    {
	        this.value=value;
	    }
		public int getValue()
	    {
	        return value;
	    }
	}

	private LayoutInflater 				inflater;
	private DeviceDetailModel 			deviceDetailModel;
	private ListView 					list;
	private MyDvrAdapter 				adapter;
	private MyDvrCustomOptionsViewAdapter optionsAdapter;
	/**
	 * Set when the last sync result of that recording type reported failure;
	 * isServerOrFeatureError reads these when the user switches type, so a failed type shows the
	 * error instead of a list.
	 */
	private Boolean						flagScheduledRecordingError = false;
	private Boolean						flagSeriesRecordingError = false;
	private Boolean						flagCompletedRecordingError = false;
	/**
	 * Set once a sync result of that type has arrived here; fetchRecordingData loads directly when
	 * set and starts a sync when not.
	 */
	private Boolean						scheduledRefreshed = false;
	private Boolean						seriesRefreshed = false;
	private Boolean						completedRefreshed = false;
	/**
	 * True when no device model existed at creation; then no receivers are registered and tab
	 * selections only hide the loader.
	 */
	private Boolean                     nodeviceset = false;
	private CustomTabBar				mCustomTabBar;
	private ArrayList<TabBarItem>		tabItems;
	/**
	 * Stays NONE until the user picks a filter, so the first scheduled adapter is built with NONE.
	 */
	private MyDvrFilterType currentFilter = MyDvrFilterType.MyDvrFilterType_NONE;
	/**
	 * Positions of the type, filter and order tabs inside tabItems, set by initializeTabs; in the
	 * series layout there is no filter tab, so FILTER_TYPE_INDEX keeps whatever value it had
	 * before.
	 */
	private int FILTER_TYPE_INDEX;
	private int ORDER_TYPE_INDEX;
	private int RECORDING_TYPE_INDEX;
	
	// Handler for "recordingSync" broadcasts sent when a recording sync finishes.
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		// The "type" extra is used as an ordinal index into RecordingType.values().
		Boolean callSucceeded = intent.getBooleanExtra("callSucceeded", false);
		int type = intent.getIntExtra("type", -1);
		
		switch (RecordingType.values()[type]) {
			case RecordingType_Scheduled: 
				LogService.d("MYDVR","Schedule response received:" + callSucceeded);
				scheduledRefreshed = true;
				if(callSucceeded) {
					flagScheduledRecordingError = false;
					// Series rows depend on scheduled data as well, so a scheduled result reloads
					// the series view only after the series result has also arrived.
					if(getCurrentRecordingType()==RecordingType.RecordingType_Scheduled || 
						(getCurrentRecordingType()==RecordingType.RecordingType_Series && seriesRefreshed))
						loadContents();
				} else {
					flagScheduledRecordingError = true;
					if (getCurrentRecordingType()==RecordingType.RecordingType_Scheduled) {
						clearScreen();
						Utils.showAlert(MyDvrActivity.this, getResources().getString(R.string.server_error));
					}
					else if(getCurrentRecordingType()==RecordingType.RecordingType_Series && seriesRefreshed) {
						loadContents();
					}
				} 
				break;
				
			case RecordingType_Series: 
				LogService.d("MYDVR","Series response received:" + callSucceeded);
				seriesRefreshed = true;
				if(callSucceeded) {
					flagSeriesRecordingError = false;
					// The series result loads the series view only if the scheduled result already
					// came in, mirroring the check above; whichever arrives second triggers the
					// load.
					if(getCurrentRecordingType()==RecordingType.RecordingType_Series && 
							scheduledRefreshed)
						loadContents();
				} else {
					flagSeriesRecordingError = true;
					if (getCurrentRecordingType()==RecordingType.RecordingType_Series) {
						clearScreen();
						Utils.showAlert(MyDvrActivity.this, getResources().getString(R.string.server_error));
					} 
				}
				break;
				
			case RecordingType_Completed: 
				LogService.d("MYDVR","Completed response received" + callSucceeded);
				completedRefreshed = true;
				if(callSucceeded) {
					flagCompletedRecordingError = false;
					if(getCurrentRecordingType()==RecordingType.RecordingType_Completed)
						loadContents();
				} else {
					flagCompletedRecordingError = true;
					if (getCurrentRecordingType()==RecordingType.RecordingType_Completed) {
						clearScreen();
						Utils.showAlert(MyDvrActivity.this, getResources().getString(R.string.server_error));
					} 
				}
				break;
		}
	  }
	};
	
	/**
	 * Refreshes favourite state in the current list on each "fav_update_event"; before any adapter
	 * exists the event is ignored.
	 */
	private BroadcastReceiver mFavMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  if (adapter != null) {
				  adapter.refreshFavData();
			  }
	      }
	};
	
	public MyDvrActivity() {
		// Hands BaseActivity the DVR title string resource.
		super(R.string.dvr);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		deviceDetailModel = UserProfileService.getCurrentDeviceDetailModel();
		// tabItems must exist before the tab bar is given this activity as its adapter, since
		// getTabCount and getTabBarItem read it; tabItems is still null here, so all tabs start at
		// their default selections.
		initializeTabs();
		setContentView(R.layout.activity_my_dvr);
		getSlidingMenu().setTouchModeAbove(0);
		mCustomTabBar = (CustomTabBar)findViewById(R.id.customTabBar);
		mCustomTabBar.setAdapter(this);
		mCustomTabBar.refreshTitle();
		
		list = (ListView) findViewById(R.id.dvr_list);
		// Without a device, users whose MSO supports adding devices get a dialog leading to
		// settings; everyone else gets a plain alert.
		if (deviceDetailModel == null) 
		{
			nodeviceset = true;
			if(SupportedMSOHelper.getInstance().isAddingDeviceSupportedForMSO(UserProfileService.getAuthenticatedUserInfo().getMsoInfo().getMsoIdentifier()))
				showNoDeviceDialog();
			else
				Utils.showAlert(MyDvrActivity.this,getResources().getString(R.string.NO_DEVICE_PAIRED_UP_MESSAGE));		
		}
		else
		{	
			// The disk-space answer comes back through onComplete or onError, because this
			// activity is passed as the response handler.
			RequestService.getDiskSpace(this, deviceDetailModel.getDeviceProfileId());
			flagScheduledRecordingError = false;
			flagSeriesRecordingError = false;
		    flagCompletedRecordingError = false;
		    scheduledRefreshed = false;
		    seriesRefreshed = false;
		    completedRefreshed = false;
		}	
	}
	
	@Override
	protected void onResume() {
	  super.onResume();
	  // With no device there is nothing to sync, so only the loader is cleared.
	  if (nodeviceset)
	  {
		removeLoader();  
	  }
	  else
	  {
		  // Register to receive favourite updates and recording sync results.
		  LocalBroadcastManager.getInstance(this).registerReceiver(mFavMessageReceiver,
			      new IntentFilter("fav_update_event"));
		  LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("recordingSync"));
	    
		  // A type the service reports as not synced loses its refreshed flag, so
		  // fetchRecordingData starts a new sync for it instead of showing what the adapter
		  // already holds.
		  if (RecordingService.isScheduledSynced() == false) {
		     scheduledRefreshed = false;
		  }
		  if (RecordingService.isSeriesSynced() == false) {
			seriesRefreshed = false;
		  }
		  if (RecordingService.isCompletedSynced() == false) {
			completedRefreshed = false;
		  }
		  fetchRecordingData();
	  }
	}
	
	/**
	 * For the current type, either loads at once or starts the needed syncs and shows the loader;
	 * the later broadcast in mMessageReceiver calls loadContents. Example: in the series view with
	 * scheduled already refreshed but series not, only the series sync starts.
	 */
	private void fetchRecordingData() {
		if (getCurrentRecordingType()==RecordingType.RecordingType_Scheduled) {
			if (scheduledRefreshed)
				loadContents();
			else {
				RecordingService.performScheduledRecordingSync();
				showLoader();
			}
		} 
		else if (getCurrentRecordingType()==RecordingType.RecordingType_Series) {
			if (scheduledRefreshed && seriesRefreshed)
				loadContents();
			else {
				if (scheduledRefreshed == false){
					//Fetch of scheduled required for Series as well
					RecordingService.performScheduledRecordingSync();
					showLoader();
				}
				if (seriesRefreshed == false) {
					RecordingService.performSeriesRecordingSync();
					showLoader();
				}
     		}
		}
		else if (getCurrentRecordingType()==RecordingType.RecordingType_Completed) {
			if(completedRefreshed)
				loadContents();
			else {
				RecordingService.performCompletedRecordingSync();
				showLoader();
			}
		}
	}
	
	/**
	 * Reuses the adapter when its type matches the current one and refreshes it; otherwise it
	 * empties the list and builds a new adapter for the new type.
	 */
	private void loadContents()	{
		Utils.removeAlert(this);
		showLoader();
		if (adapter == null) {
			setAdapter(getCurrentRecordingType());
		}
		else {
			if (getCurrentRecordingType()==adapter.getAdapterRecordingType()) {
				adapter.refreshData();
			} else {
				clearScreen();
				setAdapter(getCurrentRecordingType());
			}
		}
		removeLoader();
	}
	
	/**
	 * Returns true, after clearing the list and showing the server error, when the last sync of
	 * the current type failed; the caller then skips rebuilding the tabs.
	 */
	private boolean isServerOrFeatureError() {
		if (getCurrentRecordingType() == RecordingType.RecordingType_Scheduled && flagScheduledRecordingError) {
			clearScreen();
			Utils.showAlert(MyDvrActivity.this, getResources().getString(R.string.server_error));
			return true;
		} 
		else if (getCurrentRecordingType() == RecordingType.RecordingType_Series && flagSeriesRecordingError) {
			clearScreen();
			Utils.showAlert(MyDvrActivity.this, getResources().getString(R.string.server_error));
			return true;
		} 
		else if (getCurrentRecordingType() == RecordingType.RecordingType_Completed && flagCompletedRecordingError) {
			clearScreen();
			Utils.showAlert(MyDvrActivity.this, getResources().getString(R.string.server_error));
			return true;
		}
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mFavMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	
	/**
	 * Rounds the percentage and shows it in the right placeholder as red text followed by grey
	 * "full" text. For example, "83.6" becomes "84% " plus the full label. Results outside 0 to
	 * 100 are not shown, and parse errors are printed and ignored.
	 */
	private void setDiskSpaceContent(String percent) {
		try {
	     Float percentF = Float.parseFloat(percent);
	     Integer percentInt = Math.round(percentF);
		 if (percentInt >= 0 && percentInt <= 100) {
			 TextView rightDiskSpaceView = getRightPlaceHolderView();
			 Spannable quota = new SpannableString(percentInt+"% ");
			 quota.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 0, quota.length(),
			 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			 rightDiskSpaceView.setText(quota, BufferType.SPANNABLE);
			 Spannable fullText = new SpannableString(getResources().getString(R.string.full));
			 fullText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_shade1)), 0, fullText.length(),
			 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			 rightDiskSpaceView.append(fullText);
			 rightDiskSpaceView.setVisibility(View.VISIBLE);
		 }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks the view's parent and every TextView child of that parent as selected or not. Any
	 * exception, such as a parent that is not a ViewGroup, is ignored.
	 */
	public void highLight(View view, boolean selected)	{
		try {
	      ViewGroup parent = (ViewGroup) view.getParent();
		  parent.setSelected(selected);
		  for(int i=0; i<parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
		    if(v instanceof TextView)
			    v.setSelected(selected);
		  }
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Both adapters are recreated for the given type with the current ordering and filter. On a
	 * click, a series row opens DVRSeriesManagerActivity with the recording and its episode count,
	 * and a row of any other type is handed to the options adapter.
	 */
	private void setAdapter(RecordingType type) {
		optionsAdapter = new MyDvrCustomOptionsViewAdapter(R.layout.options_view_whatson, type);
		adapter = new MyDvrAdapter(this, type, getCurrentOrdering(), getCurrentFilter(), optionsAdapter, false,null);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				RecordingDetail currentRecording = ((MyDvrAdapter)parent.getAdapter()).getItem(position);
			    if(currentRecording!=null)
				{
					if(getCurrentRecordingType()==RecordingType.RecordingType_Series)
					{
						/*
						 * Open DVRSeries Manager Activity
						 */
						Intent intent = new Intent(MyDvrActivity.this, DVRSeriesManagerActivity.class);
						intent.putExtra(DVRSeriesManagerActivity.Serializables.SCHEDULED_DETAIL.name(), currentRecording);
						intent.putExtra("numberOfEpisodes", adapter.getNumberOfEpisodes(currentRecording));
						startActivity(intent);
					} 
					else
						optionsAdapter.onClick(parent, view, position, currentRecording);
				}					
			}
		});
	}
	
	public MyDvrAdapter getAdapter() {
		return adapter;
	}
	
	/**
	 * The list is disabled while the loader is visible, so rows can't be tapped during a sync.
	 */
	public void showLoader() {
		if (list != null)
		   list.setEnabled(false);
		findViewById(R.id.dvr_loader).setVisibility(View.VISIBLE);
	}

	public void removeLoader() {
		if (list != null)
	   	   list.setEnabled(true);
		findViewById(R.id.dvr_loader).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Rebuilds tabItems from scratch, first saving the current type, filter and order (only when
	 * tabs already exist) and reapplying them at the end. The saved type picks the layout: series
	 * uses type at 0 and order at 1, all others use type, filter and order at 0, 1 and 2. For
	 * example, switching to series and rebuilding drops the filter tab and moves order from 2 to
	 * 1.
	 */
	private synchronized void initializeTabs() {
		//Store existing states from tabItems
		RecordingType rType = null;
		MyDvrFilterType filter = null;
		MyDvrOrderingType order = null;
		if (tabItems != null) {
			rType = getCurrentRecordingType();
			filter = getCurrentFilter();
			order = getCurrentOrdering();
		}
		if(rType==RecordingType.RecordingType_Series) {
			RECORDING_TYPE_INDEX = 0;
			ORDER_TYPE_INDEX = 1;
		} else {
			RECORDING_TYPE_INDEX = 0;
			FILTER_TYPE_INDEX = 1;
			ORDER_TYPE_INDEX = 2;
		}
		tabItems = new ArrayList<TabBarItem>();
		
		//Completed recordings are always disabled
		if (deviceDetailModel!=null) {
		    deviceDetailModel.setCanGetCompletedRecordings(false);
		}
		// The type tab's second constructor argument is true only when the device can list series
		// or completed recordings besides scheduled ones.
		if (deviceDetailModel!=null && (deviceDetailModel.isCanGetScheduledSeriesRecordings() || 
				deviceDetailModel.isCanGetCompletedRecordings() )) {
			tabItems.add(new TabBarItem(getResources().getString( R.string.scheduled_recordings), true, 0, true, 0));
		} else {
			tabItems.add(new TabBarItem(getResources().getString( R.string.scheduled_recordings), false, 0, true, 0));
		}
		// Filter options are not applicable to Series recording(Series group)
		if (rType!= RecordingType.RecordingType_Series) {
			tabItems.add(new TabBarItem(getResources().getString(R.string.all_categories), true, 0, true, 1));
			String[] myStringArray = getResources().getStringArray(R.array.recording_filter_types);
			tabItems.get(FILTER_TYPE_INDEX).setDropDownList(myStringArray);
	    }
		tabItems.add(new TabBarItem(getResources().getString(R.string.by_date), true, 0, true, 2));
		// Drop-down order decides the index mapping used by getCurrentRecordingType: with series
		// support completed is entry 2, without it completed is entry 1.
		if (deviceDetailModel!=null && deviceDetailModel.isCanGetCompletedRecordings()) {
			if (deviceDetailModel.isCanGetScheduledSeriesRecordings()) {
				String[] myStringArray1 = { getResources().getString(R.string.scheduled_recordings), 
						getResources().getString(R.string.series_recordings), getResources().getString(R.string.completed_recordings) 
				};
				tabItems.get(RECORDING_TYPE_INDEX).setDropDownList(myStringArray1);
			} else {
				String[] myStringArray1 = { getResources().getString(R.string.scheduled_recordings),
						getResources().getString(R.string.completed_recordings) 
				};
				tabItems.get(RECORDING_TYPE_INDEX).setDropDownList(myStringArray1);
			}
		}else {
			if (deviceDetailModel!=null && deviceDetailModel.isCanGetScheduledSeriesRecordings()) {
				String[] myStringArray1 = { getResources().getString(R.string.scheduled_recordings),
						getResources().getString(R.string.series_recordings) 
				};
				tabItems.get(RECORDING_TYPE_INDEX).setDropDownList(myStringArray1);
			}
		}
		String[] myStringArray2 = getResources().getStringArray(R.array.recording_order_types);
		tabItems.get(ORDER_TYPE_INDEX).setDropDownList(myStringArray2);
		
		//Set previously saved state if already available
		if (filter != null) {
			if (filter == MyDvrFilterType.MyDvrFilterType_ALL) {
				reflectTabItemSelectOnUI(FILTER_TYPE_INDEX, 0);
			}
			if (filter == MyDvrFilterType.MyDvrFilterType_MOVIES) {
				reflectTabItemSelectOnUI(FILTER_TYPE_INDEX, 1);
			}
			else if ( filter == MyDvrFilterType.MyDvrFilterType_TV) {
				reflectTabItemSelectOnUI(FILTER_TYPE_INDEX, 2);
			}
		}
		if (order != null && order == MyDvrOrderingType.MyDvrOrderingType_Title) {
			reflectTabItemSelectOnUI(ORDER_TYPE_INDEX, 1);
		}
		// Restores the saved type, using the same position mapping that the drop-down lists above
		// were built with.
		if (rType !=null) {
			if (rType == RecordingType.RecordingType_Completed) {
				if (deviceDetailModel!=null && deviceDetailModel.isCanGetScheduledSeriesRecordings())
				   reflectTabItemSelectOnUI(RECORDING_TYPE_INDEX, 2);
				else
				   reflectTabItemSelectOnUI(RECORDING_TYPE_INDEX, 1);
			}
			else if (rType == RecordingType.RecordingType_Series) {
				reflectTabItemSelectOnUI(RECORDING_TYPE_INDEX, 1);
			}
		}
	}

	@Override
	public Integer getTabCount() {
		return tabItems.size();
	}

	@Override
	public TabBarItem getTabBarItem(int position) {
		return tabItems.get(position);
	}

	@Override
	public View getTitleView(ViewGroup container) {
		View itemView = inflater.inflate(R.layout.tabview_base_title, container, false);
		TextView title = (TextView)itemView.findViewById(R.id.tabBarTitle);
		title.setText(getTabTitle());
		return itemView;
	}
	
	/**
	 * Uses the same index-to-type mapping as getCurrentRecordingType, so the tab title always
	 * names the list being shown.
	 */
	private CharSequence getTabTitle() {
		if (deviceDetailModel!=null && 
				!deviceDetailModel.isCanGetScheduledSeriesRecordings() 
				&& !deviceDetailModel.isCanGetCompletedRecordings())
			return getResources().getString(R.string.scheduled_recordings);
		else {
			if (tabItems.get(RECORDING_TYPE_INDEX).selectedIndex==0)
				return getResources().getString(R.string.scheduled_recordings);
			else if (tabItems.get(RECORDING_TYPE_INDEX).selectedIndex==1) {
				if (deviceDetailModel.isCanGetScheduledSeriesRecordings())
				   return getResources().getString(R.string.series_recordings);
				else
				   return getResources().getString(R.string.completed_recordings);
			} else
				return getResources().getString(R.string.completed_recordings);
		}
	}
	
	/**
	 * Devices without series or completed support always get Scheduled. Otherwise the type tab's
	 * selectedIndex decides: 0 is Scheduled; 1 is Series when series is supported and Completed
	 * when not; any other index is Completed.
	 */
	private RecordingType getCurrentRecordingType() {
		if (deviceDetailModel!=null && 
				!deviceDetailModel.isCanGetScheduledSeriesRecordings() 
				&& !deviceDetailModel.isCanGetCompletedRecordings())
			return RecordingType.RecordingType_Scheduled;
		else {
			if (tabItems.size()>=RECORDING_TYPE_INDEX && 
					tabItems.get(RECORDING_TYPE_INDEX).selectedIndex==0)
				return RecordingType.RecordingType_Scheduled;
			else if (tabItems.size()>=RECORDING_TYPE_INDEX && 
					tabItems.get(RECORDING_TYPE_INDEX).selectedIndex==1) {
				if (deviceDetailModel.isCanGetScheduledSeriesRecordings())
				   return RecordingType.RecordingType_Series;
				else
				   return RecordingType.RecordingType_Completed;
			} else
				return RecordingType.RecordingType_Completed;
		}
	}
	
	private MyDvrOrderingType getCurrentOrdering() {
		// Index 1 of the order tab means title ordering; anything else, including the default 0,
		// means date.
		if (tabItems.size()>=ORDER_TYPE_INDEX && 
				tabItems.get(ORDER_TYPE_INDEX).selectedIndex==1)
			return MyDvrOrderingType.MyDvrOrderingType_Title;
		else
			return MyDvrOrderingType.MyDvrOrderingType_Date;
	}
	
	private MyDvrFilterType getCurrentFilter() {
		// Filters do not apply to the series view, so it always reports NONE whatever
		// currentFilter holds.
		if (getCurrentRecordingType() == RecordingType.RecordingType_Series)
			return MyDvrFilterType.MyDvrFilterType_NONE;
		else
			return currentFilter;
	}
	
	private void setCurrentFilter(MyDvrFilterType filter) {
		currentFilter = filter;
	}
	
	/**
	 * Empties the adapter's data and notifies the list so stale rows vanish, then hides the
	 * loader.
	 */
	private void clearScreen() {
		if (adapter != null) {
	    	adapter.clear();
	    	adapter.notifyDataSetChanged();
	    }
		removeLoader();
	}
	
	/**
	 * A type change updates the tab first so the getters see the new type. It then rebuilds the
	 * tabs unless that type last failed, fetches data and returns early. Filter and order changes
	 * go through changeFilter or changeOrder before the tab is updated, because those compare
	 * against the old selectedIndex to skip repeated choices. In the completed view, filter and
	 * order choices only update the tab.
	 */
	@Override
	public void TabItemSelected(int position, int listIndex) {
		if ( nodeviceset ) {
			removeLoader();
		} else {
			if (position == RECORDING_TYPE_INDEX) {
				reflectTabItemSelectOnUI(position, listIndex);
				if (!isServerOrFeatureError())
	       		    initializeTabs();
				fetchRecordingData();
				return;
			}
			RecordingType recordingType = getCurrentRecordingType();
			if (recordingType == RecordingType.RecordingType_Scheduled) {
				if (position==FILTER_TYPE_INDEX)
					changeFilter(listIndex);
				else if (position==ORDER_TYPE_INDEX)
					changeOrder(listIndex);
			} else if (recordingType == RecordingType.RecordingType_Series) {
				if (position==ORDER_TYPE_INDEX)
					changeOrder(listIndex);
			}
		}
		reflectTabItemSelectOnUI(position, listIndex);
	}
	
	/**
	 * Acts only when the choice differs from the current one and an adapter exists. Example: with
	 * ALL selected (0), choosing entry 2 stores TV and passes it to the adapter.
	 */
	private void changeFilter(int listIndex) {
		if (listIndex==0) {
			if (tabItems.get(FILTER_TYPE_INDEX).selectedIndex!=0 && 
					adapter!= null) {
				 setCurrentFilter(MyDvrFilterType.MyDvrFilterType_ALL);
				 adapter.changeFilter(MyDvrFilterType.MyDvrFilterType_ALL);
			}
		} 
		else if (listIndex==1) {
			if (tabItems.get(FILTER_TYPE_INDEX).selectedIndex!=1 && 
					adapter!= null) {
				setCurrentFilter(MyDvrFilterType.MyDvrFilterType_MOVIES);
				adapter.changeFilter(MyDvrFilterType.MyDvrFilterType_MOVIES);
			}
		} 
		else if (listIndex==2) {
			if (tabItems.get(FILTER_TYPE_INDEX).selectedIndex!=2 && 
					adapter!= null) {
				setCurrentFilter(MyDvrFilterType.MyDvrFilterType_TV);
				adapter.changeFilter(MyDvrFilterType.MyDvrFilterType_TV);				
			}
		}
	}
	
    /**
     * Same pattern as changeFilter, but the ordering is handed only to the adapter and not stored
     * here; getCurrentOrdering reads it back from the tab.
     */
    private void changeOrder(int listIndex) {
		if (listIndex==0) {
			if (tabItems.get(ORDER_TYPE_INDEX).selectedIndex!=0 && 
					adapter!= null) {
				adapter.changeOrdering(MyDvrOrderingType.MyDvrOrderingType_Date);
			}
		} 
		else if (listIndex==1) {
			if (tabItems.get(ORDER_TYPE_INDEX).selectedIndex!=1 && 
					adapter!= null) {
				adapter.changeOrdering(MyDvrOrderingType.MyDvrOrderingType_Title);				
			}
		}
	}
	
	/**
	 * On devices with only scheduled recordings, type-tab selections are ignored. A drop-down tab
	 * takes the chosen entry as its title and remembers the index. A plain tab toggles itself and
	 * deselects the other tabs in its group.
	 */
	private void reflectTabItemSelectOnUI(int position, int listIndex) {
		if ( position == RECORDING_TYPE_INDEX &&
				deviceDetailModel!=null && 
				!deviceDetailModel.isCanGetScheduledSeriesRecordings() && 
				!deviceDetailModel.isCanGetCompletedRecordings()) {
		}
		else {
			TabBarItem tab = tabItems.get(position);
			if (tab.isDropDown) {
				tab.tabTitle = tab.dropDownList[listIndex];
				tab.selectedIndex = listIndex;
			}
			else {
				for (TabBarItem etab: tabItems) {
					if(etab.tabGroup == tab.tabGroup) {
						if (etab == tab)
							tab.isSelected = !tab.isSelected;
						else
							etab.isSelected = false;
					}
				}
			}
			mCustomTabBar.refreshTitle();
		}
	}

	@Override
	public void TabBarToggled(boolean open) {}
	
	/**
	 * When the closing animation ends, the tabs are rebuilt so the layout (with or without a
	 * filter tab) matches the current type.
	 */
	@Override
	public void TabBarAnimated(boolean isOpen, boolean isStart) {
		if (!isOpen && !isStart)
			initializeTabs();
	}
	
	/**
	 * Reads percentDiskSpaceUsed from a 200 response and shows it only when its floor is at least
	 * 80. Example: 79.6 floors to 79, so nothing is shown, even though setDiskSpaceContent would
	 * round it to 80. The view update is posted through Utils.postToUIThread.
	 */
	@Override
	public void onComplete(BaseResponse result) {
		final String percent;
		
		if (result.getStatus() == 200) {
			final JsonNode dataNode = result.getData();
			LogService.d("MYDVR", "Diskspace :" + "\nUrl:" + result.getRequest().getUrlStr() +
				"\nResponse:\n" + dataNode);
			try {
				percent = dataNode.findPath("percentDiskSpaceUsed").toString();
				Integer percentInt = (int) Math.floor(Float.parseFloat(percent));
				if (percentInt >= 80) {
					Utils.postToUIThread(new Runnable(){
						public void run() {
							setDiskSpaceContent(percent);			
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onError(BaseResponse result) {}
	
	private void showNoDeviceDialog()
	{	
		// Consuming every touch event the dialog's own views don't handle keeps taps outside from
		// closing it, so only the two buttons dismiss it.
		final Dialog dialog = new Dialog(this) {
	        @Override
	        public boolean onTouchEvent(MotionEvent event) {
	            return true;
	        }
	    };
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_confirm);
		
		TextView message = (TextView) dialog.findViewById(R.id.message);
		message.setText(getResources().getString(R.string.NO_DEVICE_DIALOG_MESSAGE));
		
		TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
		
		TextView addDevice = (TextView) dialog.findViewById(R.id.dialog_action);
		addDevice.setText(getResources().getString(R.string.DIALOG_ADD_DEVICE_BUTTON));
		
		View topbar = dialog.findViewById(R.id.listTopBar);
		topbar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
		
		View bottombar = dialog.findViewById(R.id.listBottomBar);
		bottombar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
		
		dialog.show();
		
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// Add device closes the dialog and opens SettingsActivity.
		addDevice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent settingsIntent = new Intent(MyDvrActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
			}
		});
	}
}
