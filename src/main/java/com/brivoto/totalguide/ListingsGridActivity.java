/*
 * Shows a paged TV listings grid. onCreate sets the layout and posts a short-delayed setup. That
 * setup registers the activity as a handler on the shared ListingsGridDataAdapter, wraps it in a
 * ListingsGridAdapter and wires that into the FlippingListView for rows, paging, scrolling and
 * option clicks. Data arrives through onComplete, which resizes the list, hides the loaders and
 * schedules a fetch of secondary data for the visible rows. Page changes, tab selections and date
 * picks either move the page index or change the data adapter's sort and filter settings, then
 * reuse that refresh path. onResume re-registers the handler with the current tab state and
 * subscribes to favorite and recording broadcasts, which onPause unsubscribes.
 */
package com.brivoto.totalguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.brivoto.totalguide.adapters.CustomOptionsViewAdapter;
import com.brivoto.totalguide.adapters.ListingsGridAdapter;
import com.brivoto.totalguide.adapters.ListingsGridDataAdapter;
import com.brivoto.totalguide.handlers.ConditionDataHandler;
import com.brivoto.totalguide.models.Channel;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.GridChannel;
import com.brivoto.totalguide.models.GridProgram;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.SynchronizationService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.ui.CustomDatePicker;
import com.brivoto.totalguide.ui.CustomTabBar;
import com.brivoto.totalguide.ui.CustomTabBar.TabBarAdapter;
import com.brivoto.totalguide.ui.CustomTabBar.TabBarItem;
import com.brivoto.totalguide.ui.FlippingListView;
import com.brivoto.totalguide.ui.FlippingListView.OptionsAdapter;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 This is the root activity used to display the grid page. It implements
 ConditionDataHandler and is a callback for ListingsGridDataAdapter, which is used to fetch grid data.

 This class maintains the state of the activity like swipe options, scroll properties, etc.
 The actual view that makes up the grid is in ListingsGridAdapter.

 Sorting, filters and the option views are handled in this class.

 The view contents are initialized on a short delay after the layout is set.
*/

public class ListingsGridActivity extends BaseActivity implements
		ConditionDataHandler, TabBarAdapter, OptionsAdapter {

	// View, controllers and adapters
	private ListingsGridAdapter mAdapter;
	/**
	 * Assigned only inside the delayed setup, so it is null for a short time after onCreate;
	 * updateFavoriteInfo uses it as the sign that setup has run.
	 */
	private FlippingListView mainList;
	private ListingsGridDataAdapter gridAdapter;
	/**
	 * Program options panel; it and the channel panel below close each other in showOptionsView,
	 * so at most one is opened by a click.
	 */
	private CustomOptionsViewAdapter optionsAdapter;
	private CustomOptionsViewAdapter channelOptionsAdapter;

	/**
	 * secondaryLoader is cast to ViewSwitcher in OnPageChanged, so the layout must supply one
	 * under that id.
	 */
	private View mainLoader, secondaryLoader;
	/**
	 * Set once in the delayed setup and reused by every later addHandler call in onResume.
	 */
	private Date startDate;
	/**
	 * Stays null until the first showDatePicker; each later show replaces it with a new picker.
	 */
	private CustomDatePicker datePicker;
	private ArrayList<TabBarItem> tabItems = new ArrayList<TabBarItem>();

	/**
	 * Grid page index. The one-date picker path computes it as dayIndex * 48 + timeIndex, which
	 * makes one page per half hour.
	 */
	private int currentPage;
	private CustomTabBar tabBar;

	public ListingsGridActivity() {
		super(R.string.grid);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
		// Takes the margin from a dimension resource, where a swipe must start to open the sliding
		// menu.
		getSlidingMenu().setTouchmodeMarginThreshold(
				(int) MainApplication.getContext().getResources()
						.getDimension(R.dimen.sliding_menu_margin));
		setContentView(R.layout.activity_listings_grid);

		loadContents();

	}
	
	// Initialization is deferred slightly by posting it with a delay
	public void loadContents(){
		// The 50 ms post runs after onCreate and after the first onResume. That is why onResume
		// and the update helpers check for null fields before touching them.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				initializeTabs();
				secondaryLoader = findViewById(R.id.secondaryLoader);
				mainLoader = findViewById(R.id.mainLoader);
				optionsAdapter = new CustomOptionsViewAdapter(
						R.layout.options_view_listings_grid);
				channelOptionsAdapter = new CustomOptionsViewAdapter(
						R.layout.options_view_grid_channel, true);
				channelOptionsAdapter.setHighlight(false);

				// Initialize adapter and load first page data
				gridAdapter = ListingsGridDataAdapter.getInstance();
				// Start of today in channel-lineup time, converted to UTC. It is the reference
				// date for page indexes.
				startDate = DateTimeUtility.convertChannelLineUpToUTC(DateTimeUtility.getDayStartDate(DateTimeUtility.getNow()));
				// First registration uses index 0 for sort and filter and both toggles off.
				// onResume later passes the tabs' actual state instead.
				gridAdapter.addHandler(ListingsGridActivity.this, startDate, 0,
						0, false, false);
				// Picks the page that contains the current UTC time, so the grid opens on "now".
				currentPage = gridAdapter.getPageIndex(DateTimeUtility.utcNow());

				// Setup view and set adapters
				mainList = (FlippingListView) findViewById(R.id.mainList);
				// One ListingsGridAdapter object serves as the row adapter, the paging adapter and
				// the scroll listener.
				mAdapter = new ListingsGridAdapter(
						ListingsGridActivity.this, gridAdapter);
				mainList.setAdapter(mAdapter);
				mainList.setPagingAdapter(mAdapter);
				mainList.setOnScrollListener(mAdapter);
				mainList.setOptionsAdapter(ListingsGridActivity.this);
				tabBar = (CustomTabBar) findViewById(R.id.customTabBar);
				// initializeTabs has already filled tabItems at the top of this runnable, so the
				// tab bar can query them here.
				tabBar.setAdapter(ListingsGridActivity.this);
				mAdapter.setPageIndex(currentPage);
			}
		}, 50);
	
	}

	// Callback from async handler for the grid data provider
	@Override
	public void onComplete(Boolean condition, String msg) {

		// true means the grid data loaded. Either branch hides both loaders.
		if (condition) {
			// The data adapter may call back off the main thread, so all view work is posted to
			// the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					notifyDataSetChanged();
					secondaryLoader.setVisibility(View.GONE);
					mainLoader.setVisibility(View.GONE);
				}
			});

		} else {
			final String message = msg;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The alert needs a live window, so it is skipped once the activity is
					// finishing.
					if (!isFinishing()) {
						Utils.showAlert(ListingsGridActivity.this, message);
					}
					secondaryLoader.setVisibility(View.GONE);
					mainLoader.setVisibility(View.GONE);
				}
			});
			

		}
	}

	// Refreshing the data set will refresh the view in ListingsGridAdapter
	public void notifyDataSetChanged() {
		// The count is set before notifying, so the list's row count matches the channel count
		// after a sort or filter change.
		mAdapter.setCount(gridAdapter.getChannelCount());
		mAdapter.notifyDataSetChanged();

		// After new data arrives, secondary data for the visible rows is requested again.
		initialFetch();
	}

	//Just a helper for invalidating the views in the adapter
	public void invalidateViews(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mainList.invalidateViews();
			}
		});	
	}
	
	// Called when the grid moves to another page
	public void OnPageChanged(int page, boolean next, boolean animation) {
		// A recordings sync is attempted on every page turn.
		SynchronizationService.tryRecordingsSync();
		tabBar.refreshTitle();
		optionsAdapter.hideViewWithoutToggle();
		// Keeps the channel options panel in step with the new time slot, while the program panel
		// is simply hidden.
		channelOptionsAdapter.modifyTimeSlot(page);
		invalidateViews();
		currentPage = page;

		// Check if grid data is there. If not show spinner.
		gridAdapter.getGridData(currentPage);
		if (!gridAdapter.isGridDataAvailable(currentPage)) {

			// The loader slides only if it is already on screen and the move is animated. Going
			// forward slides toward the left, going back slides toward the right.
			if (secondaryLoader.isShown() && animation) {
				ViewSwitcher loader = ((ViewSwitcher) secondaryLoader);
				if (next) {
					loader.setInAnimation(ListingsGridActivity.this,
							R.anim.slide_in_right_options);
					loader.setOutAnimation(ListingsGridActivity.this,
							R.anim.slide_out_left_options);
					loader.showNext();
				} else {
					loader.setInAnimation(ListingsGridActivity.this,
							R.anim.slide_in_left_options);
					loader.setOutAnimation(ListingsGridActivity.this,
							R.anim.slide_out_right_options);
					loader.showPrevious();
				}
			}

			secondaryLoader.setVisibility(View.VISIBLE);
		} else {
			secondaryLoader.setVisibility(View.GONE);

			// Data is already present, so secondary data is fetched at once instead of waiting for
			// onComplete.
			initialFetch();

		}
	}

	// Simply uses the listView's internal bookkeeping for scroll position and
	// asks ListingsGridAdapter to fetch secondary data for that range of
	// indices
	public void initialFetch() {

		// The 600 ms delay gives the list time to lay out after a data change, so the first and
		// last visible positions reflect the new rows.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Fetch secondary data for the first range
				int start = mainList.getFirstVisiblePosition();
				int end = mainList.getLastVisiblePosition();
				mAdapter.fetchSecondaryData(start, end);
			}
		}, 600);

	}

	public CustomOptionsViewAdapter getProgramOptionsAdapter() {
		return optionsAdapter;
	};

	public CustomOptionsViewAdapter getChannelOptionsAdapter() {
		return channelOptionsAdapter;
	};

	// We show accurate options based on the X co-ordinate of the click event.
	// If it is the primary view we show the specific options and if it is the
	// overlay, we can populate the options based on which program was clicked
	// in the overlay
	@Override
	public void showOptionsView(int position, float X) {
		LogService.d("OPTIONS", "Clicked for options: " + position + " - " + X);
		// X is measured across the whole row. A click left of the channel column width counts as a
		// channel click, and anything right of it falls on the program overlay.
		float CHANNEL_WIDTH = (float) (getResources()
				.getDimension(R.dimen.grid_channel_width));

		// An advertisement
		if (Utils.isAdvertiseIndex(position))
			// Since all the advertise ad is maintained in ListingsGridAdapter,
			// we delegate it to that class
			mAdapter.getAdvertiseAdapter().onAdvertiseClicked(this, position);
		else {
			View view = null;

			// The row view is found by offset from the first visible row. For example, position 12
			// with row 10 first visible gives child 2.
			try {
				// Get view of the options button
				view = mainList.getChildAt(position
						- mainList.getFirstVisiblePosition());
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Channel is clicked
			if (X < CHANNEL_WIDTH) {
				LogService.d("OPTIONS", "Channel options clicked.");
				try {

					// The channel model
					Channel channel = gridAdapter.getPrimaryItem(position);
					int timeSlot = mAdapter.getPageIndex();

					// Close option view if its open, else open it
					if (optionsAdapter.getOptionsState() != null)
						optionsAdapter.hideView();
					else
						channelOptionsAdapter.onClick(mainList, view, position,
								null, channel.getChannelNo(),
								String.valueOf(channel.getSourceId()),
								timeSlot,
								gridAdapter.getStartDate(),
								GatewayDataType.GatewayDataType_CHANNEL);

				} catch (Exception e) {
					e.printStackTrace();

				}

			}
			else{

				try {

					// Shifts X to start at the left edge of the program overlay.
					X -= CHANNEL_WIDTH;

					// Close option view if its open, else open it
					if (channelOptionsAdapter.getOptionsState() != null)
						channelOptionsAdapter.hideView();
					else {
						String programUrl = null, title = null, id = null;
						GatewayDataType type = GatewayDataType.GatewayDataType_TV;
						// Get the overlay and find the program that was clicked
						// based on x co-ordinate and the total widths
						int timeSlot = mAdapter.getPageIndex();
						GridChannel longChannel = gridAdapter.getSecondaryListingsItem(position,timeSlot);	
						// Each secondary listing item holds 8 pages, and this is the page's place
						// within it. For example, page 13 gives index 5, and that slot starts 150
						// minutes into the item.
						int timeIndex = timeSlot % 8;
						List<GridProgram> programs = longChannel
								.getPrograms(timeIndex);
						GridProgram clickedProgram = null;
						GridProgram otherProgram = null;

						// Views that need highlighting
						ViewSwitcher switcher = (ViewSwitcher) view
								.findViewById(R.id.flipper);
						ViewGroup viewF = (ViewGroup) switcher
								.getCurrentView();
						ViewGroup program1 = (ViewGroup) viewF
								.findViewById(R.id.program1);
						ViewGroup program2 = (ViewGroup) viewF
								.findViewById(R.id.program2);
						ViewGroup clickedView = program1;
						ViewGroup otherView = program2;
						

						if (programs.size() > 0)
							clickedProgram = programs.get(0);

						// Find out which program was clicked based on
						// co-ordinates
						if (programs.size() > 1) {

							// scale is the click's fraction of the overlay width, from 0 at its
							// left edge to 1 at its right.
							float scale = X
									/ (view.getWidth() - CHANNEL_WIDTH); // X
																			// value
							float offsetPosition = programs.get(1).getOffset()
									.intValue()
									- timeIndex * 30; // offset in minutes within the slot
							float width = offsetPosition / 30.0f;

							// Snaps the split between the two program cells to a third, two thirds
							// or a half. For example, a second program starting 20 minutes into
							// the slot gives 0.667, which snaps to 0.66. Zero, negative, middle
							// and over-1 values all fall back to 0.5.
							if (width > 0 && width <= 0.34)
								width = 0.33f;
							else if (width >= 0.65 && width <= 1)
								width = 0.66f;
							else
								width = 0.5f;

							// For example, with the split at 0.66, a click at scale 0.7 picks the
							// second program. The view references are swapped so clickedView
							// always points at that program's cell.
							if (scale > width) {
								clickedProgram = programs.get(1);
								otherProgram = programs.get(0);

								program1 = (ViewGroup) viewF
										.findViewById(R.id.program2);
								program2 = (ViewGroup) viewF
										.findViewById(R.id.program1);
								clickedView = program1;
								otherView = program2;

							} else
								otherProgram = programs.get(1);

						}
						
						
						if (clickedProgram != null) {

							programUrl = clickedProgram.getDetailsUrl();
							title = clickedProgram.getTitle();

							// A type of 2 selects the movie data type; every other value stays TV.
							if ((Integer.class.cast(clickedProgram.getType()))
									.intValue() == 2) {
								type = GatewayDataType.GatewayDataType_MOVIE;
							}

							// The program id is the default. For TV programs a non-null series id
							// replaces it, so series-level options act on the series.
							try {
								id = clickedProgram.getId();
							} catch (Exception exc) {

							}
							try {
								String seriesId = clickedProgram
										.getSeriesId();
								if (type == GatewayDataType.GatewayDataType_TV
										&& seriesId != null) {
									id = seriesId;
								}
							} catch (Exception exc) {

							}

							Integer clickedColor = mAdapter
									.getBackgroundFilterColor(clickedProgram
											.getType());
							Integer otherColor = null;
							
							if (otherProgram != null) {
								otherColor = mAdapter
										.getBackgroundFilterColor(otherProgram
												.getType());
							}
							
							// Programs without a filter color fall back to the row's stripe color,
							// which is even or odd by position.
							if (clickedColor == null)
								clickedColor = position % 2 == 0 ? R.color.listRowEven : R.color.listRowOdd;
							
							if (otherColor == null)
								otherColor = position % 2 == 0 ? R.color.listRowEven : R.color.listRowOdd;
							
							// Set backgrounds for flipper views
							clickedView
									.setBackground(ThemeService
											.getOptionsDrawableHighlight(clickedColor));
							otherView.setBackgroundColor(ThemeService.getColor(otherColor));
							
							
							
							highLightProgramView(clickedView, true);
							highLightProgramView(otherView, false);

						}

						// Runs even when no program was found. In that case the URL, title and id
						// stay null and the type stays TV.
						optionsAdapter.onClick(mainList, view, position,
								programUrl, title, id, type);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				
			}

		}

	};
	
	/**
	 * Enables or disables only the direct TextView children, not nested ones. Any exception is
	 * dropped, so a missing cell leaves the text unchanged.
	 */
	private void highLightProgramView(ViewGroup view, boolean enabled){
		try{
			for (int i = 0; i < view.getChildCount(); i++) {
				View v  = view.getChildAt(i);
				if(v instanceof TextView)
					((TextView) v).setEnabled(enabled);
			}
		}
		catch(Exception exc){}
		
	}

	// Tabbar related methods for UI and filter events

	public void initializeTabs() {
		// Tab order is fixed here. TabItemSelected and onResume reach tabs by positions 0–3, so
		// reordering must update both of them.
		tabItems.add(new TabBarItem(getResources()
				.getString(R.string.by_channel), true, 0, false, 0));
		tabItems.add(new TabBarItem(getResources().getString(R.string.all),
				true, 0, false, 0));
		tabItems.add(new TabBarItem(getResources()
				.getString(R.string.favorites), false, 0, false, 2));
		tabItems.add(new TabBarItem(getResources().getString(R.string.hd),
				false, 0, false, 3));

		String[] orderList = getResources().getStringArray(
				R.array.grid_ordering_types);
		String[] typeList = getResources().getStringArray(
				R.array.grid_filter_types);

		// Tab 0 is the sort dropdown and tab 1 the color filter dropdown. Tab 1's first entry has
		// no color swatch, as its present-list shows.
		tabItems.get(0).setDropDownList(orderList);
		tabItems.get(1).setDropDownList(typeList);
		tabItems.get(1)
				.setDropDownColorList(
						new int[] { R.color.navy_blue,
								R.color.kids, R.color.lifestyle,
								R.color.movies, R.color.music,
								R.color.news, R.color.sports });
		tabItems.get(1).setDropDownColorPresentList(
				new boolean[] { false, true, true, true, true, true, true });
		tabItems.get(1).isColorListPresent = true;

	}
	
	@Override
	public void TabBarAnimated(boolean opened, boolean start) {
		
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
	public void TabItemSelected(int position, int index) {
		SynchronizationService.tryRecordingsSync();
		TabBarItem tab = tabItems.get(position);
		// A dropdown tab takes the chosen entry as its title. A toggle tab flips itself and clears
		// every other tab that shares its group.
		if (tab.isDropDown) {
			tab.tabTitle = tab.dropDownList[index];
			tab.selectedIndex = index;
		} else {
			for (TabBarItem etab : tabItems) {

				if (etab.tabGroup == tab.tabGroup) {
					if (etab == tab)
						tab.isSelected = !tab.isSelected;
					else
						etab.isSelected = false;
				}

			}
		}

		// Sort, favorites and HD changes call refresh on the data adapter and close both panels. A
		// color filter change only notifies the list.
		switch (position) {

		case 0: // Order criteria selection
			gridAdapter.setOrderCriteria(index);
			gridAdapter.refresh();
			notifyDataSetChanged();
			channelOptionsAdapter.hideViewWithoutToggle();
			optionsAdapter.hideViewWithoutToggle();
			break;

		case 1: // Filter criteria selection
			gridAdapter.setColorFilter(index);
			notifyDataSetChanged();
			break;

		case 2: // Only favorites
			gridAdapter.setFavFilter(tab.isSelected);
			gridAdapter.refresh();
			notifyDataSetChanged();
			channelOptionsAdapter.hideViewWithoutToggle();
			optionsAdapter.hideViewWithoutToggle();
			break;

		case 3: // Only HD
			gridAdapter.setHdFilter(tab.isSelected);
			gridAdapter.refresh();
			notifyDataSetChanged();
			channelOptionsAdapter.hideViewWithoutToggle();
			optionsAdapter.hideViewWithoutToggle();
			break;

		}

	}

	@Override
	public View getTitleView(ViewGroup parentView) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.tabview_grid_title,
				parentView, false);
		TextView weekDay = (TextView) itemView.findViewById(R.id.weekDay);
		TextView Day = (TextView) itemView.findViewById(R.id.Day);
		TextView Time = (TextView) itemView.findViewById(R.id.time);
		View datePickerToggler = itemView
				.findViewById(R.id.datePickerToggler);

		// The title shows the weekday, day of month and half-hour caption for the current page.
		// time30Index indexes the time_intervals array.
		Integer pageIndex = mAdapter.getPageIndex();
		Date pageDay = gridAdapter.getPageDateInCLT(pageIndex);
		String[] timeItems = getResources().getStringArray(
				R.array.time_intervals);
		int time30Index = DateTimeUtility.getTimeSlotIndex(pageDay);
		String time30IntervalCaption = timeItems[time30Index];

		weekDay.setText(DateTimeUtility.getDayOfWeek(pageDay, "EEE"));
		Day.setText(DateTimeUtility.getDayOfMonth(pageDay, "d"));
		Time.setText(time30IntervalCaption);

		datePickerToggler.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tapping the toggler shows the picker when there is none or it is gone, and
				// removes it when it is visible.
				if (datePicker != null && datePicker.getVisibility() != View.GONE)
					hideDatePicker();
				else
					showDatePicker();

			}
		});
		return itemView;
	}

	@Override
	public void TabBarToggled(boolean isOpened) {
		hideDatePicker();
	}

	private void showDatePicker() {
		int position = mAdapter.getPageIndex();
		// Opens at the grid's start date and the current page's date, and a selection moves the
		// grid to the chosen page.
		datePicker = new CustomDatePicker(this,
				gridAdapter.getStartDate(),
				gridAdapter.getPageDate(position),
				new CustomDatePicker.DatePickerAdapter() {

					@Override
					public void onDateSelected(Date date, int dayIndex,
							int timeIndex, boolean isOneDatePicker) {
						// Example: day 1 and slot 3 give page 51. The other path adds whole days
						// and 30-minute steps to the date, converts that to the nearest UTC time
						// and looks up its page.
						if (isOneDatePicker) {
							currentPage = dayIndex * 48 + timeIndex;
						} else {
							Date newDate = new Date(
									date.getTime()
											+ dayIndex
											* 24 * 60 * 60 * 1000
											+ timeIndex
											* 30 * 60 * 1000);
							int newPageIndex = gridAdapter
									.getPageIndex(DateTimeUtility.convertChannelLineUpToNearestUTC(newDate));
							currentPage = newPageIndex;
						}
						mAdapter.setPageIndex(currentPage);
					}
				});
	}

	private void hideDatePicker() {
		if (datePicker != null)
			datePicker.remove();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Null on the first resume, because the delayed setup has not run yet. Later resumes
		// re-register with the tabs' sort, filter and toggle state.
		if (gridAdapter!=null) {
			gridAdapter.addHandler(this, startDate,
					getTabBarItem(0).selectedIndex,
					getTabBarItem(1).selectedIndex,
					getTabBarItem(2).isSelected, getTabBarItem(3).isSelected);
		}

		if (gridAdapter!=null){
			// Sets the page index again only when the current page has no data.
			if(!gridAdapter.isGridDataAvailable(currentPage))
				mAdapter.setPageIndex(currentPage);
			updateRecordingInfo();
			updateFavoriteInfo();
		}

		// The three receivers registered here are unregistered in onPause, so updates arrive only
		// while the activity is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver,
				new IntentFilter("fav_update_event"));

		LocalBroadcastManager.getInstance(this).registerReceiver(
				mChannelMessageReceiver,
				new IntentFilter("fav_channel_update_event"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mRecordingMessageReceiver,
				new IntentFilter("recordingSync"));

	}

	// Receives "fav_update_event" broadcasts
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String id = intent.getStringExtra("id");
			// The extras are only logged; every favorite broadcast triggers the same refresh of
			// both option panels.
			int type = intent.getIntExtra("type", -1);
			boolean itemFavorited = intent.getBooleanExtra("wasAdded", true);
			boolean isSuccess = intent.getBooleanExtra("callSucceeded", true);
			LogService.d("FAVORITE", "GridActivity received message in broadcast receiver. Type:" + type + " Callsucceeded: "
					+ isSuccess + " wasAdded:" + itemFavorited + " id:" + id);
			updateFavoriteInfo();
		}
	};

	private void updateFavoriteInfo() {
		// Both options adapters are created before mainList in the delayed setup, so a non-null
		// mainList means they exist.
		if (mainList != null) {
			optionsAdapter.updateFavInOptionsView();
			channelOptionsAdapter.updateFavInOptionsView();
		}
	}

	// Receives "fav_channel_update_event" broadcasts
	private BroadcastReceiver mChannelMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			updateFavoriteInfo();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mChannelMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mRecordingMessageReceiver);
	}

	private BroadcastReceiver mRecordingMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateRecordingInfo();
		}
	};

	private void updateRecordingInfo() {
		// gridAdapter and mAdapter are set in the same setup runnable, so this check also covers
		// mAdapter and mainList. Clearing the recordings cache before invalidating makes redrawn
		// rows read fresh recording state.
		if (gridAdapter != null) {
			mAdapter.clearRecordingsCache();
			mainList.invalidateViews();
			initialFetch();
		}
	}

}
