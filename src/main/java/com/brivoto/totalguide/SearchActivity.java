/*
 * Runs the search screen: a text field with live suggestions, a filter tab bar and a results list.
 * Typing rebuilds an AutoSuggestionAdapter for the current text and content type. A search action,
 * or picking a suggestion, calls performSearch, which builds a SearchAdapter from the query and
 * the filter fields (type, genreId, hd, isAvailableSelected). Tab selections in TabItemSelected
 * change those fields and rerun any entered query. Genre list responses arrive through onComplete
 * to fill the genre tab, and favorite broadcasts, listened for between onResume and onPause,
 * refresh the options view.
 */
package com.brivoto.totalguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.brivoto.totalguide.adapters.AutoSuggestionAdapter;
import com.brivoto.totalguide.adapters.CustomOptionsViewAdapter;
import com.brivoto.totalguide.adapters.SearchAdapter;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.GenreListHandler;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.GenreItem;
import com.brivoto.totalguide.models.SearchResult;
import com.brivoto.totalguide.requests.GenreListRequest;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.ui.CustomTabBar;
import com.brivoto.totalguide.ui.CustomTabBar.TabBarAdapter;
import com.brivoto.totalguide.ui.CustomTabBar.TabBarItem;
import com.brivoto.totalguide.utils.Utils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as the CustomTabBar's adapter, supplying its items, title view and selection callbacks, and
 * as the handler for the two genre list requests sent from initializeTabs.
 */
public class SearchActivity extends BaseActivity implements TabBarAdapter, ResponseHandler {
	private LayoutInflater inflater;
	private SearchAdapter searchAdapter;	
	private AutoSuggestionAdapter autoAdapter;	
	private CustomTabBar searchTabBar;
	private ListView suggestList;
	private ListView searchList;    
	private String searchTitle;
	private String query;
	private InputMethodManager imm;
	private EditText et;
	private TextView cancelText;
	private LinearLayout searchContainer;
	private CustomOptionsViewAdapter optionsAdapter;
	
	/**
	 * Filter state handed to SearchAdapter on each search; hd and isAvailableSelected are kept as
	 * the strings "true" or "false" rather than booleans.
	 */
	private GatewayDataType type = GatewayDataType.GatewayDataType_NONE;
	private String hd ="false";
	private String genreId = "";
	private String isAvailableSelected ="false";
	/**
	 * Set only while a picked suggestion is written back into the field, so that the text
	 * watcher's loadSuggestions call does nothing during that setText.
	 */
	private boolean dontLoadSuggestions =false; 
	/**
	 * Tab order is 0 type dropdown, 1 genre dropdown, 2 available toggle, and 3 HD toggle only
	 * while available is on. Copy-on-write lets TabItemSelected add or remove the HD tab while its
	 * for-each loop runs, because the loop walks a snapshot and cannot throw
	 * ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<TabBarItem> searchTabItems = new CopyOnWriteArrayList<TabBarItem>();

	/**
	 * The extras are only logged; any "fav_update_event" broadcast, whatever its contents, leads
	 * to refreshOptionsView.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String id = intent.getStringExtra("id");
			// Shadows the activity's type field inside this method; -1 is used when the extra is
			// absent.
			int type = intent.getIntExtra("type",-1);
			boolean wasAdded = intent.getBooleanExtra("wasAdded", true);
			boolean callSucceeded = intent.getBooleanExtra("callSucceeded",true);
			LogService.d("FAVORITE","SearchActivity received message in broadcast receiver. Type:"+type+" Callsucceeded: "+callSucceeded+" wasAdded:"+wasAdded +" id:"+id);
			refreshOptionsView();
		}
	};	

	public SearchActivity() {
		super(R.string.search);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.activity_search);
		suggestList = (ListView)findViewById(R.id.autosuggest_results_list);
		searchList = (ListView) findViewById(R.id.search_results_list);
		cancelText= (TextView) findViewById(R.id.cancel_text);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		// With margin touch mode the sliding menu opens only from a drag at the screen edge, so
		// swipes on the lists do not open it.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		initializeTabs();
		this.setSearchTitle(getResources().getString(R.string.search));
		searchTabBar = (CustomTabBar) findViewById(R.id.customTabBar);
		searchTabBar.setAdapter(this);
		searchTabBar.refreshTitle();
		Drawable searchAsset =ThemeService.getDrawable(R.drawable.search_off);
		// Both horizontal bounds are shifted by the same padding, so the icon keeps its intrinsic
		// size and only moves right; with padding 10 and width 24 the bounds run from 10 to 34.
		searchAsset.setBounds(getResources().getDimensionPixelSize(R.dimen.search_drawable_padding),0, searchAsset.getIntrinsicWidth()+getResources().getDimensionPixelSize(R.dimen.search_drawable_padding),
				searchAsset.getIntrinsicHeight());
		this.et = (EditText)findViewById(R.id.searchEditText);
		searchContainer = (LinearLayout)findViewById(R.id.textContainer);


		// Entrance is staggered: the search container slides down at 400 ms, the tab bar at 1300
		// ms and the keyboard appears at 2200 ms.
		Handler handler11 = new Handler();
		handler11.postDelayed(new Runnable() {
			public void run() {
				showView(searchContainer);								
			}
		}, 400);
		// Keeps the search container drawn above the result and suggestion lists.
		searchContainer.bringToFront();
		
		Handler handler12 = new Handler();
		handler12.postDelayed(new Runnable() {
			public void run() {
				showView(searchTabBar);								
			}
		}, 1300);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// By 2200 ms the user may already have pressed cancel, so the keyboard is not
				// forced onto a finishing activity.
				if(!SearchActivity.this.isFinishing())
				{
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				et.requestFocus();
				}
			}
		}, 2200);
		et.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.search_drawable_padding_between_text));

		et.setCompoundDrawables(searchAsset, null, null, null);
		cancelText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				cancelText.setTextColor(ThemeService.getColor(R.color.navy_blue));
				// Blocks further taps so a second exit sequence cannot be queued while this one
				// runs.
				cancelText.setClickable(false);
				searchList.setVisibility(View.INVISIBLE);
				suggestList.setVisibility(View.INVISIBLE);	
				searchContainer.bringToFront();
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);								
				// Reverses the entrance: tab bar slides up at 100 ms, container at 900 ms, and
				// finish at 1600 ms, so both animations get to play before the screen closes.
				Handler handler12 = new Handler();
				handler12.postDelayed(new Runnable() {
					public void run() {
						hideView(searchTabBar);	
					}
				}, 100);
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {						
						hideView(searchContainer);						
					}
				}, 900);
				
				Handler handler2 = new Handler();
				handler2.postDelayed(new Runnable() {
					public void run() {						
						finish();						
					}
				}, 1600);
			}						
		});
		et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					EditText et = (EditText) findViewById(R.id.searchEditText);
					query = et.getText().toString();	
					// An empty query skips the search, yet the keyboard is still hidden and the
					// action is reported handled.
					if (!Utils.isEmpty(query)){
						performSearch();					
					}
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					handled = true;
				}
				return handled;				
			}
		});

		et.addTextChangedListener(new TextWatcher () {

			// Snapshot of the text taken before each edit; onTextChanged compares against it so
			// that suggestions are reloaded only when the text really differs.
			private String searchTextStr;
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				searchTextStr = new String(et.getText().toString());				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (!(et.getText().toString().equals(searchTextStr))) {
					loadSuggestions(et.getText().toString());					
				}
				// Runs on every change so the clear icon and the visibility of the two lists
				// follow the current text.
				handleClearButton();
			}
		});

		et.setOnTouchListener(new OnTouchListener () {			
			@Override 
			public boolean onTouch(View view, MotionEvent event) {
				// A touch on the right-hand clear icon empties the field
				if( event.getX() > (et.getWidth() - ThemeService.getDrawable(R.drawable.search_x).getIntrinsicWidth() * 2) ) {
					et.setText("");
					handleClearButton();
				}
				else {
					// Any other touch on the field returns the screen to suggestion mode, hiding
					// results and re-enabling the suggestion list that performSearch disabled.
					setSearchTitle(getResources().getString(R.string.search));
					refreshTabBar();
					searchList.setVisibility(View.INVISIBLE);
					suggestList.setEnabled(true);
					suggestList.setVisibility(View.VISIBLE);
				}

				// Returning false lets the EditText still handle the touch for focus and cursor
				// placement.
				return false;
			}
		});

		suggestList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				query = ((AutoSuggestionAdapter) parent.getAdapter()).getItem(position);
				TextView sText =(TextView) view.findViewById(R.id.suggestionText);	
				sText.setTextColor(ThemeService.getColor(R.color.navy_blue));
				// Order matters: performSearch runs before setText so it uses the picked query,
				// and setText then fires the text watcher, whose suggestion reload is blocked by
				// this flag.
				dontLoadSuggestions =true;
				performSearch();
				et.setText(query);
				dontLoadSuggestions =false;
				// The watcher's handleClearButton call has just shown the suggestions and hidden
				// the results for the non-empty text, so they are swapped back here.
				removeAutoSuggestList();
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);				
			}
		});
		suggestList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {								
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				// Returning false leaves scrolling and item clicks on the suggestions working.
				return false;
			}
		});	
		suggestList.setOnScrollListener(new OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a fling hides the keyboard; slow touch scrolling leaves it open.
				if (scrollState == OnScrollListener.SCROLL_STATE_FLING){
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				}				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {				
			}
		});
		getSlidingMenu().setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

			@Override
			public void onOpened() {
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			}
		});
		getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				// The keyboard is reopened only when the field still has focus, as after the menu
				// was opened while typing.
				if(et.isFocused()==true)
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});
		searchList.setOnTouchListener(new View.OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Clearing focus here also stops the sliding menu's close listener from reopening
				// the keyboard.
				et.clearFocus();
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				return false;
			}
		});		
	}


	/**
	 * Rebuilds both icons on every call. Empty text shows only the search icon and hides
	 * suggestions. Any text adds the clear icon on the right, hides results and shows suggestions,
	 * so typing after a search always returns to the suggestion list.
	 */
	public void handleClearButton () {
		Drawable searchAsset =ThemeService.getDrawable(R.drawable.search_off);
		searchAsset.setBounds(getResources().getDimensionPixelSize(R.dimen.search_drawable_padding),0, searchAsset.getIntrinsicWidth()+getResources().getDimensionPixelSize(R.dimen.search_drawable_padding),
				searchAsset.getIntrinsicHeight());
		Drawable searchAssetOff =ThemeService.getDrawable(R.drawable.search_x);
		searchAssetOff.setBounds(0,0, searchAssetOff.getIntrinsicWidth(),searchAssetOff.getIntrinsicHeight());
		et.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.search_drawable_padding_between_text));
		// End padding keeps the clear icon off the field's right edge.
		et.setPaddingRelative(0, 0, (getResources().getDimensionPixelSize(R.dimen.search_drawable_padding)), 0);
		if (et.getText().toString().equals("")) {
			et.setCompoundDrawables(searchAsset, null, null, null);
			suggestList.setVisibility(View.INVISIBLE);
		}			
		else {
			et.setCompoundDrawables(searchAsset, null, searchAssetOff, null);
			searchList.setVisibility(View.INVISIBLE);
			suggestList.setVisibility(View.VISIBLE);			
		}
	}	


	public void loadSuggestions (String query) {
		if (!dontLoadSuggestions) {
			// A fresh adapter is built for each text change, keyed on the text and the currently
			// selected content type.
			autoAdapter = new AutoSuggestionAdapter(this, query, this.type);
			suggestList.setAdapter(autoAdapter);
			// Undoes the disabling done by performSearch.
			suggestList.setEnabled(true);
		}

	}

	@Override
	public Integer getTabCount() {
		// Three or four, depending on whether the HD tab has been added.
		return searchTabItems.size();
	}


	private String getTabBarTitle() {
		return getSearchTitle();
	}


	@Override
	public TabBarItem getTabBarItem(int position) {
		return searchTabItems.get(position);
	}


	@Override
	public View getTitleView(ViewGroup container) {
		// Inflates a new title view on each call, cut to at most 32 characters by formatString.
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.tabview_base_title, container, false);
		TextView title = (TextView) itemView.findViewById(R.id.tabBarTitle);
		title.setText(formatString(getTabBarTitle()));
		return itemView;
	}


	@Override
	public void TabItemSelected(int position, int listIndex) {
		int count = 0;
		for (TabBarItem etab : searchTabItems) {
			if (count == position) {
				if ((etab.isDropDown) && (etab.selectedIndex != listIndex)) {
					etab.tabTitle = etab.dropDownList[listIndex];
					if ((position == 1) && (listIndex == 0)) {
						// Index 0 of the genre dropdown always means all genres, whatever text the
						// list holds there.
						etab.tabTitle = MainApplication.getContext().getResources().getString(R.string.all_genres);
					}
					// Must be set before the switch below, because updateTabGenreList reads tab
					// 0's selectedIndex to decide whether the genre tab applies.
					etab.selectedIndex = listIndex;
					if (position == 0) {
						genreId = "0";
						switch (listIndex) {						
						//All
						case 0:
							updateTabGenreList("None");
							type = GatewayDataType.GatewayDataType_NONE;	
							break;
						//TV
						case 1:								
							updateTabGenreList("Tv");
							type = GatewayDataType.GatewayDataType_TV;
							break;

						//Movies
						case 2:
							updateTabGenreList("Movie");
							type = GatewayDataType.GatewayDataType_MOVIE;
							break;
						//Celebrities
						case 3:
							updateTabGenreList("None");
							type = GatewayDataType.GatewayDataType_CELEBRITY;
							break;						
						}
					}
					else if (position == 1) {						
						// For the all or celebrity types genreId keeps its previous value.
						if (this.type == GatewayDataType.GatewayDataType_TV) {
							genreId = GenreItem.TvIds[listIndex];
						}
						else if (this.type == GatewayDataType.GatewayDataType_MOVIE) {
							genreId = GenreItem.MovieIds[listIndex];
						}	
					}
				}
				if (etab.isSelected) {
					etab.isSelected = false;
					//setting search preferences
					if (position == 2) {
						this.isAvailableSelected = "false";	
						this.hd= "false";
						searchTabItems.remove(3);	
						searchTabBar.refreshTabItems();	
					}
					else if (position == 3){
						this.hd="false";
					}
				}
				else	 {
					etab.isSelected = true;
					//setting search preferences
					if (position == 2) {
						this.isAvailableSelected = "true";
						// Adding the tab appends it at index 3, which is the position the remove
						// branch and the hd check rely on.
						searchTabItems.add(new TabBarItem(getResources().getString(R.string.hd), false, 0, false,3));
						searchTabBar.refreshTabItems();							
					}
					else if (position == 3) {
						this.hd ="true";
					}
				}
			}

			count++;					
		}
		this.setSearchTitle(getResources().getString(R.string.search));
		refreshTabBar();

		// Re-run the current search with the new filters
		if (!Utils.isEmpty(query)) {
			searchList.setAdapter(null);
			findViewById(R.id.search_loader).setBackground(null);
			findViewById(R.id.search_loader).setVisibility(View.VISIBLE);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					performSearch();	
				}
			}, 1000);
		}		
	}


	public void TabBarAnimated(boolean isOpen, boolean isStart)
	{
	}

	@Override
	public void TabBarToggled(boolean isOpen) {
	}

	/**
	 * Creates the three fixed tabs, fills the type dropdown from the search_types array and keeps
	 * the genre tab disabled until a genre response enables it. Each request carries its list
	 * type, which onComplete reads back.
	 */
	public void initializeTabs() {	
		searchTabItems.add(new TabBarItem(getResources().getString(R.string.all), true, 0, true, 0));
		searchTabItems.add(new TabBarItem(getResources().getString(R.string.all_genres), true, 0, false, 1));	
		searchTabItems.add(new TabBarItem(getResources().getString(R.string.available), false, 0, false, 2));
		String[] searchType = getResources().getStringArray(R.array.search_types);
		searchTabItems.get(0).setDropDownList(searchType);
		searchTabItems.get(1).isEnabled = false;
		RequestService.getGenreList(new GenreListHandler(this, "Movie"), "Movie");		
		RequestService.getGenreList(new GenreListHandler(this, "TV"), "TV");
	}	

	/**
	 * Builds new options and search adapters from the current query and filters on every call, and
	 * registers the search adapter as the list's scroll listener as well. The loader is shown and
	 * the suggestion list disabled until the suggestion field is touched again.
	 */
	public void performSearch() {	
		optionsAdapter = new CustomOptionsViewAdapter(R.layout.options_view_celeb);
		searchAdapter = new SearchAdapter(this, query, type, hd, genreId,isAvailableSelected, optionsAdapter);
		searchList.setAdapter(searchAdapter);
		searchList.setOnScrollListener(searchAdapter);
		et.clearFocus();
		findViewById(R.id.search_loader).setBackground(null);
		findViewById(R.id.search_loader).setVisibility(View.VISIBLE);
		suggestList.setEnabled(false);
		searchList.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String detailUrl;
				String title;
				String Id;
				// Celebrities are opened with the result's own id. Other results prefer the
				// program's series id, fall back to the program id, and use null when there is no
				// program. Display types are compared ignoring case.
				SearchResult sItem = ((SearchAdapter)parent.getAdapter()).getItem(position);
				detailUrl= sItem.getDetailUrl();
				title = sItem.getTitle();
				Id = sItem.getId();
				if (sItem.getDisplayType().equalsIgnoreCase("Celebrity")) {
					optionsAdapter.setResourceId(R.layout.options_view_celeb);
					optionsAdapter.onClick(parent, view, position, detailUrl, title, Id, GatewayDataType.GatewayDataType_CELEBRITY);
				}
				else
				{      
                    if (sItem.getProgram() != null) 
                    {
 	                    Id = sItem.getProgram().getSeriesId();
                        if (Id == null)
 		                    Id = sItem.getProgram().getId();

                    }
                    else
                    {
                        Id = null;
                    }
                    // Any non-celebrity display type other than Movie is treated as TV.
                    if (sItem.getDisplayType().equalsIgnoreCase("Movie")) {
	                    optionsAdapter.setResourceId(R.layout.options_view_whatson);
	                    optionsAdapter.onClick(parent, view, position, detailUrl, title, Id, GatewayDataType.GatewayDataType_MOVIE );
                    }
                    else {
	                    optionsAdapter.setResourceId(R.layout.options_view_whatson);
                        optionsAdapter.onClick(parent, view, position, detailUrl, title, Id, GatewayDataType.GatewayDataType_TV);
                    }
				}
			}
		});		
	}

	/**
	 * Hides both the loader shown by performSearch and the suggestion list.
	 */
	public void removeLoader() {
		findViewById(R.id.search_loader).setVisibility(View.INVISIBLE);
		suggestList.setVisibility(View.INVISIBLE);		
	}

	public String getSearchTitle() {
		return searchTitle;
	}

	public void setSearchTitle(String searchTitle) {
		this.searchTitle = searchTitle;
	}	

	public void refreshTabBar() {
		searchTabBar.refreshTitle();		
	}

	@Override
	public void onComplete(BaseResponse result) {
		// The request is always a GenreListRequest here, so its list type tells which genre arrays
		// are now loaded.
		String typeCall = ((GenreListRequest)result.getRequest()).getListType();
		updateTabGenreList(typeCall);	
	}

	/**
	 * Fills the genre tab only when tab 0 currently shows the matching type (index 2 for movies, 1
	 * for TV) and the ids are loaded; a response for a type that is not selected changes nothing.
	 * "None" resets the tab to all genres and disables it. Writing all_genres into slot 0 of the
	 * shared names array makes index 0 the all genres entry.
	 */
	public void updateTabGenreList(String type) {
		int index = searchTabItems.get(0).selectedIndex;
		TabBarItem genreList = searchTabItems.get(1);
		if (("Movie".equals(type)) && (index == 2) && (!GenreItem.movieIds.isEmpty()) ){
			genreList.isEnabled = true;
			GenreItem.MovieNames[0] = getResources().getString(R.string.all_genres);
			genreList.setDropDownList(GenreItem.MovieNames);
			genreList.selectedIndex = 0;
			genreList.tabTitle = GenreItem.MovieNames[0];
		}
		else if  (("Tv".equalsIgnoreCase(type)) && (index == 1) && (!GenreItem.tvIds.isEmpty()) ){
			genreList.isEnabled = true;
			GenreItem.TvNames[0] = getResources().getString(R.string.all_genres);
			genreList.setDropDownList(GenreItem.TvNames);
			genreList.selectedIndex = 0;
			genreList.tabTitle = GenreItem.TvNames[0];
		}
		else if ("None".equals(type)) {
			genreList.selectedIndex = 0;
			genreList.tabTitle = getResources().getString(R.string.all_genres);
			genreList.isEnabled=false;
		}
	}	


	@Override
	public void onError(BaseResponse result) {
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Registration is paired with onPause, and the options view is refreshed in case favorites
		// changed while the screen was paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("fav_update_event"));
		refreshOptionsView();
	}	



	@Override
	protected void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);		
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
	    // searchAdapter stays null until a first search, so there may be nothing to cancel.
	    if (searchAdapter != null) {
            searchAdapter.cancelAllDetails();
	        searchAdapter.removeActivityHandler();	        
	    }
    }
    public void invalidateViews() {
        if (searchList != null) {
            searchList.invalidateViews();
        }
    }
    
	private void refreshOptionsView(){
		if (searchList != null) {
			// optionsAdapter exists only after performSearch has run.
			if (optionsAdapter != null) {
				optionsAdapter.updateFavInOptionsView();
			}
		}
	}
    /**
     * Slides the view up, then sets it GONE when the animation ends so it stops taking layout
     * space.
     */
    private void hideView(final View view) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up);		
        animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);				
			}
		});		
        view.startAnimation(animation);
        
    }
    private void showView(final View view){
	        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down);	        
	        // The view is made visible before the slide-down starts so that the animation can be
	        // seen.
	        view.setVisibility(View.VISIBLE);
	        animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					view.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
								
				}
			});		
	        view.startAnimation(animation);		    
	}
	public String formatString(String stringToFormat) {
        // Strings over 30 characters keep the first 29 plus "..."; a 40 character title becomes 32
        // characters, while exactly 30 is left unchanged.
        return (stringToFormat.length() > 30) ? stringToFormat.substring(0, 29) + "..." : stringToFormat;
    }
	/**
	 * Switches from suggestion mode to showing the results list.
	 */
	public void removeAutoSuggestList () {
		suggestList.setVisibility(View.INVISIBLE);
		searchList.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onBackPressed(){
		// Hides the keyboard before the default back handling closes the screen.
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		super.onBackPressed();
	}
		
}
