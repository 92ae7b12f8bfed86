/*
 * Lists one channel's programs for a page date as rows mixed with advertisement slots, filtered by
 * program type code. getData requests the schedule, and refreshContent maps list positions to
 * cached items. On the UI thread it then sets the row count and starts a background thread that
 * requests details for each mapped position. Each detail result comes back to setItem under its
 * position and goes into mProgramCache, which getView reads to add episode, synopsis and image
 * over the basic grid data. refresh cancels pending detail requests and clears both caches before
 * requesting again.
 */
package com.brivoto.totalguide.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoto.totalguide.ChannelActivity;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ChannelScheduleHandler;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.handlers.ProgramDetailsHandler;
import com.brivoto.totalguide.models.GridProgram;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelAdapter extends BaseTwoLevelSimpleAdapter<GridProgram> implements AdvertiseAdapter.AdvertiseDataHandler, ItemDataHandler<Program> {
	private Context mContext;
	/**
	 * Channel whose schedule getData requests.
	 */
	private Integer SourceId;
	/**
	 * Start of the schedule window in UTC; it must be set before getData, which reads its time.
	 */
	private Date pageDate;
	/**
	 * Filter code read by isFiltered, where 0 admits every row; a change only shows after
	 * refreshContent(true) rebuilds programsMap.
	 */
	private int programFilter;
	/**
	 * Serial of the latest schedule request; onError matches against it and cancelAllRequests
	 * cancels it.
	 */
	private int scheduleRequestId;

	private LayoutInflater inflater = null;
	private AdvertiseAdapter adAdapter;
	/**
	 * List position to base cache index, with -1 for advertisement slots; it stays null until the
	 * first refreshContent(true), so getProgram needs that to have run.
	 */
	private HashMap<Integer, Integer> programsMap;

	/**
	 * Detail Program per list position, filled by setItem and read by getView.
	 */
	private ConcurrentHashMap<Integer, Program> mProgramCache;
	/**
	 * Pending detail request id per list position; an entry leaves on a non-null result, and
	 * refresh cancels any that remain.
	 */
	private ConcurrentHashMap<Integer, Integer> requestDetailsMap;

	public ChannelAdapter(Context context, Integer sourceId) {
		programFilter = 0;
		scheduleRequestId = 0;
		mContext = context;
		SourceId = sourceId;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The adapter passes itself so advertisement changes reach invalidateAdvertise.
		adAdapter = new AdvertiseAdapter(this);
		requestDetailsMap = new ConcurrentHashMap<Integer, Integer>();
		mProgramCache = new ConcurrentHashMap<Integer, Program>();
	}

	public AdvertiseAdapter getAdvertiseAdapter() {
		return adAdapter;
	}

	public Date getPageDate() {
		return pageDate;
	}

	public void setPageDate(Date pageDate) {
		this.pageDate = pageDate;
	}

	public int getProgramFilter() {
		return programFilter;
	}

	public void setProgramFilter(int programFilter) {
		this.programFilter = programFilter;
	}

	public void refresh() {
		((ChannelActivity) mContext).getOptionsAdapter().clear();
		// Pending detail requests are cancelled before the map is cleared, so none is left
		// untracked; caches are emptied before getData, so old rows are not remapped.
		clearCache();
		for (Integer rid : requestDetailsMap.values()) {
			RequestService.cancelDataRequestById(rid);
		}
		requestDetailsMap.clear();
		mProgramCache.clear();
		getData();
	}

	public View getView(int position, View root, ViewGroup parent) {
		ViewHolder holder;
		View vi = root;

		// Setup runs only for newly inflated rows, so the margin reduction below happens once per
		// view and recycled rows are not shrunk again.
		if (root == null) {
			vi = inflater.inflate(R.layout.generic_list_details_row, parent, false);
			holder = new ViewHolder();
			holder.detailsView = vi.findViewById(R.id.generic_detail_layout);
			holder.advertiseView = (ImageView) vi.findViewById(R.id.advertise_layout);
			holder.title = (TextView) vi.findViewById(R.id.Title);
			holder.yearorepi = (TextView) vi.findViewById(R.id.YearOrEpi);
			holder.channelinfo = (View) vi.findViewById(R.id.channelInfo);
			holder.airtime = (TextView) vi.findViewById(R.id.airings);
			holder.synopsis = (TextView) vi.findViewById(R.id.Synopsis);
			holder.icon = (ImageView) vi.findViewById(R.id.image);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.airtime.getLayoutParams();

			// Integer division, e.g. a top margin of 30 becomes 10.
			lp.topMargin = lp.topMargin / 3;
			holder.airtime.setLayoutParams(lp);

			holder.synopsis.setMinLines(3);
			holder.synopsis.setMaxLines(3);
			holder.channelinfo.setVisibility(View.GONE);

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		((ChannelActivity) mContext).getOptionsAdapter().onGetView(position, vi);

		// Uses the same test that refreshContent used to put -1 entries at these positions.
		if (Utils.isAdvertiseIndex(position)) {
			holder.detailsView.setVisibility(View.GONE);
			holder.advertiseView.setVisibility(View.VISIBLE);

			String imageUrl = adAdapter.getAdvertiseImageUrl(position);
			if (!Utils.isEmpty(imageUrl)) {
				Picasso.with(parent.getContext()).load(imageUrl).placeholder(null).into(holder.advertiseView);
			} else {
				// Cancels any pending load so a late image from an earlier bind of this recycled
				// view does not appear.
				Picasso.with(parent.getContext()).cancelRequest(holder.advertiseView);
				holder.advertiseView.setImageBitmap(null);
			}
		} else {
			boolean isMovie = false;
			holder.detailsView.setVisibility(View.VISIBLE);
			holder.advertiseView.setVisibility(View.GONE);
			Drawable placeholder = null;

			GridProgram gridProgram = getProgram(position);
			Program program = null;
			// Hidden until a grid program is found, so a recycled row never shows stale airing
			// text.
			holder.airtime.setVisibility(View.INVISIBLE);

			if (gridProgram != null) {
				holder.title.setText(gridProgram.getTitle());
				// The detail may still be pending, in which case only the title and airing show.
				program = mProgramCache.get(position);

				// Type code 2 is shown as a movie; it is the same code that filter 3 admits.
				if (gridProgram.getType().intValue() == 2) {
					isMovie = true;
				}

				if (isMovie)
					placeholder = ThemeService.getDrawable(R.drawable.pl_movie_sml);
				else
					placeholder = ThemeService.getDrawable(R.drawable.pl_tv_sml);

				holder.airtime.setText(gridProgram.getAiringInfo());
				holder.airtime.setVisibility(View.VISIBLE);
			} else
				holder.title.setText("");

			if (program != null) {
				holder.title.setText(program.getTitle());

				String episodeStr = program.getEpisodeTitle();

				// For movies a non-empty episode string is wrapped, e.g. "abc" shows as "(abc)";
				// episodeStr must not be null here.
				if (isMovie && !episodeStr.isEmpty()) {
					holder.yearorepi.setText("(" + episodeStr + ")");
				} else {
					holder.yearorepi.setText(episodeStr);
				}

				holder.synopsis.setText(program.getSynopsis());

				if (!Utils.isEmpty(program.getImageUrl())) {
					Picasso.with(parent.getContext()).load(program.getImageUrl()).placeholder(placeholder).into(holder.icon);
				} else {
					Picasso.with(parent.getContext()).cancelRequest(holder.icon);
					holder.icon.setImageDrawable(placeholder);
				}
			} else {
				holder.synopsis.setText("");
				holder.yearorepi.setText("");
			}

			// Parity counts advertisement slots, since position is the list position.
			if (position % 2 == 1)
				vi.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowOdd));
			else
				vi.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowEven));
		}

		return vi;
	}

	static class ViewHolder {
		View detailsView;
		ImageView advertiseView;
		TextView title;
		TextView yearorepi;
		TextView synopsis;
		TextView airtime;
		ImageView icon;
		View channelinfo;
	}

	@Override
	public void onError(BaseResponse result) {
		// Only the current schedule request's error is shown; detail request errors carry other
		// ids and are ignored.
		if (result.getRequest().getSN() == scheduleRequestId) {
			final String message = result.getMessage();
			((ChannelActivity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utils.showAlert((Activity) mContext, message);
					((ChannelActivity) mContext).findViewById(R.id.channelLoader).setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void getData() {
		ChannelScheduleHandler handler = new ChannelScheduleHandler(this);
		// Covers one calendar day in channel lineup time: convert the start, add 86,400,000 ms,
		// convert the end back to UTC and measure from pageDate. With no clock change this gives
		// 1440 minutes; a day when clocks move forward one hour gives 1380, and one when they move
		// back gives 1500.
		Date pageDateCLT = DateTimeUtility.convertUTCDateToChannelLineUpDate(pageDate);
		Date endDateCLT = new Date(pageDateCLT.getTime() + 86400000); // End date is one day later
		long durationInMinutes = (DateTimeUtility.convertChannelLineUpToUTC(endDateCLT).getTime() - pageDate.getTime()) / 60000;

		LogService.d("CHANNELADAPTER", "(For DST) Duration in minutes: " + durationInMinutes);

		scheduleRequestId = RequestService.getScheduleForChannel(handler, SourceId, pageDate, (int) durationInMinutes);
	}

	public void cancelAllRequests() {
		RequestService.cancelDataRequestById(scheduleRequestId);
		cancelRequestsForData();
	}

	@Override
	public void getSecondaryData(int startIndex, int endIndex) {
		((ChannelActivity) mContext).setTimePosition(getTimeIndexFromListIndex(startIndex));
		adAdapter.getAdvertises(startIndex, endIndex);
	}

	@Override
	public void cancelRequestsForData() {
	}

	public void getDetails() {
		// Runs off the UI thread over every position, ad slots included; only positions where
		// getProgram gives a non-null program get a request.
		Thread requestThread = new Thread() {
			public void run() {
				try {
					for (int position = 0; position < getCount(); position++) {
						ProgramDetailsHandler handler = new ProgramDetailsHandler(ChannelAdapter.this);
						GridProgram gridProgram = getProgram(position);

						if (gridProgram != null) {
							String detailUrl = gridProgram.getDetailsUrl();
							// The position is passed as user data, so setItem can file the result
							// under the same row.
							int rid = RequestService.getProgramFromDetailsUrl(handler, detailUrl, position);

							// -1 means no request id was given, so there is nothing to track or
							// cancel.
							if (rid != -1) {
								requestDetailsMap.put(position, rid);
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		requestThread.start();
	}

	@Override
	public void setItem(Program program, Object userData) {
		// A null result leaves the pending entry and cache as they were but still redraws.
		if (program != null) {
			requestDetailsMap.remove((Integer) userData);
			mProgramCache.put((Integer) userData, program);
		}

		((ChannelActivity) mContext).invalidateViews();
	}

	@SuppressLint("UseSparseArrays")
	@Override
	public void refreshContent(boolean hasNewData) {
		// j is the list position and i the cache index: before each item an ad slot at j gets -1,
		// then the item takes the next position only if it passes the filter. If only position 0
		// were an ad index and items 0 and 2 passed while 1 did not, the map is {0:-1, 1:0, 2:2}
		// with size 3. An ad slot that falls after the last item is not added.
		if (hasNewData) {
			programsMap = new HashMap<Integer, Integer>();
			int j = 0;
			for (int i = 0; i < getCacheSize(); i++) {
				GridProgram pro = getItem(i);

				if (Utils.isAdvertiseIndex(j)) {
					programsMap.put(j++, -1);
				}

				if (isFiltered(pro.getType())) {
					programsMap.put(j++, i);
				}
			}

			// The row count includes ad slots.
			notifyToList(programsMap.size());
		}
	}

	public void notifyToList(int size) {
		final int lsize = size;
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				// The count is set before getDetails starts, so its loop sees the new count.
				setCount(lsize);
				notifyDataSetChanged();
				getDetails();
				((ChannelActivity) mContext).hideLoader();
			}
		});
	}

	public boolean isFiltered(int type) {
		// Codes 1 to 6 each admit exactly one type code, e.g. 1 admits type 3 and 6 admits type 1;
		// any other filter value admits nothing.
		return (programFilter == 0) || (programFilter == 1 && type == 3) || (programFilter == 2 && type == 4) || (programFilter == 3 && type == 2) || (programFilter == 4 && type == 5) || (programFilter == 5 && type == 6) || (programFilter == 6 && type == 1);
	}

	public GridProgram getProgram(int position) {
		// Positions missing from the map look up index -1, the same as ad slots.
		Integer index = programsMap.get(position);
		if (index == null) {
			index = -1;
		}

		return getItem(index);
	}

	@Override
	public void invalidateAdvertise() {
		((ChannelActivity) mContext).invalidateViews();
	}

	/**
	 * One time index is 30 offset units; the result is the first row whose program ends after that
	 * point, or getCount() if none does. For timeIndex 3 (90), a program at offset 60 lasting 45
	 * ends at 105, so its row is returned.
	 */
	public int getListIndexFromTimeIndex(int timeIndex) {
		int time = timeIndex * 30;
		int index;

		for (index = 0; index < getCount(); index++) {
			GridProgram pro = getProgram(index);

			if (pro != null && time < (pro.getOffset() + pro.getDuration())) {
				break;
			}
		}

		return index;
	}

	public int getTimeIndexFromListIndex(int listIndex) {
		float interval = 30.0f;
		int time = 0;
		GridProgram pro = getProgram(listIndex);

		if (pro != null) {
			// Rounds up and clamps at 0: offset 45 gives 1.5, then 2; offset -45 gives -1, then 0.
			time = (int) Math.ceil(((float) pro.getOffset() / interval));

			if (time < 0)
				time = 0;
		}

		return time;
	}
}
