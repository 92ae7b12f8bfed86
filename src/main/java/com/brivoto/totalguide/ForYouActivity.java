/*
 * Shows the "for you" recommendations in two tabs, movies and TV, inside a custom tab bar. On
 * creation it requests the for-you genre list; setItem takes the TV and movie list URLs from it
 * and loads the movie tab. Switching tabs swaps in a cached ForYouAdapter for that URL, creating
 * it the first time. A failed list load clears that cached adapter through onDetailsError, so the
 * next selection rebuilds it. A local broadcast about favorite changes refreshes the options view
 * while the screen is resumed.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.adapters.CustomOptionsViewAdapter;
import com.brivoto.totalguide.adapters.ForYouAdapter;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ForYouHandler;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.models.ForYouList;
import com.brivoto.totalguide.models.ForYouListType;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.ui.CustomTabBar;
import com.brivoto.totalguide.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ForYouActivity extends BaseActivity implements ItemDataHandler<ForYouList>, CustomTabBar.TabBarAdapter  {
	
	/**
	 * These values are stored in tabItemSelected and differ from tab positions, where movies are
	 * position 0 and TV is position 1.
	 */
	public static int Tv = 0, Movie=1;
	private ListView list;
	private String tvUrl;
	private String movieUrl;
	public ForYouActivity() {
		super(R.string.foryou);
	}
	/**
	 * One adapter is kept per tab and built on first load; a null means the list must be fetched
	 * again.
	 */
	private ForYouAdapter adapterTv = null, adapterMovie = null;
	private LayoutInflater inflater;
	private ArrayList<CustomTabBar.TabBarItem> forYouTabItems = new ArrayList<CustomTabBar.TabBarItem>();
	private CustomTabBar tabBar;
	int tabItemSelected;
	private CustomOptionsViewAdapter optionsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
		initializeTabs();
		setContentView(R.layout.activity_foryou);
		// touch mode: margin only
		getSlidingMenu().setTouchModeAbove(0);
		setSlidingActionBarEnabled(true);
		tabBar = (CustomTabBar)findViewById(R.id.customTabBar);
		tabBar.setAdapter(this);
		tabBar.refreshTitle();
		list = (ListView)findViewById(R.id.foryou_list);
		
		ForYouHandler fHandler = new ForYouHandler(this);	
		RequestService.getForYou(fHandler);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Favorite updates are received only between onResume and onPause, so the refresh below
		// also catches any change made while paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("fav_update_event"));
		
		refreshOptionsView();		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(adapterTv != null)
			adapterTv.removeActivityHandler();
		if(adapterMovie != null)
			adapterMovie.removeActivityHandler();
	}
	
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String id = intent.getStringExtra("id");
        	int type = intent.getIntExtra("type", -1);
        	boolean wasAdded = intent.getBooleanExtra("wasAdded", true);
        	boolean callSucceeded = intent.getBooleanExtra("callSucceeded", true);
        	
        	LogService.d("FAVORITE", "ForYouActivity received message in broadcast receiver. Type:" + type + " Callsucceeded: " + callSucceeded + " wasAdded:" + wasAdded + " id:" + id );
        	
            refreshOptionsView();
        }
	};
	
	private void refreshOptionsView()
	{
    	// Nothing is refreshed until a tab has loaded and an options adapter exists.
    	if(list!=null && optionsAdapter!=null)
    		optionsAdapter.updateFavInOptionsView();
	}
	
	public void initializeTabs()
	{
		// Movies is tab 0 and starts selected; TV is tab 1.
		forYouTabItems.add(new CustomTabBar.TabBarItem(getResources().getString(R.string.movies), false, 0, true, 0));
		forYouTabItems.add(new CustomTabBar.TabBarItem(getResources().getString(R.string.tv), false, 0, false, 0));
	}
	
	private String getTabBarTitle()
	{
		for (CustomTabBar.TabBarItem eachTabItem : forYouTabItems) {
			if(eachTabItem.isSelected)
			{	
				return eachTabItem.tabTitle;
			}
		}
		return null;
	}
	
	@Override
    public Integer getTabCount() {
      return forYouTabItems.size();
    } 
	 
    @Override
    public CustomTabBar.TabBarItem getTabBarItem(int position) {
      return forYouTabItems.get(position);
    }
    
	@Override
	public void TabItemSelected(int position, int listIndex) {
		// Only the tapped tab is marked selected, and its content loads only if it was not
		// selected already, so tapping the current tab reloads nothing; the title refreshes in
		// every case.
		int count =0;
		for (CustomTabBar.TabBarItem etab : forYouTabItems) {
			if(count == position)
			{
				if(!etab.isSelected)
				{
					etab.isSelected = true;
					switch (count) {
					case 0:
						loadMovie();
						break;						
					case 1:
						loadTv();
						break;
					}
				}
			}
			else
			{
				etab.isSelected = false;
			}
			count++;
		}
		tabBar.refreshTitle();
	}
	
	public void removeLoader() {
		findViewById(R.id.foryou_loader).setVisibility(View.INVISIBLE);
	}
	
	private void loadMovie()
	{	
		tabItemSelected = ForYouActivity.Movie;
		// With no movie URL from the for-you response, the loader is hidden and a no-data alert is
		// shown instead of a list.
		if(Utils.isEmpty(movieUrl) && !isFinishing()) {
			removeLoader();
			Utils.showAlert(this, getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
		}else {
			// A new options adapter is made on each load; the click listener reads the field at
			// click time, so it uses the adapter from the latest load.
			optionsAdapter = new CustomOptionsViewAdapter(R.layout.options_view_foryou); 
			if(adapterMovie ==null) {
				// The loader is shown only when a new adapter has to fetch data; a cached adapter
				// is reattached without it.
				findViewById(R.id.foryou_loader).setVisibility(View.VISIBLE);
				adapterMovie = new ForYouAdapter(this, movieUrl, R.drawable.pl_movie, optionsAdapter);
			}	
			list.setAdapter(adapterMovie);
						
			list.setOnItemClickListener (new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
						String detailUrl = null, title=null, movieId =null;
						// If reading the item throws, the remaining values stay null and the click
						// still goes to the options adapter.
						try{
							detailUrl = ((ForYouAdapter)parent.getAdapter()).getItem(position).getDetailUrl();
							title = ((ForYouAdapter)parent.getAdapter()).getItem(position).getTitle();
							movieId=((ForYouAdapter)parent.getAdapter()).getItem(position).getId();
						}catch (Exception e) {}
						
						optionsAdapter.onClick(parent, view, position, detailUrl, title, movieId, GatewayDataType.GatewayDataType_MOVIE);
					}
			});
		}	
	}
	
	private void loadTv()
	{
		tabItemSelected = ForYouActivity.Tv;
		if(Utils.isEmpty(tvUrl) && !isFinishing()) {
			removeLoader();
			Utils.showAlert(this, getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
		}else {
			optionsAdapter = new CustomOptionsViewAdapter(R.layout.options_view_foryou); 
			if(adapterTv ==null) {
				findViewById(R.id.foryou_loader).setVisibility(View.VISIBLE);
				adapterTv = new ForYouAdapter(this, tvUrl, R.drawable.pl_tv,optionsAdapter);
			}	
			list.setAdapter(adapterTv);
						
			list.setOnItemClickListener (new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					String detailUrl = null, title=null, tvId=null;
					
					try{
						detailUrl = ((ForYouAdapter)parent.getAdapter()).getItem(position).getDetailUrl();
						title = ((ForYouAdapter)parent.getAdapter()).getItem(position).getTitle();
						// TV items are identified by series id, falling back to the item id when
						// the series id is null.
						tvId=((ForYouAdapter)parent.getAdapter()).getItem(position).getSeriesId();
						if(tvId==null)
							tvId=((ForYouAdapter)parent.getAdapter()).getItem(position).getId();
					}catch (Exception e) {}
					optionsAdapter.onClick(parent, view, position, detailUrl, title, tvId, GatewayDataType.GatewayDataType_TV);	
				}
			});
		}		
	}

    @Override
    public View getTitleView(ViewGroup container) {
    	inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View itemView = inflater.inflate(R.layout.tabview_base_title,  container, false);
      TextView title = (TextView) itemView.findViewById(R.id.tabBarTitle);
      // Shows the selected tab's title, or null text when no tab is selected.
      title.setText(getTabBarTitle());
      return itemView;
    } 

	@Override
	public void setItem(ForYouList fList, Object userData) {
		List<ForYouListType> fListType = fList.getGenrelist();
		// Display order 1 marks the TV URL and any other non-null order marks the movie URL.
		// Entries with a null order are skipped, and a later entry overwrites an earlier one.
		// Example: orders 1 and 2 fill tvUrl and movieUrl, then the movie tab loads because it
		// starts selected.
		for (ForYouListType flType : fListType) {
			if(flType.getDisplayOrder()!=null)
			{
				if(flType.getDisplayOrder().intValue()==1)
					tvUrl = flType.getReqUrl();
				else
					movieUrl = flType.getReqUrl();
			}	
		}
		loadMovie();
	}
	@Override
	public void onError(BaseResponse result) {
		// A failed for-you request hides the loader and shows the server's message, unless the
		// activity is finishing.
		if(!isFinishing())
		{
			removeLoader();
			Utils.showAlert(this, result.getMessage());
		}
	}

	@Override
	public void TabBarToggled(boolean isOpen) {
	}

	@Override
	public void TabBarAnimated(boolean isOpen, boolean isStart) {
	}
	
	//This is called when a listings data call failed.
	public void onDetailsError(String url,String message){
		boolean showAlert = false;
		// The failed URL is compared with tvUrl ignoring case, and any other URL is taken as the
		// movie list. The alert appears only when the failed list belongs to the current tab.
		if(url.equalsIgnoreCase(tvUrl))
		{
			adapterTv = null;				
			if(tabItemSelected==Tv)
			 showAlert = true;
		}
		else
		{
			adapterMovie = null;
			if(tabItemSelected==Movie)
			 showAlert = true;
		}
		if(showAlert)
			Utils.showAlert(this, message);
	}
	
	public void showAlert(String message)
	{
		Utils.showAlert(this, message);
	}
}
