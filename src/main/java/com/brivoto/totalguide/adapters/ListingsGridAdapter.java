/*
 * Drives a scrolling TV-listings grid in which each row shows a channel's number and logo plus up
 * to two programs from the current page's slot, or an ad image at ad positions. `pageIndex` picks
 * the slot. A horizontal swipe changes it, fills the hidden child of each visible row's
 * `ViewSwitcher` through `refreshHolder` and `setView`, and then flips the row. When scrolling
 * stops, `fetchSecondaryData` requests program details in the background. `onComplete` stores
 * synopses and recording types in two LRU caches keyed by URL, and `setView` reads them on the
 * next redraw. `mContext` must be a `ListingsGridActivity`, because it is cast to one throughout.
 */
package com.brivoto.totalguide.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.ListingsGridActivity;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.Channel;
import com.brivoto.totalguide.models.GridChannel;
import com.brivoto.totalguide.models.GridProgram;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.models.RecordingDetail;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.SynchronizationService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.ui.FlippingListView;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("deprecation")
public class ListingsGridAdapter extends BaseAdapter implements FlippingListView.PagingAdapter, AbsListView.OnScrollListener,
ResponseHandler, AdvertiseAdapter.AdvertiseDataHandler {

	/**
	 * Supplies channel rows, per-page grid data, page bounds and the current color filter.
	 */
	private ListingsGridDataAdapter gridAdapter;
	private Context mContext;
	/**
	 * Current grid page; `pageIndex % 8` selects which slot of a `GridChannel`'s programs is
	 * shown.
	 */
	private int pageIndex = 0;
	/**
	 * Set from outside through `setCount`; it is not derived from `gridAdapter`.
	 */
	private int count = 0;
	private LayoutInflater inflater;
	private Typeface typeface_museosans_300;
	/**
	 * Cleared at the start of a swipe and set again 600 ms later, so swipes that arrive during the
	 * flip animation are ignored.
	 */
	private boolean isSwipeEnabled = true;
	/**
	 * Maps request id to detail URL for detail requests still in flight. Background threads,
	 * response callbacks and cancellation all touch it, which is why it is concurrent.
	 * `containsValue` stops the same URL from being requested twice.
	 */
	private ConcurrentHashMap<Integer, String> requestDetailsMap;
	/**
	 * Detail URL to synopsis, limited to 1000 entries; filled only by `onComplete`.
	 */
	private LruCache<String, String> mDetailsCache;
	/**
	 * Detail URL to recording type, also limited to 1000 entries. A cached `NONE` still counts as
	 * a hit and suppresses refetching.
	 */
	private LruCache<String, GridProgram.Recording> mRecordingCache;

	private AdvertiseAdapter adAdapter;

	private SpannableString newFlag;
	private SpannableString hdFlag;
	/**
	 * Reused for every program cell's description and cleared before each use.
	 */
	private SpannableStringBuilder descriptionBuilder;

	public ListingsGridAdapter(final Context context, final ListingsGridDataAdapter gridDataAdapter){
		mContext = context;
		gridAdapter = gridDataAdapter;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		typeface_museosans_300 = Typeface.createFromAsset(context.getAssets(), "museosans_300-webfont.ttf"); 
		requestDetailsMap = new ConcurrentHashMap<Integer, String>();
		mDetailsCache = new LruCache<String, String>(1000);
		mRecordingCache = new LruCache<String, GridProgram.Recording>(1000);

		// Passes itself as the data handler, so the ad adapter calls `invalidateAdvertise` back
		// here when ads change.
		adAdapter = new AdvertiseAdapter(this);
		
		// Cache new/hd spannable strings once
		newFlag = makeFlag(R.string.new_program_flag);
		hdFlag = makeFlag(R.string.hd_program_flag);
		
		descriptionBuilder = new SpannableStringBuilder();
	}

	/**
	 * Pads the label with non-breaking spaces so the background color extends past the text on
	 * both sides. Every span covers the whole padded string.
	 */
	private SpannableString makeFlag(int stringResource) {
		SpannableString flag = new SpannableString(String.format("\u00a0%s\u00a0",
			MainApplication.getContext().getResources().getString(stringResource)));
		flag.setSpan(new BackgroundColorSpan(ThemeService.getColor(R.color.navy_blue)), 0, flag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		flag.setSpan(new ForegroundColorSpan(Color.BLACK), 0, flag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		flag.setSpan(new StyleSpan(Typeface.BOLD), 0, flag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		flag.setSpan(new RelativeSizeSpan(0.8f), 0, flag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return flag;
	}

	public AdvertiseAdapter getAdvertiseAdapter() {
		return adAdapter;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * Reports a page change that did not come from a swipe, so both flags passed to the activity
	 * are false.
	 */
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
		OnPageChanged(false, false);
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public int getCount() {
		return count;
	}

	/**
	 * May return null; `getView` then blanks the channel number and logo.
	 */
	@Override
	public Channel getItem(int position) {
		return gridAdapter.getPrimaryItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A new row binds its holder to the flipper child currently on screen. The activity's two
	 * option adapters see every bound row before the content is filled in.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if(convertView == null) {
			view = inflater.inflate(R.layout.list_row_listings_grid, parent, false);

			holder = new ViewHolder();

			holder.advertise = (ImageView) view.findViewById(R.id.adImage);

			holder.channelInfo = (ViewGroup) view.findViewById(R.id.channelInfo);
			holder.channelNo = (TextView) view.findViewById(R.id.channelNo);
			holder.channelLogo = (ImageView) view.findViewById(R.id.channelThumbnail);

			holder.flipper = (ViewSwitcher) view.findViewById(R.id.flipper);
			refreshHolder(holder, false);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		((ListingsGridActivity)mContext).getProgramOptionsAdapter().onGetView(position, view);
		((ListingsGridActivity)mContext).getChannelOptionsAdapter().onGetView(position, view);

		// The ad image loads only once grid data for the page is available. In every other case
		// any pending Picasso load is cancelled, so a late image cannot land in a recycled row.
		if(Utils.isAdvertiseIndex(position)) {
			holder.advertise.setVisibility(View.VISIBLE);
			holder.channelInfo.setVisibility(View.GONE);
			holder.flipper.setVisibility(View.GONE);
			if(gridAdapter.isGridDataAvailable(pageIndex)) {
				String imagUrl = adAdapter.getAdvertiseImageUrl(position);
				if(!Utils.isEmpty(imagUrl)) {
					Picasso.with(parent.getContext())
							.load(imagUrl)
							.placeholder(null)
							.into(holder.advertise);
				}
				else {
					Picasso.with(parent.getContext()).cancelRequest(holder.advertise);
					holder.advertise.setImageBitmap(null);
				}

			}
			else {
				Picasso.with(parent.getContext()).cancelRequest(holder.advertise);
				holder.advertise.setImageBitmap(null);
			}
		}
		else {
			holder.advertise.setVisibility(View.GONE);
			holder.channelInfo.setVisibility(View.VISIBLE);
			holder.flipper.setVisibility(View.VISIBLE);
			// A recycled row that previously showed an ad drops the old bitmap.
			holder.advertise.setImageBitmap(null);
		}
		// Channel number and logo are set even on ad rows, where `channelInfo` is hidden.
		Channel channel = getItem(position);

		if(channel != null) {
			holder.channelNo.setText(channel.getChannelNo());
			if(!Utils.isEmpty(channel.getImageUrl())) {
				Picasso.with(parent.getContext())
						.load(channel.getImageUrl())
						.placeholder(null)
						.into(holder.channelLogo);
			}
			else {
				Picasso.with(parent.getContext()).cancelRequest(holder.channelLogo);
				holder.channelLogo.setImageBitmap(null);
			}
		}
		else {
			holder.channelNo.setText("");
			Picasso.with(parent.getContext()).cancelRequest(holder.channelLogo);
			holder.channelLogo.setImageBitmap(null);
		}

		setView(view, holder, position);
		return view;
	}

	/**
	 * Points the holder's program fields at either the displayed flipper child or the hidden one
	 * (`isNext`). The holder therefore always describes exactly one child. Typeface and indicator
	 * padding are reapplied on every call because the two children alternate.
	 */
	private void refreshHolder(ViewHolder holder, boolean isNext) {
		View lcurView;
		if(isNext) {
			lcurView = holder.flipper.getNextView();
		}
		else {
			lcurView = holder.flipper.getCurrentView();
		}
		holder.program1 = (ViewGroup) lcurView.findViewById(R.id.program1);
		holder.program2 = (ViewGroup) lcurView.findViewById(R.id.program2);
		holder.title1 = (TextView) lcurView.findViewById(R.id.title1);
		holder.description1 = (TextView) lcurView.findViewById(R.id.description1);
		holder.title2 = (TextView) lcurView.findViewById(R.id.title2);
		holder.description2 = (TextView) lcurView.findViewById(R.id.description2);

		holder.typebar1 = lcurView.findViewById(R.id.typeBar1);
		holder.typebar2 = lcurView.findViewById(R.id.typeBar2);
		holder.typebarEnd = lcurView.findViewById(R.id.typeBarEnd);

		holder.title1.setTypeface(typeface_museosans_300);
		holder.description1.setTypeface(typeface_museosans_300);
		holder.title2.setTypeface(typeface_museosans_300);
		holder.description2.setTypeface(typeface_museosans_300);
		holder.title1.setCompoundDrawablePadding((int) MainApplication.getContext().getResources().getDimension(R.dimen.grid_rec_indicator_padding));
		holder.title2.setCompoundDrawablePadding((int) MainApplication.getContext().getResources().getDimension(R.dimen.grid_rec_indicator_padding));
	}
	
	/**
	 * Fills the program cells of the holder's current child for the page's slot; the caches supply
	 * descriptions and recording icons when present.
	 */
	private void setView(View view, ViewHolder holder, int position) {
		GridChannel lChannelById = gridAdapter.getSecondaryListingsItem(position, pageIndex);
		holder.typebarEnd.setVisibility(View.VISIBLE);
		holder.typebar1.setVisibility(View.VISIBLE);
		// With no channel data, "off air" appears only once the page's grid data has loaded;
		// before that the cell stays blank.
		if(lChannelById == null) {
			holder.title1.setText("");
			if(gridAdapter.isGridDataAvailable(pageIndex)) {
				holder.title1.setText(MainApplication.getContext().getResources().getString(R.string.offair));
				holder.program1.setVisibility(View.VISIBLE);
			}
			holder.description1.setText("");
			holder.title2.setText("");
			holder.description2.setText("");
			holder.program2.setVisibility(View.GONE);
			holder.typebarEnd.setVisibility(View.GONE);
			holder.typebar1.setBackgroundColor(Color.TRANSPARENT);
			holder.typebar2.setBackgroundColor(Color.TRANSPARENT);
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		else {
			// Rows with data get alternating even and odd backgrounds; rows without data are
			// transparent.
			if (position % 2 == 0) {
				view.setBackgroundColor(MainApplication.getContext().getResources().getColor(R.color.listRowEven));
			} else {
				view.setBackgroundColor(MainApplication.getContext().getResources().getColor(R.color.listRowOdd));
			}
			GridProgram gProgram;
			// Each slot spans 30 offset units, so page 10 gives slot 2, covering offsets 60 to 90.
			int localslotIndex = pageIndex % 8;
			List<GridProgram> prgs = lChannelById.getPrograms(localslotIndex);
			if(prgs.size() > 0) {
				// Edge bars show whether a program continues past the slot. For slot 2, a last
				// program at offset 75 with duration 30 ends at 105, which is past 90, so the end
				// bar is hidden. A first program at offset 50 is before 60, so the start bar
				// becomes invisible while still keeping its space.
				int idx = prgs.get(prgs.size() - 1).getOffset();
				if(prgs.get(prgs.size() - 1).getDuration() + idx > ((localslotIndex + 1) * 30)) {
					holder.typebarEnd.setVisibility(View.GONE);
				}
				if(prgs.get(0).getOffset() < (localslotIndex * 30)) {
					holder.typebar1.setVisibility(View.INVISIBLE);
				}
			}
			if(prgs.size() > 0) {
				gProgram = prgs.get(0);
				descriptionBuilder.clear();
				// Bit 0 adds the NEW flag and bit 1 the HD flag, so a value of 3 gives "NEW HD "
				// followed by any cached synopsis.
				if((gProgram.getBParameter() & 1) > 0) // NEW
					descriptionBuilder.append(newFlag).append(" ");
				if((gProgram.getBParameter() & 2) > 0) // HD
					descriptionBuilder.append(hdFlag).append(" ");
				// A cache miss shows only the flags. The fetch itself happens on the next idle
				// scroll, not here.
				String desc = mDetailsCache.get(gProgram.getDetailsUrl());
				if(desc != null) {
					descriptionBuilder.append(desc);
				}
				holder.title1.setText(gProgram.getTitle());
				holder.title1.setTextColor(ThemeService.getOptionsColorHighlight(R.color.white));
				holder.description1.setText(descriptionBuilder);
				holder.program1.setVisibility(View.VISIBLE);
				// Copies the cached recording type onto the program, so the icon choice below uses
				// the latest fetched state.
				GridProgram.Recording recType = mRecordingCache.get(gProgram.getDetailsUrl());
				if(recType != null) {
					gProgram.setRecordingType(recType);
				}
				// A non-null result means the active filter matches this program's type: the cell
				// gets a tinted background and darker description text.
				Integer bColor = getBackgroundFilterColor(gProgram.getType());
				if(bColor != null) {
					holder.description1.setTextColor(ThemeService.getOptionsColorHighlight(R.color.grey_shade9));
					holder.program1.setBackgroundColor(ThemeService.getColor(bColor));
				}
				else {
					holder.description1.setTextColor(ThemeService.getOptionsColorHighlight(R.color.grey_shade1));
					holder.program1.setBackgroundColor(Color.TRANSPARENT);
				}

				int typeBarColor = getColor(gProgram.getType());

				holder.typebar1.setBackgroundColor(typeBarColor);
				holder.typebarEnd.setBackgroundColor(typeBarColor);

				// `NONE` clears the drawables through resource id 0. Any other type puts its icon
				// to the right of the title.
				if(gProgram.getRecordingType() == GridProgram.Recording.NONE) {
					holder.title1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				} else if(gProgram.getRecordingType() == GridProgram.Recording.ONE_TIME) {
					holder.title1.setCompoundDrawablesWithIntrinsicBounds(null, null, 
							ThemeService.getDrawable(R.drawable.icon_rec), null);
				} else if(gProgram.getRecordingType() == GridProgram.Recording.SERIES) {
					holder.title1.setCompoundDrawablesWithIntrinsicBounds(null, null, 
							ThemeService.getDrawable(R.drawable.icon_series_rec), null);
				} else if(gProgram.getRecordingType() == GridProgram.Recording.BUMPED) {
					holder.title1.setCompoundDrawablesWithIntrinsicBounds(null, null, 
							ThemeService.getDrawable(R.drawable.bumped), null);
				}
			}
			else {
				// An empty program list shows "off air" in the first cell and hides the second
				// cell and the end bar.
				holder.title1.setText(MainApplication.getContext().getResources().getString(R.string.offair));
				holder.description1.setText("");
				holder.program1.setVisibility(View.VISIBLE);
				holder.title2.setText("");
				holder.description2.setText("");
				holder.program2.setVisibility(View.GONE);
				holder.typebarEnd.setVisibility(View.GONE);
			}
			// Fills the second cell the same way as the first, using typebar2 in place of
			// typebar1, and then sizes both cells.
			if(prgs.size() > 1) {
				gProgram = prgs.get(1);
				descriptionBuilder.clear();
				if((gProgram.getBParameter() & 1) > 0) // NEW
					descriptionBuilder.append(newFlag).append(" ");
				if((gProgram.getBParameter() & 2) > 0) // HD
					descriptionBuilder.append(hdFlag).append(" ");
				String desc = mDetailsCache.get(gProgram.getDetailsUrl());
				if(desc != null) {
					descriptionBuilder.append(desc);
				}
				holder.title2.setText(gProgram.getTitle());
				holder.title2.setTextColor(ThemeService.getOptionsColorHighlight(R.color.white));
				holder.description2.setText(descriptionBuilder);
				holder.program2.setVisibility(View.VISIBLE);
				GridProgram.Recording recType = mRecordingCache.get(gProgram.getDetailsUrl());
				if(recType != null) {
					gProgram.setRecordingType(recType);
				}
				Integer bColor = getBackgroundFilterColor(gProgram.getType());
				if(bColor != null) {
					holder.description2.setTextColor(ThemeService.getOptionsColorHighlight(R.color.grey_shade9));
					holder.program2.setBackgroundColor(ThemeService.getColor(bColor));
				}
				else {
					holder.description2.setTextColor(ThemeService.getOptionsColorHighlight(R.color.grey_shade1));
					holder.program2.setBackgroundColor(Color.TRANSPARENT);
				}

				int typeBarColor = getColor(gProgram.getType());

				holder.typebar2.setBackgroundColor(typeBarColor);
				holder.typebarEnd.setBackgroundColor(typeBarColor);


				// Snap the split between the two programs to thirds or halves
				float s1weight;
				// This is the fraction of the slot that has passed when the second program starts.
				// In slot 2 (start 60), offset 70 gives 0.333, which snaps to .33; offset 80 gives
				// 0.667, which snaps to .66. Offset 75 gives 0.5, and any value at or below 0 also
				// falls to .5.
				s1weight = (gProgram.getOffset() - (localslotIndex) * 30) / 30f;
				if(s1weight > 0 && s1weight <= .34) {
					s1weight = .33f;
				} else if(s1weight >= .65 && s1weight <= 1) {
					s1weight = .66f;
				} else {
					s1weight = .5f;
				}

				// The weights always sum to 1, so the two cells split the row's width by the
				// snapped fraction.
				LinearLayout.LayoutParams lParam = (LinearLayout.LayoutParams) holder.program1.getLayoutParams();
				lParam.weight = s1weight;
				LinearLayout.LayoutParams lParamTwo = (LinearLayout.LayoutParams) holder.program2.getLayoutParams();
				lParamTwo.weight = 1f - s1weight; 
				holder.program1.setLayoutParams(lParam);
				holder.program2.setLayoutParams(lParamTwo);

				if(gProgram.getRecordingType() == GridProgram.Recording.NONE) {
					holder.title2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				} else if(gProgram.getRecordingType() == GridProgram.Recording.ONE_TIME) {
					holder.title2.setCompoundDrawablesWithIntrinsicBounds(null, null, 
							ThemeService.getDrawable(R.drawable.icon_rec), null);
				} else if(gProgram.getRecordingType() == GridProgram.Recording.SERIES) {
					holder.title2.setCompoundDrawablesWithIntrinsicBounds(null, null, 
							ThemeService.getDrawable(R.drawable.icon_series_rec), null);
				} else if(gProgram.getRecordingType() == GridProgram.Recording.BUMPED) {
					holder.title2.setCompoundDrawablesWithIntrinsicBounds(null, null, 
							ThemeService.getDrawable(R.drawable.bumped), null);
				}
			}
			else {
				// The second cell is hidden without touching the weights set by an earlier
				// binding.
				holder.title2.setText("");
				holder.description2.setText("");
				holder.program2.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Ignored while a swipe is in progress. Swiping next on the last page or previous on page 0
	 * re-enables swiping at once and changes nothing.
	 */
	@Override
	public void horizontalSwipe(AdapterView<?> adapter, boolean isNext) {
		if(isSwipeEnabled) {
			isSwipeEnabled = false;
			if(isNext) {
				if(gridAdapter.isEndIndex(pageIndex)) {
					isSwipeEnabled = true;
					return;
				}
				pageIndex ++;
			} else {
				if(pageIndex == 0) {
					isSwipeEnabled = true;
					return;
				}
				pageIndex --;
			}

			for(int i = 0; i < adapter.getChildCount(); i++) {
				View view = adapter.getChildAt(i);
				ViewHolder holder = (ViewHolder) view.getTag();
				// Visible children are numbered from the first visible adapter position, so child
				// i maps to that position plus i.
				int position = adapter.getFirstVisiblePosition() + i;
				// Ad rows are never flipped; their image is cleared only when the new page has no
				// grid data yet.
				if(Utils.isAdvertiseIndex(position)) {
					if(!gridAdapter.isGridDataAvailable(pageIndex)) {
						holder.advertise.setImageBitmap(null);
					}
					continue;
				}
				// Fills the hidden child with the new page before flipping it into view, so after
				// the flip the holder again describes the displayed child. A `ViewSwitcher` has
				// two children, so next and previous are the same hidden child.
				refreshHolder(holder, true);
				setView(view, holder, position);
				if(isNext) {
					holder.flipper.setInAnimation(mContext, R.anim.slide_in_right_grid);
					holder.flipper.setOutAnimation(mContext, R.anim.slide_out_left_grid);
					holder.flipper.showNext();
				}
				else {
					holder.flipper.setInAnimation(mContext, R.anim.slide_in_left_grid);
					holder.flipper.setOutAnimation(mContext, R.anim.slide_out_right_grid);
					holder.flipper.showPrevious();
				}
			}
			// Re-enable swiping 600 ms later. This is posted once per swipe, even when no row
			// flipped.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					isSwipeEnabled = true;
				}
			}, 600);
			// Tells the activity that the page change came from this adapter's swipe.
			OnPageChanged(isNext, true);
		}
	}

	public void OnPageChanged(boolean isNext, boolean isFromAdapter) {
		((ListingsGridActivity) mContext).OnPageChanged(this.pageIndex, isNext, isFromAdapter);
	}

	/**
	 * Called by the ad adapter; redraws the whole list.
	 */
	@Override
	public void invalidateAdvertise() {
		((ListingsGridActivity) mContext).invalidateViews();
	}

	/**
	 * Requests ads for the inclusive range, then, on a new thread, requests details for the first
	 * two programs of each row in the current slot. A URL is requested when either cache lacks it
	 * and it is not already in flight. The per-row catch lets the loop go on to the next row when
	 * a row has no channel or fewer than two programs.
	 */
	public void fetchSecondaryData(int firstIndex, int lastIndex) {
		final int startIndex = firstIndex;
		final int endIndex = lastIndex;
		adAdapter.getAdvertises(startIndex, endIndex);
		Thread lthread = new Thread() {
			@Override
			public void run() {
				try {
					for(int i = startIndex; i <= endIndex; i ++ ) {
						try {
							GridChannel lChannelById = gridAdapter.getSecondaryListingsItem(i, pageIndex);
							int localslotIndex = pageIndex % 8;
							for(int j= 0; j <= 1; j++) {
								String url = (lChannelById.getPrograms(localslotIndex).get(j)).getDetailsUrl();
								if(mDetailsCache.get(url) == null || mRecordingCache.get(url) == null) {
									if(!requestDetailsMap.containsValue(url)) {
										// The returned id is stored so `cancelRequests` can cancel
										// the request and `onComplete` or `onError` can remove the
										// entry by the request's SN.
										int rid = RequestService.getProgramFromDetailsUrl(ListingsGridAdapter.this, url, null);
										requestDetailsMap.put(rid, url);
									}
								}
							}
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		lthread.start();
	}

	/**
	 * On a background thread, cancels every tracked detail request and then empties the map, so
	 * the same URLs can be requested again later.
	 */
	public void cancelRequests(boolean lcancelImageRequests) {
		Thread lthread = new Thread() {
			@Override
			public void run() {
				try {
					for(Integer requestId: requestDetailsMap.keySet()) {
						RequestService.cancelDataRequestById(requestId);
					}
					requestDetailsMap.clear();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		lthread.start();
	}

	/**
	 * Removes the failed request so its URL is not blocked from being requested again.
	 */
	@Override
	public void onError(BaseResponse response) {
		requestDetailsMap.remove(response.getRequest().getSN());
	}

	/**
	 * Handles only program-detail responses with status 200. The synopsis is cached under the
	 * request's URL string, and the recording type is derived as: bumped or skipped gives
	 * `BUMPED`, a series type gives `SERIES`, any other recording gives `ONE_TIME`, and no
	 * recording gives `NONE`.
	 */
	@Override
	public void onComplete(BaseResponse response) {
		int rid = response.getRequest().getSN();
		ObjectMapper m = new ObjectMapper();
		requestDetailsMap.remove(rid);
		int requestType = response.getRequest().getRequestType();
		try {
			if(requestType == R.integer.program_details && response.getStatus() == 200) {
				JsonNode jNode = response.getData();
				Program prg = m.readValue(jNode.toString(), Program.class);
				String url = response.getRequest().getUrlStr();
				String synops = prg.getSynopsis();
				if(synops != null) {
					mDetailsCache.put(url, synops);
				}

				// The program's detail URL and id are adjusted before
				// `RecordingService.getRecordingFor` runs, so the lookup sees the adjusted
				// program.
				prg.setServerDetailUrl(prg.getDetailUrl());
				Utils.resolveIdConflict(prg);
				
				GridProgram.Recording recType = GridProgram.Recording.NONE;
				RecordingDetail recD = RecordingService.getRecordingFor(prg);
				if(recD != null) {
					if(RecordingService.isBumpedRecording(recD) || RecordingService.isSkippedRecording(recD)) {
						recType = GridProgram.Recording.BUMPED;
					} else {
						if(recD.getRecordingType().equals(RecordingDetail.RecordingTypes.SERIES.name()))
							recType = GridProgram.Recording.SERIES;
						else
							recType = GridProgram.Recording.ONE_TIME;
					}
				}

				// On the first fetch the old value is null, which differs from any type and so
				// always triggers a redraw. A repeated fetch with an unchanged type and no
				// synopsis does not.
				GridProgram.Recording oldRecType = mRecordingCache.get(url);
				mRecordingCache.put(url, recType);

				if(synops != null || (recType != oldRecType)) {
					((ListingsGridActivity) mContext).invalidateViews();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Emptying this cache makes the next idle fetch request details for every visible program
	 * again and recompute their recording types.
	 */
	public void clearRecordingsCache() {
		mRecordingCache.evictAll();
	}

	/**
	 * The program, title, description and type-bar fields point into one child of `flipper`;
	 * `refreshHolder` repoints them.
	 */
	private class ViewHolder {
		ImageView advertise;

		ViewGroup channelInfo; 
		TextView channelNo;
		ImageView channelLogo;

		ViewSwitcher flipper;

		ViewGroup program1;
		ViewGroup program2;

		TextView title1;
		TextView description1;
		TextView title2;
		TextView description2;

		View typebar1;
		View typebar2;
		View typebarEnd;
	}

	/**
	 * A program's category color is used only when the filter code matches its type: 1 with filter
	 * 6, 2 with 3, 3 with 1, 4 with 2, 5 with 4, and 6 with 5. For example, type 2 under filter 3
	 * gives the movies color, but under filter 6 it falls back to grey_shade1.
	 */
	public int getColor(int prgType) {
		int filter = gridAdapter.getColorFilter();
		switch (prgType) {
		case 1: // sports
			if(filter == 6) {
				return ThemeService.getColor(R.color.sports);
			}
			break;
		case 2: // Movies
			if(filter == 3) {
				return ThemeService.getColor(R.color.movies);
			}
			break;
		case 3: // Kids
			if(filter == 1) {
				return ThemeService.getColor(R.color.kids);
			}
			break;
		case 4: // LifeStyle
			if(filter == 2) {
				return ThemeService.getColor(R.color.lifestyle);
			}
			break;
		case 5: // Music
			if(filter == 4) {
				return ThemeService.getColor(R.color.music);
			}
			break;
		case 6: // News
			if(filter == 5) {
				return ThemeService.getColor(R.color.news);
			}
			break;
		default: // Other
			break;
		}
		return ThemeService.getColor(R.color.grey_shade1);
	}

	/**
	 * Uses the same type-to-filter pairing as `getColor` but returns a color resource id for the
	 * caller to resolve, or null when no tint applies.
	 */
	public Integer getBackgroundFilterColor(int prgType) {
		int filter = gridAdapter.getColorFilter();
		switch (prgType) {
		case 1: // sports
			if(filter == 6) {
				return R.color.background_sports; 
			}
			break;
		case 2: // Movies
			if(filter == 3) {
				return R.color.background_movies; 
			}
			break;
		case 3: // Kids
			if(filter == 1) {
				return R.color.background_kids; 
			}
			break;
		case 4: // LifeStyle
			if(filter == 2) {
				return R.color.background_lifestyle; 
			}
			break;
		case 5: // Music
			if(filter == 4) {
				return R.color.background_music; 
			}
			break;
		case 6: // News
			if(filter == 5) {
				return R.color.background_news; 
			}
			break;
		default: // Other
			break;
		}
		return null; 
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * When scrolling stops, recordings sync and details are fetched for the visible rows. A fling
	 * cancels the in-flight detail requests, so rows that scroll past are not fetched.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			SynchronizationService.tryRecordingsSync();
			Integer initPosn = view.getFirstVisiblePosition();
			Integer lastPosn = view.getLastVisiblePosition();
			fetchSecondaryData(initPosn, lastPosn);
		}
		else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			cancelRequests(true);
		}		
	}
}
