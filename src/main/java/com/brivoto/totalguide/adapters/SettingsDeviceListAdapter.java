/*
 * Builds the device rows of the settings screen inside a LinearLayout. getData copies
 * UserProfileService's device set into a list, and refreshViews replaces all child views with one
 * new row per device, or a single no-device row when the set is null or empty. Each row stores its
 * DeviceDetailModel as the view tag and uses this object as its click listener, so onClick reads
 * the tag to choose the next screen.
 */
package com.brivoto.totalguide.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoto.totalguide.ChannelLineupActivity;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.SettingsActivity;
import com.brivoto.totalguide.SubSettingsActivity;
import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.services.UserProfileService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SettingsDeviceListAdapter implements View.OnClickListener{

	/**
	 * Held weakly so the rows do not keep the settings activity alive; getView dereferences it
	 * directly, so rows can only be built while it exists.
	 */
	private WeakReference<SettingsActivity> mContext;
	private LinearLayout listLayout;

	static class ViewHolder {
		TextView     deviceName;
		ImageView    check;
		LinearLayout dvr_indicator;
	}

	public SettingsDeviceListAdapter(SettingsActivity context,LinearLayout listLayout) {
		super();
		mContext = new WeakReference<SettingsActivity>(context);
		this.listLayout = listLayout;
	}

	/**
	 * Rebuilds every row from the current profile data; call it after the device set changes.
	 */
	public void reload(){
		getData();
	}

	/**
	 * Applies to every current row; a null layout is ignored.
	 */
	public void enableDisableItems(boolean enabled){
		if(listLayout != null){
			for(int i =0; i < listLayout.getChildCount(); i++){
				listLayout.getChildAt(i).setEnabled(enabled);
			}
		}
	}

	/**
	 * Inflates a new row on every call, with no view recycling; a null argument builds the
	 * no-device row, labelled with the free-browsing lineup's service name.
	 */
	public View getView(final DeviceDetailModel deviceInfo) {
		View iview = null;
		ViewHolder tag = null;

		LayoutInflater li = (LayoutInflater) mContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		iview = li.inflate(R.layout.list_row_devicename_settings,null);
		tag = new ViewHolder();
		tag.check = (ImageView) iview.findViewById(R.id.check);
		tag.deviceName = (TextView)iview.findViewById(R.id.device_name);
		tag.dvr_indicator = (LinearLayout)iview.findViewById(R.id.dvr_indicator);

		if (deviceInfo != null) {
			tag.deviceName.setText(deviceInfo.getDeviceName());
			if (deviceInfo.isCanScheduleRecordings()) 
				tag.dvr_indicator.setVisibility(View.VISIBLE); 
			else
				tag.dvr_indicator.setVisibility(View.GONE);
			// Only the row equal to the current device shows the check mark; INVISIBLE keeps the
			// row layout stable.
			if (deviceInfo.equals(UserProfileService.getCurrentDeviceDetailModel())) {
				tag.check.setVisibility(View.VISIBLE);
			} else {
				tag.check.setVisibility(View.INVISIBLE);
			}

			iview.setTag(deviceInfo);
		} else {

			String noDeviceStr = MainApplication.getContext().getResources().getString(R.string.settings_no_device) + " - " + 
			UserProfileService.getFreeBrowsingChannelLineUp().getServiceName();
			tag.deviceName.setText(noDeviceStr);

			tag.dvr_indicator.setVisibility(View.GONE);
			tag.check.setVisibility(View.INVISIBLE);

			// The null instance lets onClick recognise the no-device row through isNull.
			iview.setTag(DeviceDetailModel.getNullInstance());
		}

		iview.setOnClickListener(this);
		return iview;
	}

	private void getData(){
		ArrayList<DeviceDetailModel> allDevices = new ArrayList<DeviceDetailModel>();
		if(UserProfileService.getDeviceDetailModelSet() != null)
			allDevices.addAll(UserProfileService.getDeviceDetailModelSet());
		refreshViews(allDevices);
	}

	private void refreshViews(ArrayList<DeviceDetailModel> allDevices) {
		listLayout.removeAllViews();
		if(allDevices.isEmpty()){

			View newView = getView(null);
			listLayout.addView(newView);
		}else{
			for(DeviceDetailModel item: allDevices){

				View newView = getView(item);
				listLayout.addView(newView);
			}
		}
	}

	@Override
	public void onClick(View view) {
		DeviceDetailModel deviceData = (DeviceDetailModel) view.getTag();
		SettingsActivity activity = mContext.get();
		if (activity != null){
			activity.enableDisableButtons(false);
			Intent intent;
			// The no-device row opens the channel lineup with the free-browsing lineup attached to
			// the null instance; a device row opens the device info fragment with the device in a
			// bundle.
			if (deviceData.isNull()) {
				intent = new Intent(activity, ChannelLineupActivity.class);
				intent.putExtra("MSOInfo", UserProfileService.getAuthenticatedUserInfo().getMsoInfo());
				intent.putExtra("isLoggedIn",true);
				intent.putExtra("fromDeviceInfo",true);
				deviceData.setChannelLineUpInfo(UserProfileService.getFreeBrowsingChannelLineUp());
				intent.putExtra("deviceInfo",deviceData);
			}else{
				intent = new Intent(activity, SubSettingsActivity.class);
				intent.putExtra("fragmentId", R.layout.fragment_device_info);
				Bundle bundle = new Bundle();
				bundle.putSerializable("deviceObject", deviceData);
				intent.putExtra("initialFragmentBundle", bundle);
			}

			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
		}
	}
}
