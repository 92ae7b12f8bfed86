/*
 * Lists upcoming airings of one program, page by page, for a ScheduleProgramFragment. The
 * constructor takes the current UTC time as the start and requests page 0. Each getPage call
 * builds a FutureAiringsPaginatedResponseHandler for ten items and hands it the first-page data
 * from the previous response. When data arrives, refreshContent copies the paging state back from
 * the handler and tells the fragment. Once the last page is reached, no further page is requested
 * and lastItemReached no longer shows the loader. Each row shows the channel logo, call letters,
 * channel number and optional airing text, then goes to the options adapter.
 */
package com.brivoto.totalguide.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.fragments.ScheduleProgramFragment;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.FutureAiringsPaginatedResponseHandler;
import com.brivoto.totalguide.models.Channel;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.ProgramUtls;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * BaseAdapter class for Schedule fragment list
 *
 */
public class ScheduleFragmentAdapter extends
		BaseTwoLevelCachedAdapter<Program> {

	private WeakReference<ScheduleProgramFragment> mContext;
	/**
	 * Only the most recent page request is kept; refreshContent reads its state and
	 * cancelAllRequests cancels it.
	 */
	private FutureAiringsPaginatedResponseHandler handler;
	/**
	 * Makes the per-item details loop in refreshContent run only after the first response.
	 */
	private boolean firstFetch = true;
	/**
	 * Both stay null until a response arrives; after that they are passed to each new handler so
	 * later pages stay aligned with the first.
	 */
	private Integer firstPage = null;
	private Integer firstPageCount = null;
	/**
	 * Once set it stays true, which stops getPage and lastItemReached from doing anything.
	 */
	private boolean lastPageReached = false;
	private Date startDate;
	private Program program;
	/**
	 * Overwritten on every getView call; it holds the data type of the row bound most recently.
	 */
	private GatewayDataType type;
	private CustomOptionsViewAdapter optionsAdapter;

	/**
	 * Inner class for holding the RowView elements for each row in list view.
	 */
	static class ViewHolder {
		ImageView imageLogo;
		TextView showTime;
		TextView channelNum;
		TextView airings;

	}

	public ScheduleFragmentAdapter(ScheduleProgramFragment context,
			Program program, CustomOptionsViewAdapter custOptionsAdapter) {
		super(10, 10, 1000);
		mContext = new WeakReference<ScheduleProgramFragment>(context);
		this.program = program;
		this.optionsAdapter = custOptionsAdapter;
		// The start time is fixed once, so every page is asked for airings from the same moment.
		startDate = DateTimeUtility.utcNow();
		getPage(0);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		final ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.get()
					.getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.list_row_program_schedule, parent, false);
			holder = new ViewHolder();
			holder.imageLogo = (ImageView) rowView.findViewById(R.id.msologo);
			holder.showTime = (TextView) rowView.findViewById(R.id.textView1);
			holder.channelNum = (TextView) rowView.findViewById(R.id.textView2);

			holder.airings = (TextView) rowView.findViewById(R.id.airings);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Apply highlight on the row
		if (position%2 != 0) {
			rowView.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowEven));
		} else {
			rowView.setBackground(ThemeService.getOptionsDrawableHighlight(R.color.listRowOdd));
		}

		Program currentProgram = getItem(position);
		type = GatewayDataType.GatewayDataType_NONE;
		if (currentProgram != null) {
			if (null != currentProgram.getProgramType()) {
				type = ProgramUtls.dataTypeFromProgramType(currentProgram
						.getProgramType());
			}
		}
		Drawable placeHolder = null;

		// Clearing the image and cancelling any pending load keeps a recycled row from showing the
		// previous row's logo.
		holder.imageLogo.setImageDrawable(placeHolder);
		Picasso.with(parent.getContext()).cancelRequest(holder.imageLogo);
		// Airing text starts hidden and is shown only when the program has it.
		holder.airings.setVisibility(View.GONE);

		if (currentProgram != null) {
			Channel progChannel = currentProgram.getChannelAsModel();
			if (progChannel != null) {
				String imageUrl = progChannel.getImageUrl();
				// Channels with no image URL keep an empty logo.
				if (!Utils.isEmpty(imageUrl)) {
					Picasso.with(parent.getContext()).load(imageUrl)
					.placeholder(placeHolder).into(holder.imageLogo);
				} else {
					Picasso.with(parent.getContext()).cancelRequest(holder.imageLogo);
					holder.imageLogo.setImageDrawable(placeHolder);
				}
			}

			holder.showTime.setText(currentProgram.getCallLetters());
			// Combines the ch string resource, a dot and a space, then the channel value.
			holder.channelNum.setText(MainApplication.getContext().getResources().getString(R.string.ch) + ". " +currentProgram.getChannel());

			if (currentProgram.getAiringInfo() != null) {
				holder.airings.setText(currentProgram.getAiringInfo());
				holder.airings.setVisibility(View.VISIBLE);
			}
		} else {
			holder.showTime.setText("");
			holder.channelNum.setText("");
		}

		// Every bound row goes to the options adapter, including rows with no program yet.
		optionsAdapter.onGetView(position, rowView);

		return rowView;
	}

	@Override
	public void cancelAllDetails() {
	}

	@Override
	public Integer getIndex(Object userData) {
		// Requires userData to be an Integer, or the cast throws.
		return (Integer) userData;
	}

	@Override
	public void getDetails(Program item, int position) {
	}

	@Override
	public void getPage(int page) {
		if (!lastPageReached) {
			// Series airings are requested when a series id exists and the program is not a movie;
			// a movie or a program without a series id is looked up by its own id.
			if (!Utils.isEmpty(program.getSeriesId())
					&& ProgramUtls.dataTypeFromProgramType(program.getProgramType()) != GatewayDataType.GatewayDataType_MOVIE) {
				handler = new FutureAiringsPaginatedResponseHandler(this, 0,
						page,
						10,
						program.getSeriesId(), startDate);
			} else {
				handler = new FutureAiringsPaginatedResponseHandler(this, 0,
						page,
						10,
						program.getId(), startDate);
			}
			// These are null on the first request.
			handler.setFirstPage(firstPage, firstPageCount);
			handler.execute();
		}
	}

	@Override
	public void refreshContent(boolean dataSetChanged) {
		// Relies on getPage having created the handler that produced this response.
		firstPage = handler.getFirstPage();
		firstPageCount = handler.getFirstPageCount();

		if (handler.isLastPageReached()) {
			lastPageReached = true;
		}

		ScheduleProgramFragment frag = mContext.get();

		if (null != frag) {
			frag.onSuccess(true);
		}

		if (firstFetch) {
			firstFetch = false;
			// For each item, request details
			for (int ii = 0; ii < this.getCount(); ii++) {
				getDetails(getItem(ii), ii);
			}
		}

	}

	@Override
	public void onError(BaseResponse result) {

		int type = result.getRequest().getRequestType();
		switch (type) {
		// Only failures of the paginated airings request reach the fragment; other request types
		// are ignored.
		case R.integer.request_future_program_airings_paginated:
			ScheduleProgramFragment frag = mContext.get();

			if (null != frag) {
				frag.onError(result);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void lastItemReached() {
		// The loader is shown only while more pages may still come.
		if (!lastPageReached) {
			ScheduleProgramFragment frag = mContext.get();

			if (null != frag) {
				frag.setLoaderVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Cancels only the most recent page request, since each getPage replaces the handler.
	 */
	public void cancelAllRequests() {
		if (handler != null) {
			handler.cancelRequest();
		}
	}
}
