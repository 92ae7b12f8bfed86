/*
 * Supplies rows for a recording-settings screen owned by a DVRrecordingSettingsGenericFragment.
 * The row tuples come from the main activity's data source, chosen by the fragment's current view
 * option. A row whose tuple holds a RecordingOption shows that option's current value, fetched
 * from the activity through IRecordingMainActivityFragmentInterface, together with an arrow. A row
 * with a null value shows a series on/off radio group instead. Choosing a radio button changes the
 * fragment's view option, reloads the tuples and redraws the list, so the set of rows changes with
 * it.
 */
package com.brivoto.totalguide.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivoto.totalguide.IRecordingMainActivityFragmentInterface;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.fragments.DVRrecordingSettingsGenericFragment;
import com.brivoto.totalguide.models.RecordingOptionsData;
import com.brivoto.totalguide.services.RecordingService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RecordingSettingAdapter extends BaseAdapter {

        	String logtag = "test";
        	/**
        	 * Stays null until initializeData runs with a live fragment; getCount then reports 0
        	 * and getItem returns null.
        	 */
        	ArrayList<RecordingOptionsData.RecordingStringidObjectvalueTuple> settingsList;
        	/**
        	 * Held weakly so the adapter does not keep the fragment alive; the fragment supplies
        	 * data, context and view option.
        	 */
        	WeakReference<DVRrecordingSettingsGenericFragment> mFragment;
        	
        	public RecordingSettingAdapter(DVRrecordingSettingsGenericFragment frag)	{
        		this.mFragment = new WeakReference<DVRrecordingSettingsGenericFragment>(frag);
        		initializeData();
        	}
        	
        	/**
        	 * Reloads the row tuples for the fragment's current view option. If the fragment is
        	 * gone, the previous list is kept.
        	 */
        	private void initializeData() {
        		DVRrecordingSettingsGenericFragment frag = mFragment.get();
        		
        		if (frag != null) {
        			this.settingsList = frag.mainActivity.getDataSource().getRecordingOptionsKeys(frag.getViewOption());
             	}
	        }
			
        	static class ViewHolder {
        		TextView settingName;
        		TextView settingValue;
        		RadioGroup seriesSwitchRadioGroup;
        		RadioButton series_on;
        		RadioButton series_off;
        		View arrowRight;
        	}
        	
        	@Override
        	public int getCount() {
        		return settingsList != null ?  settingsList.size() : 0;
        	}

        	@Override
        	public RecordingOptionsData.RecordingStringidObjectvalueTuple getItem(int position) {
        		// Positions past the end give null instead of throwing.
        		return settingsList != null && settingsList.size() > position ? settingsList.get(position) : null;
        	}

        	@Override
        	public long getItemId(int position) {
        		return position;
        	}
        	
        	/**
        	 * Uses two lookups. The row's value is cast to a RecordingOption, the activity maps
        	 * that option to its current value tuple, and that tuple's display string is returned.
        	 * The result is null when either the option or the mapped value is null.
        	 */
        	private String getItemValue(int position) {
        		// The cast requires every non-null row value to be a RecordingOption.
        		RecordingService.RecordingOption option = (RecordingService.RecordingOption) this.getItem(position).getValue();
        		if (option != null) {
        			IRecordingMainActivityFragmentInterface datasourceProvider =
        					  (IRecordingMainActivityFragmentInterface) mFragment.get().getActivity();
        			RecordingOptionsData.RecordingStringidObjectvalueTuple valueMap = datasourceProvider.getRecordingOptionValue(option);

        			if (valueMap != null) {
        				return valueMap.getDisplayString();
        			} else	{
        				return null;
        			}
        		}
        		return null;
        	}
        	
        	public RecordingService.RecordingOption getSelectedOption(int position) {
        		return (RecordingService.RecordingOption) this.getItem(position).getValue();
        	}
        	
        	@Override
        	public View getView(final int position, View convertView, ViewGroup parent) {
        		
        		View rowView = convertView;
        		// Set up horizontal padding for radio buttons by using Android versions
        		int radioGroupPaddingLeft = RecordingService.getRadioGroupPaddingBasedOnOSVersion();
        		// This fresh holder is used only when a row is inflated; recycled rows take the
        		// holder stored in their tag.
        		ViewHolder holder = new ViewHolder();
        		
        		final DVRrecordingSettingsGenericFragment frag =  mFragment.get();
        		
        		if (frag == null) {
        			// With the fragment gone there is no context to inflate from, so no row is
        			// built.
        			return null;
        		}
        		
        		Context context = frag.getActivity();
        		if (convertView == null) {

        			LayoutInflater inflater = (LayoutInflater) context
        					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        			rowView = inflater.inflate(R.layout.list_row_recording_setting, parent, false);
        			holder.settingName = (TextView) rowView
        					.findViewById(R.id.setting_name);
        			holder.settingValue = (TextView) rowView
        					.findViewById(R.id.setting_value);
        			holder.seriesSwitchRadioGroup = (RadioGroup) rowView
                			.findViewById(R.id.record_series_radiogrp);
        			holder.series_on = (RadioButton) rowView.findViewById(R.id.state_on);
        			holder.series_off = (RadioButton) rowView.findViewById(R.id.state_off);
        			// Padding is set only at inflation, because recycled rows keep it.
        			holder.series_on.setPadding(radioGroupPaddingLeft, 0, 0, 0);
        			holder.series_off.setPadding(radioGroupPaddingLeft, 0, 0, 0);
        			holder.arrowRight = (View) rowView.findViewById(R.id.right_arrow);

        			rowView.setTag(holder);
        		} else {
        			holder = (ViewHolder) convertView.getTag();
        		}

        		holder.settingName.setText(getItem(position).getDisplayString());
        		
               
                Object value = getItem(position).getValue();
        		// A non-null value marks an option row; a null value marks the series switch row.
        		if (value != null) {
        	        holder.settingValue.setText(getItemValue(position));
        	        holder.settingValue.setVisibility(View.VISIBLE);
        	        holder.arrowRight.setVisibility(View.VISIBLE);
               	    holder.seriesSwitchRadioGroup.setVisibility(View.GONE);
        		} else {
        			 holder.settingValue.setVisibility(View.GONE);
        			 holder.arrowRight.setVisibility(View.GONE);
               	     holder.seriesSwitchRadioGroup.setVisibility(View.VISIBLE);
               	     // Only the SERIES view forces the "on" button; in other views the group keeps
               	     // whatever state it already has.
               	     if(frag.getViewOption() == DVRrecordingSettingsGenericFragment.RECORDING_SETTINGS_VIEW.SERIES) {
               	    	holder.series_on.setChecked(true);    
               	     }
               	     // A new listener is attached on every bind, replacing the one left by a
               	     // recycled row.
               	     holder.seriesSwitchRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                        	if (checkedId == R.id.state_on) {
             					frag.setViewOption(DVRrecordingSettingsGenericFragment.RECORDING_SETTINGS_VIEW.SERIES);
             				} else {
             					// Any button other than state_on counts as "off". For example,
             					// choosing off sets ONE_TIME_WITH_SWITCH, initializeData then
             					// loads that view's keys, and the notify call rebuilds the rows
             					// from them.
             					frag.setViewOption(DVRrecordingSettingsGenericFragment.RECORDING_SETTINGS_VIEW.ONE_TIME_WITH_SWITCH);
             				}
                        	 
                        	// Reinitialize the data source,change of radio selection changes
                        	// The radio options and corresponding option values
                        	initializeData();
                        	RecordingSettingAdapter.this.notifyDataSetChanged();
                        }
                   });                           
                  }
        		
        		// Disabled rows also grey out both texts, not just block clicks.
        		boolean isenabled = this.isEnabled(position);
        		holder.settingName.setEnabled(isenabled);
        		holder.settingValue.setEnabled(isenabled);
        		
        		return rowView;
        	}
        	
        	@Override
        	  public boolean isEnabled(int position) {
        			Object value = getItem(position).getValue();
        			// For the switch row the value is null, so the option is null and the row
        			// stays enabled.
        			RecordingService.RecordingOption option = (RecordingService.RecordingOption) value;
        			DVRrecordingSettingsGenericFragment frag =  mFragment.get();
        			// The start-recording row is disabled only when the fragment reports that
        			// start time may not be changed; every other row is enabled.
        			if (option == RecordingService.RecordingOption.START_RECORDING && frag.disableStartTime())	{
        				return false;
        			} else 	{
        				return true;
        			}
        	  }
        }
