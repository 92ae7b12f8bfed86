/*
 * Shows the list of supported providers as rows titled "Rovi" plus the provider identifier, each
 * with a logo. The constructor starts loading at once: if Constants.isGetMSOInfoFromServer is set,
 * a ProviderListHandler request is sent and its callbacks later reach refreshContent or onError;
 * otherwise the locally known MSOInfo list is added straight away. The owning activity is held
 * weakly, so each callback checks it before hiding the loader, revealing the list or showing an
 * alert.
 */
package com.brivoto.totalguide.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoto.totalguide.DisplayProviderListActivity;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ProviderListHandler;
import com.brivoto.totalguide.models.MSOInfo;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * BaseAdapter class for Provider Listing
 * 
 */
public class ProviderListAdapter extends BaseTwoLevelSimpleAdapter<MSOInfo> {

	private static final String logoFileName = "providerlogotop";
	public DisplayProviderListActivity act;
	public String imageUrl;
	public String deviceDensity;
	/**
	 * Weak so the adapter does not keep a finished activity alive; every use must handle get()
	 * returning null.
	 */
	private WeakReference<DisplayProviderListActivity> mContext;

	public ProviderListAdapter(Context c) {
		// The cast requires the given Context to be a DisplayProviderListActivity, or construction
		// throws ClassCastException.
		mContext = new WeakReference<DisplayProviderListActivity>((DisplayProviderListActivity) c);
		deviceDensity = Utils.getDeviceDensity();
		// Called last, after deviceDensity is set, because getView builds logo URLs from it.
		getData();
	}

	@Override
	public void getData() {
		if (Constants.isGetMSOInfoFromServer) {
			ProviderListHandler phandler = new ProviderListHandler(this);
			RequestService.getProviderList(phandler);
		} else {
			List<MSOInfo> msoList = SupportedMSOHelper.getInstance().supportedMSOInfoArray();
			addItems(msoList);
		}
	}

	/**
	 * Inner class for holding the RowView elements for each row in list view.
	 * 
	 *
	 */
	static class ViewHolder {
		TextView txtTitle;
		ImageView imageView;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MSOInfo mso = getItem(position);
		LayoutInflater mInflater = (LayoutInflater) mContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_row_providers, parent,
					false);
			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.label);

			holder.imageView = (ImageView) convertView
					.findViewById(R.id.logo);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		convertView.setBackground(ThemeService.getButtonDrawableHighlight(R.color.black));

		// Rows with no identifier show the bare title.
		if (mso.getMsoIdentifier() == null) {
			holder.txtTitle.setText("Rovi");
		} else {
			holder.txtTitle.setText("Rovi "+ mso.getMsoIdentifier());
		}

		// With base URL B, identifier abc and density D this gives B/image/abc/D/mso_row_logo.png;
		// a null identifier becomes the text "null" through string concatenation.
		imageUrl = mso.getResBaseUrl() + "/image/"
				+ mso.getMsoIdentifier() + "/" + deviceDensity
				+ "/" + "mso_row_logo.png";

		// The locally bundled logo serves as the placeholder during a server load, or as the final
		// image otherwise.
		Drawable placeHolder = SupportedMSOHelper.getInstance().getImageByMSOId(mso.getMsoIdentifier(), logoFileName);

		if (Constants.isGetMSOInfoFromServer) {
			Picasso.with(parent.getContext()).load(imageUrl)
			.placeholder(placeHolder).into(holder.imageView);
		} else {
			// Cancelling first stops an earlier load on this recycled ImageView from later
			// replacing the local drawable.
			Picasso.with(parent.getContext()).cancelRequest(holder.imageView);
			holder.imageView.setImageDrawable(placeHolder);
		}

		return convertView;
	}

	@Override
	public void replaceItem(MSOInfo item, int index) {

	}

	@Override
	public void onError(BaseResponse result) {
		act = mContext.get();
		if (null != act ) {
			act.SetLoaderVisibility(View.GONE);

			// The alert appears only for a failed provider-list request; other failures just hide
			// the loader.
			if (result.getRequest().getRequestType() == R.integer.get_provider_list) {
				Utils.showAlert(
						act,
						MainApplication.getContext().getResources()
						.getString(R.string.fetchMSOListFailure));
			} 
		}
	}

	@Override
	public void getSecondaryData(int position, int minimumRequirement) {
	}

	@Override
	public void cancelRequestsForData() {

	}

	@Override
	public void refreshContent(boolean dataSetChanged) {
		if (dataSetChanged) {
			// Only a changed data set resets the count to the cached item count; the list is
			// redrawn either way.
			setCount(getCacheSize());
		}
		act = mContext.get();
		if (null != act ) {
			notifyDataSetChanged();
			act.SetLoaderVisibility(View.GONE);
			// The list view is revealed only once data has arrived.
			act.findViewById(R.id.list).setVisibility(View.VISIBLE);
		}
	}
}
