/*
 * Shows the user's favorite movies, TV programs and celebrities in one list, with three tabs; the
 * list's adapter is replaced whenever a tab is selected. On the first resume a favorites sync is
 * started, and the list stays empty until a local "fav_update_event" broadcast reports that the
 * sync succeeded or failed. The same receiver applies single added or removed favorites to the
 * selected tab's adapter. Once scrolling stops, future airing counts for the visible rows are
 * requested on background threads; outstanding requests are tracked in pendingRequests and results
 * are stored in airingsCache by setItem and onError.
 */
package com.brivoto.totalguide;

import static com.brivoto.totalguide.models.GatewayDataType.GatewayDataType_CELEBRITY;
import static com.brivoto.totalguide.models.GatewayDataType.GatewayDataType_MOVIE;
import static com.brivoto.totalguide.models.GatewayDataType.GatewayDataType_TV;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.adapters.FavAdapter;
import com.brivoto.totalguide.adapters.FavoriteCelebrityAdapter;
import com.brivoto.totalguide.adapters.FavoriteProgramAdapter;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.FavoriteHandler;
import com.brivoto.totalguide.handlers.FutureAiringResponseHandler;
import com.brivoto.totalguide.handlers.FutureAiringResponseHandler.AiringsCount;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.ICastProgramGenericModel;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.FavoritesService;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.ui.CustomTabBar;
import com.brivoto.totalguide.ui.CustomTabBar.TabBarAdapter;
import com.brivoto.totalguide.ui.CustomTabBar.TabBarItem;
import com.brivoto.totalguide.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MyFavoritesActivity extends BaseActivity implements TabBarAdapter,
		ItemDataHandler<Program> {

	private CustomTabBar mCustomTabBar;
	private ArrayList<TabBarItem> tabItems = new ArrayList<TabBarItem>();
	private LayoutInflater inflater;
	/**
	 * Maps an item id to the request id that RequestService returned for its airing request while
	 * that request is outstanding. An id present here is not requested again, and its entry is
	 * removed when a response arrives or when requests are cancelled.
	 */
	private ConcurrentHashMap<String, Integer> pendingRequests;
	private int defaultImageId;
	private ListView list;
	private View loader;
	/**
	 * True from the start of the favorites sync until the receiver gets its result. While it is
	 * true, loadDataFromSelection only refreshes the title and attaches no adapter.
	 */
	private boolean syncCallInProgress;
	private boolean justCreated;
	/**
	 * Null until the first tab load, and replaced with a new instance on every load, so it always
	 * belongs to the tab that was last loaded.
	 */
	private FavAdapter<?> adapter;
	/**
	 * Together with listVisibleCount this gives the first range a new ScrollListener fetches: rows
	 * 0 to 1 inclusive, that is two rows.
	 */
	private Integer listPosition = 0;
	private Integer listVisibleCount = 1;
	/**
	 * Maps an item id to its number of future airings; 0 is stored when the server reports no
	 * data.
	 */
	private ConcurrentHashMap<String, Integer> airingsCache;
	private ScrollListener scrollListener;

	public MyFavoritesActivity() {
		super(R.string.fav);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Tabs must exist before the tab bar gets this activity as its adapter, because
		// getTabCount and getTabBarItem read tabItems.
		initializeTabs();

		setContentView(R.layout.activity_my_favorites);
		getSlidingMenu().setTouchModeAbove(0);

		mCustomTabBar = (CustomTabBar) findViewById(R.id.customTabBar);
		// More options stay disabled and invisible until the receiver gets a sync success or
		// error, which enables and shows them.
		mCustomTabBar.setEnabledMoreOptions(false);
		mCustomTabBar.setVisibleMoreOptions(View.INVISIBLE);
		mCustomTabBar.setAdapter(this);
		pendingRequests = new ConcurrentHashMap<String, Integer>();

		list = (ListView) findViewById(R.id.fav_list);
		loader = findViewById(R.id.fav_loader);
		airingsCache = new ConcurrentHashMap<String, Integer>();
		loader.setVisibility(View.VISIBLE);
		mCustomTabBar.refreshTitle();
		justCreated = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume is skipped here because the sync started below loads the list once its
		// result arrives.
		if (adapter != null && adapter.isDataSetChangedFromMasterData()
				&& !justCreated) {
			Utils.removeAlert(this);
			showLoader();
			adapter.reloadFromMasterData();
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver,
				new IntentFilter("fav_update_event"));

		// The first resume starts the favorites sync instead of reloading, and a later resume
		// starts it again if its result was not received; loadDataFromSelection does nothing
		// until the receiver gets syncSuccess or syncError and clears syncCallInProgress.
		if (justCreated || syncCallInProgress) {
			FavoritesService.initialize();
			syncCallInProgress = true;
		}
		justCreated = false;
	}

	@Override
	public void onPause() {
		// The receiver is registered only between onResume and onPause, so broadcasts sent while
		// the activity is paused are not received.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		super.onPause();
	}

	public void showLoader() {
		loader.setVisibility(View.VISIBLE);
	}

	public void removeLoader() {
		loader.setVisibility(View.INVISIBLE);
	}

	/**
	 * The order of tabs fixes the indexes used elsewhere: 0 movies, 1 TV, 2 celebrities, both in
	 * loadDataFromSelection and in the receiver's tabItems.get calls.
	 */
	public void initializeTabs() {
		tabItems.add(new TabBarItem(getResources().getString(R.string.movies),
				false, 0, true, 0));
		tabItems.add(new TabBarItem(getResources().getString(R.string.tv),
				false, 0, false, 0));
		tabItems.add(new TabBarItem(getResources()
				.getString(R.string.celebrities), false, 0, false, 0));

	}

	/**
	 * Returns the title of the first selected tab, or null when no tab is selected.
	 */
	private String getTabTitle() {
		for (TabBarItem eachItem : tabItems) {
			if (eachItem.isSelected) {
				return eachItem.tabTitle;
			}
		}
		return null;
	}

	/**
	 * The selected tab's position in tabItems picks the loader; for example, with TV selected the
	 * loop reaches it at count 1 and calls loadTV.
	 */
	private void loadDataFromSelection() {
		mCustomTabBar.refreshTitle();
		if (!syncCallInProgress) {
			loader.setVisibility(View.VISIBLE);
			int count = 0;
			for (TabBarItem eachItem : tabItems) {
				if (eachItem.isSelected) {
					switch (count) {
					case 0:
						loadMovies();
						break;
					case 1:
						loadTV();
						break;
					case 2:
						loadCelebs();
						break;
					default:
						break;
					}
				}
				count++;
			}
		}
	}

	public void initializeScrollListener() {
		scrollListener = new ScrollListener();
		list.setOnScrollListener(scrollListener);
	}

	public int getDefaultImageId() {
		return defaultImageId;
	}

	/**
	 * defaultImageId is set before the new adapter is attached, so getDefaultImageId matches the
	 * tab being shown; the boolean passed to the program adapter is true for movies and false for
	 * TV.
	 */
	private void loadMovies() {

		defaultImageId = R.drawable.pl_movie_lg;
		adapter = new FavoriteProgramAdapter(this, true);
		list.setAdapter(adapter);
	}

	private void loadTV() {

		defaultImageId = R.drawable.pl_tv_lg;
		adapter = new FavoriteProgramAdapter(this, false);
		list.setAdapter(adapter);
	}

	private void loadCelebs() {

		defaultImageId = R.drawable.pl_celebrity_lg;
		adapter = new FavoriteCelebrityAdapter(this);
		list.setAdapter(adapter);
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
		View itemView = inflater.inflate(R.layout.tabview_base_title, container,
				false);
		TextView title = (TextView) itemView.findViewById(R.id.tabBarTitle);
		title.setText(getTabTitle());
		return itemView;
	}

	@Override
	public void TabBarToggled(boolean isOpen) {

	}

	@Override
	public void TabBarAnimated(boolean isOpen, boolean isStart) {

	}

	/**
	 * Marks only the tapped position as selected and clears all others. Example: TV selected and
	 * Movies (0) tapped gives Movies selected, TV cleared, alreadySelected false, so loadMovies
	 * runs. Tapping the tab that is already selected reloads nothing.
	 */
	@Override
	public void TabItemSelected(int position, int listIndex) {

		int count = 0;
		boolean alreadySelected = false;
		for (TabBarItem eachItem : tabItems) {
			if (count == position) {
				if (eachItem.isSelected) {
					alreadySelected = true;
				} else {
					eachItem.isSelected = true;
				}
			} else {
				eachItem.isSelected = false;
			}
			count++;
		}

		if (!alreadySelected) {
			loadDataFromSelection();
		}
	}

	/** Class declaration for receiving messages from broadcast receiver. */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String id = intent.getStringExtra("id");
			// A missing type gives -1, and missing wasAdded or callSucceeded extras count as true.
			int type = intent.getIntExtra("type", -1);
			boolean wasAdded = intent.getBooleanExtra(
					"wasAdded", true);
			boolean callSucceeded = intent.getBooleanExtra(
					"callSucceeded", true);
			LogService.d("FAVORITE", "Received message in broadcast receiver. "
					+ "Id:" + id + " "
					+ "Type:" + type + " "
					+ "Callsucceeded: " + callSucceeded
					+ " " + "wasAdded:" + wasAdded);

			boolean syncSuccess = intent.getBooleanExtra(
					"syncSuccess", false);

			boolean syncError = intent.getBooleanExtra(
					"syncError", false);

			/*
			 * Sync results reload the selected tab (or show an alert when no
			 * favorite data is present after a sync error). A single favorite
			 * update is applied to the adapter only when its type belongs to
			 * the currently selected tab: added items are fetched if not yet
			 * listed, removed items are dropped from the adapter.
			 */
			if (syncSuccess) {

				syncCallInProgress = false;
				mCustomTabBar.setEnabledMoreOptions(true);
				mCustomTabBar.setVisibleMoreOptions(View.VISIBLE);
				loadDataFromSelection();

			} else if (syncError) {

				syncCallInProgress = false;
				mCustomTabBar.setEnabledMoreOptions(true);
				mCustomTabBar.setVisibleMoreOptions(View.VISIBLE);
				removeLoader();
				if (UserProfileService.isFavDataPresent()) {
					loadDataFromSelection();
				} else {
					Utils.showAlert(
							MyFavoritesActivity.this,
							MainApplication
									.getContext()
									.getResources()
									.getString(
											R.string.server_error));
				}

			} else if (callSucceeded) {
				ResponseHandler handler = null;

				// type is used as an ordinal of GatewayDataType.
				switch (GatewayDataType.values()[type]) {
				case GatewayDataType_MOVIE:
				case GatewayDataType_TV:
					// A handler is built only when the item type matches the selected tab, so the
					// cast matches the adapter built by loadMovies or loadTV.
					if (adapter != null
							&& ((tabItems.get(0).isSelected && GatewayDataType
									.values()[type]

									.equals(GatewayDataType_MOVIE)) || (tabItems
									.get(1).isSelected && GatewayDataType
									.values()[type].equals(GatewayDataType_TV)))) {
						handler = new FavoriteHandler<>(
								(FavoriteProgramAdapter) adapter);
					}
					break;
				case GatewayDataType_CELEBRITY:
					if (adapter != null && (tabItems.get(2).isSelected)
							&& GatewayDataType.values()[type]
									.equals(GatewayDataType_CELEBRITY)) {
						handler = new FavoriteHandler<>(
								(FavoriteCelebrityAdapter) adapter);
					}
					break;
				default:
					break;
				}

				// The same type-to-tab test guards both branches, so updates for a tab that is not
				// shown are ignored.
				if (adapter != null
						&& ((tabItems.get(0).isSelected && GatewayDataType
								.values()[type]
								.equals(GatewayDataType_MOVIE))
								|| (tabItems.get(1).isSelected && GatewayDataType
										.values()[type]
										.equals(GatewayDataType_TV)) || (tabItems
								.get(2).isSelected && GatewayDataType
								.values()[type]
								.equals(GatewayDataType_CELEBRITY)))) {
					if (wasAdded) {
						Set<String> idList = new HashSet<String>();
						idList.add(id);

						if (handler != null) {
							// A one-element request is sent only when the id is not listed yet
							// (-1), so a repeated add broadcast does not fetch or duplicate the
							// item.
							if (adapter.getItemIdPosition(id) == -1) {
								if (tabItems.get(2).isSelected) RequestService.getFavoriteCeleb(handler, idList);
								else RequestService.getFavoriteProgram(handler, idList);
							}
						}

					} else {
						adapter.removeItem(id);
					}
				}
			} else {
				// A failed single favorite call only redraws the current rows.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	};

	/**
	 * Only drops the bookkeeping entry and does not cancel anything; a later idle scroll may
	 * request the id again if it is not cached by then.
	 */
	public void cancelSingleRequest(String id) {

		if (pendingRequests.get(id) != null) {
			pendingRequests.remove(id);
		}
	}

	/**
	 * Cancels all pending airing requests on a background thread.
	 */
	public void cancelRequests() {

		// The entries are dropped here, before the caller's fetch starts, so that the fetch sends
		// its own requests and only the earlier ones are cancelled. ConcurrentHashMap allows
		// removing entries while iterating its key set without ConcurrentModificationException.
		final ArrayList<Integer> rids = new ArrayList<Integer>();
		for (String id : pendingRequests.keySet()) {
			Integer rid = pendingRequests.remove(id);
			if (rid != null) {
				rids.add(rid);
			}
		}
		// Cancellation runs off the calling thread; any exception is printed and stops cancelling
		// the remaining ids.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					for (Integer rid : rids) {
						RequestService.cancelDataRequestById(rid);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	public void updateAiringsCache(String id, int size) {
		airingsCache.put(id, size);
	}

	/**
	 * Returns -1 for a null id or an id with no cached count, so callers can tell "unknown" apart
	 * from a cached 0.
	 */
	public int getAiringsFromCache(String id) {
		return ((id == null) || (airingsCache.get(id) == null) ? -1
				: airingsCache.get(id));
	}

	/**
	 * Its constructor cancels earlier airing requests and fetches the rows from listPosition to
	 * listPosition + listVisibleCount.
	 */
	private class ScrollListener implements OnScrollListener {

		public ScrollListener() {
			try {
				cancelRequests();
				fetchAirings(listPosition, listPosition + listVisibleCount);
			} catch (Exception e) {

			}
		}

		/**
		 * Requests the inclusive range on a new thread for each call. Items that are already
		 * cached or pending are skipped, and an exception for one row is printed and does not stop
		 * the rest.
		 */
		public void fetchAirings(final int fvisibleItem, final int lvisibleItem) {
			Thread thread = new Thread() {
				@Override
				public void run() {

					try {
						for (int i = fvisibleItem; i <= lvisibleItem; i++) {
							try {
								ICastProgramGenericModel currentItem = (ICastProgramGenericModel) adapter
										.getItem(i);
								String id = currentItem.getId();
								if (id != null
										&& airingsCache.get(id) == null
										&& pendingRequests.get(id) == null) {
									int rid;
									// Tab 2 (celebrities) uses the celebrity airing request; the
									// other tabs hold programs. onError casts the request's user
									// data back to the item id.
									if (!tabItems.get(2).isSelected) {
										rid = RequestService
												.getProgramAiring(
												new FutureAiringResponseHandler(
														MyFavoritesActivity.this),
												id, id, false);
									} else {
										rid = RequestService
												.getCelebAiring(
												new FutureAiringResponseHandler(
														MyFavoritesActivity.this),
												id, id);
									}

									pendingRequests.put(id, rid);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			};
			thread.start();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Requests are made only when scrolling stops, since onScroll is empty. Example: rows
			// 5 to 12 visible gives fetchAirings(5, 12), which covers 8 rows.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				Integer fvisibleItem = view.getFirstVisiblePosition();
				Integer lvisibleItem = view.getLastVisiblePosition();
				fetchAirings(fvisibleItem, lvisibleItem);
			}

		}

	}

	@Override
	public void setItem(Program item, Object userData) {

		// userData carries the item id and airing count; item is not read. The count is cached and
		// the adapter refreshed before the pending entry is dropped.
		final AiringsCount airingsCount = (AiringsCount) userData;
		updateAiringsCache(airingsCount.id, airingsCount.count);
		if (adapter != null) {
			adapter.refreshContent();
		}
		cancelSingleRequest(airingsCount.id);
	}

	@Override
	public void onError(BaseResponse result) {

		String requestedId = (String) result.getRequest().getUserData();
		String message = result.getMessage();
		// Only the no-data message is cached, as 0, so that id is not requested again. For other
		// errors only the pending entry is cleared, and the next idle scroll retries the id.
		if (message != null
				&& message.equals(MainApplication.getContext().getString(
						R.string.NO_DATA_AVAILABLE_MESSAGE))) {
			updateAiringsCache(requestedId, 0);
			if (adapter != null) {
				adapter.refreshContent();
			}
		}
		cancelSingleRequest(requestedId);
	}

}
