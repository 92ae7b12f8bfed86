/*
 * Shows the channel lineup for msoId, postal code, country and locale as a list of service names
 * inside ChannelLineUpFragment. The constructor sends the request at once through getData, with a
 * ChannelLineupHandler built around this adapter. refreshContent then shows the fragment's results
 * and redraws on the UI thread, and onError passes failures to the fragment there.
 */
package com.brivoto.totalguide.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.fragments.ChannelLineUpFragment;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ChannelLineupHandler;
import com.brivoto.totalguide.models.ChannelLineup;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.utils.Utils;

public class ChannelLineupAdapter extends BaseSimpleAdapter<ChannelLineup> {
	private ChannelLineUpFragment mContext;
	private String msoId;
	private String zipCode;
	private String countryCode;
	private String channelLineUpLocale;
	private boolean isPostalCodeSupported;

	public ChannelLineupAdapter(ChannelLineUpFragment context, String msoId, String zipCode, String countryCode, String channelLineUpLocale, boolean isPostalCodeSupported) {
		mContext = context;
		this.msoId = msoId;
		this.zipCode = zipCode;
		this.countryCode = countryCode;
		this.channelLineUpLocale = channelLineUpLocale;
		this.isPostalCodeSupported = isPostalCodeSupported;
		getData();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Taken from the fragment's activity on every call, so the fragment must be attached.
		LayoutInflater mInflater = (LayoutInflater) mContext.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder = null;

		if (view == null) {

			// The flag is fixed at construction, so recycled rows always have the matching layout.
			if (isPostalCodeSupported) {
				view = mInflater.inflate(R.layout.list_row_postalcodes, null);
			} else {
				view = mInflater.inflate(R.layout.list_row_nopostalcodes, null);
			}
			holder = new ViewHolder();
			holder.channel = (TextView) view.findViewById(R.id.txtcodes);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		ChannelLineup schedule = getItem(position);
		holder.channel.setText(schedule.getServiceName());

		return view;
	}

	static class ViewHolder {
		TextView channel;
	}

	@Override
	public void getData() {
		ChannelLineupHandler cHandler = new ChannelLineupHandler(this);
		RequestService.getChannelLineup(cHandler, msoId, zipCode, countryCode, channelLineUpLocale);
	}

	@Override
	public void refreshContent() {
		// Skipped when the fragment is detached or its activity is finishing, since the update
		// targets that UI.
		if (mContext != null && mContext.getActivity() != null && !mContext.getActivity().isFinishing()) {
			mContext.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Checked again because the runnable runs later on the UI thread.
					if (mContext != null) {
						mContext.showResults();
					}

					notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onError(final BaseResponse result) {
		// result is final so the posted runnable can hand it to the fragment on the UI thread.
		Utils.postToUIThread(new Runnable() {
			@Override
			public void run() {
				if (mContext != null) {
					mContext.showError(result);
				}
			}
		});
	}
}
