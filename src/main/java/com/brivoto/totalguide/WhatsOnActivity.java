/*
 * Lists what is on for movies or TV, in a list whose adapter is rebuilt whenever the user picks a
 * tab in a custom tab bar. The activity is the tab bar's adapter, supplying four tab items and the
 * bar's title view. It is also the response handler for two genre-list requests, whose results
 * fill the genre tab's dropdown. TabItemSelected holds the selection rules: movie and TV tabs
 * exclude each other and reset the genre, the genre tab takes an entry from its dropdown, and the
 * HD tab toggles the hd flag. Each choice reloads through loadMovie or loadTv. Favourite-change
 * broadcasts received while resumed refresh the options shown for list items.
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
import com.brivoto.totalguide.adapters.WhatsOnAdapter;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.GenreListHandler;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.GenreItem;
import com.brivoto.totalguide.requests.GenreListRequest;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.ui.CustomTabBar;
import com.brivoto.totalguide.ui.CustomTabBar.TabBarAdapter;
import com.brivoto.totalguide.ui.CustomTabBar.TabBarItem;
import com.brivoto.totalguide.utils.DateTimeUtility;

import java.util.ArrayList;
import java.util.Date;

public class WhatsOnActivity extends BaseActivity implements ResponseHandler, TabBarAdapter {

    private ListView list;
    private WhatsOnAdapter adapter;
    /**
     * Captured once in onCreate and passed to every adapter built afterwards, so reloads keep the
     * same start time.
     */
    private Date startDate;
    /**
     * Current content type; on each tab selection it chooses between loadMovie and loadTv.
     */
    private GatewayDataType type = GatewayDataType.GatewayDataType_MOVIE;
    /**
     * Kept as the string "true" or "false" and passed unchanged to the adapter.
     */
    private String hd = "false";
    private CustomTabBar whatsOnTabBar;
    private ArrayList<TabBarItem> whatsOnTabItems = new ArrayList<TabBarItem>();
    private LayoutInflater inflater;
    /**
     * Indices into whatsOnTabItems; they must match the order used in initializeTabs.
     */
    public static int movieTabPosition = 0;
    public static int tvTabPosition = 1;
    public static int genreTabPosition = 2;
    public static int hdTabPosition = 3;
    /**
     * Replaced on every loadMovie or loadTv call, so refreshOptionsView only touches the options
     * of the list currently shown.
     */
    private CustomOptionsViewAdapter optionsAdapter;

    public WhatsOnActivity() {
        super(R.string.whatson);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
        // The tab items must exist before the tab bar below is given this activity as adapter and
        // asked to draw its title.
        initializeTabs();
        setContentView(R.layout.activity_whatson);
        // margin touch mode
        getSlidingMenu().setTouchModeAbove(0);
        setSlidingActionBarEnabled(true);

        // The loader stays visible until removeLoader is called; tab changes show it again through
        // showLoader.
        findViewById(R.id.whatson_loader).setVisibility(View.VISIBLE);
        whatsOnTabBar = (CustomTabBar) findViewById(R.id.customTabBar);
        whatsOnTabBar.setAdapter(this);
        whatsOnTabBar.refreshTitle();

        list = (ListView) findViewById(R.id.whatson_list);

        startDate = DateTimeUtility.utcNow();

        // The first load is movies without HD and with genre id "0", matching the initially
        // selected movie tab.
        loadMovie(hd, "0");
    	// Genre lists for both types are requested up front. Each completion reaches onComplete
    	// and refreshes the dropdown if that type's tab is selected.
    	RequestService.getGenreList(new GenreListHandler(this, "Movie"), "Movie");
        RequestService.getGenreList(new GenreListHandler(this, "TV"), "TV");

    }

	@Override
	protected void onResume() {
	    super.onResume();
	    // Registered only while resumed and paired with the unregister in onPause. The refresh
	    // below also picks up favourite changes made while the screen was paused.
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
      	      new IntentFilter("fav_update_event"));
	    //Refresh list to reflect selected and unselected favourites
	    refreshOptionsView();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	
	// Handle favorite add/remove event
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    // The extras are only logged; every such broadcast refreshes the options whatever its
	    // values.
	    String id = intent.getStringExtra("id");
	    int type = intent.getIntExtra("type", -1);
	    boolean wasAdded = intent.getBooleanExtra("wasAdded", true);
	    boolean callSucceeded = intent.getBooleanExtra("callSucceeded", true);
		  
	    LogService.d("FAVORITE", "WhatsOnActivity received message in broadcast receiver. Type:"+ type +" Callsucceeded: "+ callSucceeded + " wasAdded:"+ wasAdded + " id:"+ id);
	    refreshOptionsView();
      }
	};
	
	
	/*
	   Refresh list to reflect selected and unselected favourites
	 */
	private void refreshOptionsView(){
		// Skips the refresh when no list has been loaded yet.
		if(list != null  && optionsAdapter != null){
			optionsAdapter.updateFavInOptionsView();
		}
	}
    public void initializeTabs() {

        // The order in which the items are added to this list reflects on the
        // Whatson tab bar
        // Also remember to add the index of the added tab bar item to value
        // fields of the respective <name>TabPosition variables

        whatsOnTabItems.add(new TabBarItem(getResources().getString(R.string.movies), false, 0, true, 0));

        whatsOnTabItems.add(new TabBarItem(getResources().getString(R.string.tv), false, 0, false, 0));

        whatsOnTabItems.add(new TabBarItem(getResources().getString(R.string.all_genres), true, 0, false,
                1));

        whatsOnTabItems.add(new TabBarItem(getResources().getString(R.string.hd), false, 0, false, 2));
        // The genre dropdown starts with movie genre names to match the first selected tab.
        whatsOnTabItems.get(genreTabPosition).setDropDownList(GenreItem.MovieNames);
    }

    /**
     * Returns the title of the first selected item with tabGroup 0, or null when there is none;
     * getTitleView shows it as the bar title.
     */
    private String getTabBarTitle() {
        for (TabBarItem eachTabItem : whatsOnTabItems) {
            if (eachTabItem.isSelected && eachTabItem.tabGroup == 0) {
                return eachTabItem.tabTitle;
            }
        }
        return null;
    }
    
    /**
     * "Movie" must match exactly, while the TV check ignores case, so the "TV" type used for the
     * genre request also matches. The dropdown is replaced only when that type's tab is selected
     * and its id list is non-empty, so a late response for the other type does not overwrite it.
     */
    public void updateTabGenreList(String type) {

		if ("Movie".equals(type)) {

			if (whatsOnTabItems.get(movieTabPosition).isSelected) {

				if (!GenreItem.movieIds.isEmpty()) {
					whatsOnTabItems.get(genreTabPosition).setDropDownList(GenreItem.MovieNames);

				}
			}
		} else if ("Tv".equalsIgnoreCase(type)) {
			if (whatsOnTabItems.get(tvTabPosition).isSelected) {
				if (!GenreItem.tvIds.isEmpty()) {
					whatsOnTabItems.get(genreTabPosition).setDropDownList(GenreItem.TvNames);
				}
			}

		}
	}

    @Override
    public Integer getTabCount() {
        return whatsOnTabItems.size();
    }

    @Override
    public TabBarItem getTabBarItem(int position) {
        return whatsOnTabItems.get(position);
    }

    /**
     * Walks all tabs once, using count as each tab's index. The tapped tab is handled where count
     * equals position. Tapping movie or TV also deselects every other tab, the genre tab included,
     * except a selected HD tab. With movies shown, tapping TV (position 1) deselects movies at
     * count 0. At count 1 it selects TV, resets the genre to index 0, sets the type to TV, and
     * reloads with TvIds[0], or with "0" when no TV ids are loaded.
     */
    @Override
    public void TabItemSelected(int position, int listIndex) {
        int count = 0;
        TabBarItem genreTab = whatsOnTabItems.get(genreTabPosition);

        for (TabBarItem etab : whatsOnTabItems) {

            if (count == position) {
                // Re-tapping a selected tab switches HD off, and a dropdown tab takes the newly
                // picked entry; a selected movie or TV tab just reloads.
                if (etab.isSelected) {
                    if (position == hdTabPosition) {
                        etab.isSelected = false;
                        hd = "false";
                    }
                    if (etab.isDropDown) {
                        // listIndex must be a valid index into dropDownList, here and in case 2.
                        etab.tabTitle = etab.dropDownList[listIndex];
                        etab.selectedIndex = listIndex;
                    }
                } else {
                    etab.isSelected = true;

                    switch (count) {

                        // Switching type resets the genre to index 0 and its title to all genres
                        // before the other type's names are loaded.
                        case 0:
                            genreTab.selectedIndex = 0;
                            genreTab.tabTitle = getResources().getString(R.string.all_genres);
                            updateTabGenreList("Movie");
                            type = GatewayDataType.GatewayDataType_MOVIE;
                            break;

                        case 1:
                            genreTab.selectedIndex = 0;
                            genreTab.tabTitle = getResources().getString(R.string.all_genres);
                            type = GatewayDataType.GatewayDataType_TV;
                            updateTabGenreList("Tv");
                            break;
                        case 2:
                            etab.tabTitle = etab.dropDownList[listIndex];
                            etab.selectedIndex = listIndex;
                            break;
                        case 3:
                            hd = "true";
                            break;
                    }
                }

                showLoader();
                
                // Load the list for the selected genre id
                if (type == GatewayDataType.GatewayDataType_MOVIE) {
                    if (!GenreItem.movieIds.isEmpty()) {
                        // genreTab.selectedIndex picks the genre id; "0" is sent while no movie
                        // genre ids are loaded.
                        loadMovie(hd, GenreItem.MovieIds[genreTab.selectedIndex]);
                        
                    } else {
                        
                        loadMovie(hd, "0");
                    }
                } else {
                    
                    if (!GenreItem.tvIds.isEmpty()) {
                        loadTv(hd, GenreItem.TvIds[genreTab.selectedIndex]);
                    } else {
                        
                        loadTv(hd, "0");
                        
                    }
                }

            } else {
                // Only movie and TV taps clear the other tabs; tapping genre or HD leaves the rest
                // as they are.
                if (position == movieTabPosition || position == tvTabPosition) {
                    if (count == 3 && etab.isSelected) {
                        etab.isSelected = true;
                    } else if (position != hdTabPosition) {
                        etab.isSelected = false;
                    }
                }

            }

            count++;
        }
        // Redraws the bar title after the selection changed.
        whatsOnTabBar.refreshTitle();
    }

    @Override
    public View getTitleView(ViewGroup container) {
        // A new title view is inflated on each call and filled with the current group-0 title.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.tabview_base_title, container, false);
        TextView title = (TextView) itemView.findViewById(R.id.tabBarTitle);
        title.setText(getTabBarTitle());
        return itemView;
    }

    @Override
    public void TabBarToggled(boolean isOpen) {
        // Do nothing when folded or unfolded currently
    }

    @Override
    public void TabBarAnimated(boolean isOpen, boolean isStart) {
        // Do nothing for now
    }

    private void loadMovie(final String HD, String genreId) {
    	// A fresh options adapter goes with each new list adapter, and the list also forwards its
    	// scrolling to that adapter.
    	optionsAdapter = new CustomOptionsViewAdapter(R.layout.options_view_whatson);
        adapter = new WhatsOnAdapter(this, GatewayDataType.GatewayDataType_MOVIE, startDate, HD, genreId,
                R.drawable.pl_movie_lg, optionsAdapter);
        list.setAdapter(adapter);
        list.setOnScrollListener(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	String detailUrl = null;
            	String title = null;
            	String movieId = null;
                // If any lookup throws, the values not yet read stay null, and onClick still runs
                // with them.
                try {
                	detailUrl = ((WhatsOnAdapter) parent.getAdapter()).getItem(position).getDetailUrl();
                	title = ((WhatsOnAdapter) parent.getAdapter()).getItem(position).getTitle();
                	movieId = ((WhatsOnAdapter) parent.getAdapter()).getItem(position).getId();
                } catch (Exception e) {
                }
                    optionsAdapter.onClick(parent, view,
                            position, detailUrl, title, movieId, GatewayDataType.GatewayDataType_MOVIE);
            }
        });         
    }

    private void loadTv(final String HD, String genreId) {
    	optionsAdapter = new CustomOptionsViewAdapter(R.layout.options_view_whatson);
        adapter = new WhatsOnAdapter(this, GatewayDataType.GatewayDataType_TV, startDate, HD, genreId,
                R.drawable.pl_tv_lg, optionsAdapter);
        list.setAdapter(adapter);
        list.setOnScrollListener(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	String detailUrl = null;
            	String title = null;
            	String tvId = null;
                try {
                	detailUrl = ((WhatsOnAdapter) parent.getAdapter()).getItem(position).getDetailUrl();
                	title = ((WhatsOnAdapter) parent.getAdapter()).getItem(position).getTitle();
                	// TV items prefer the series id and fall back to the item id when it is null.
                	tvId = ((WhatsOnAdapter) parent.getAdapter()).getItem(position).getSeriesId();
                    if (tvId == null)
                    	tvId = ((WhatsOnAdapter) parent.getAdapter()).getItem(position).getId();
                } catch (Exception e) {

                }
                    optionsAdapter.onClick(parent, view,
                            position, detailUrl, title, tvId, GatewayDataType.GatewayDataType_TV);
            }
        });          
    }

    @Override
	public void onComplete(BaseResponse result) {

		// The request carries the list type it was made with, "Movie" or "TV", which selects the
		// dropdown to refresh.
		String typeCall = ((GenreListRequest) result.getRequest())
				.getListType();
		updateTabGenreList(typeCall);
	}

	/**
	 * A failed genre request leaves the dropdown with its current names.
	 */
	@Override
	public void onError(BaseResponse result) {
		// do nothing

	}

    public void removeLoader() {
        findViewById(R.id.whatson_loader).setVisibility(View.INVISIBLE);
    }

    public void showLoader() {
        findViewById(R.id.whatson_loader).setVisibility(View.VISIBLE);
    }
    
}
