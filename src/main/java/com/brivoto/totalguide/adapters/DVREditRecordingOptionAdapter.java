/*
 * Lists recording-option tuples and highlights one active row with a colour and a check mark.
 * updateActivePosition moves that highlight and redraws the list. The fragment is held weakly and
 * used only to reach a layout inflater.
 */
package com.brivoto.totalguide.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.fragments.DVREditRecordingOptionFragment;
import com.brivoto.totalguide.models.RecordingOptionsData;
import com.brivoto.totalguide.services.ThemeService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DVREditRecordingOptionAdapter extends BaseAdapter {

	ArrayList<RecordingOptionsData.RecordingStringidObjectvalueTuple> data;
	/**
	 * -1 means no row is highlighted.
	 */
	int activePosition = -1;
	WeakReference<DVREditRecordingOptionFragment> mFragment = null;
	
	public DVREditRecordingOptionAdapter(DVREditRecordingOptionFragment context, ArrayList<RecordingOptionsData.RecordingStringidObjectvalueTuple> values, int activePosition) {
		data = values;
		this.activePosition  = activePosition;
		mFragment = new WeakReference<DVREditRecordingOptionFragment>(context);
	}
	
	@Override
	public int getCount() {
		return data != null ? data.size(): 0;
	}

	@Override
	public RecordingOptionsData.RecordingStringidObjectvalueTuple getItem(int position) {
		// Positions past the end, or missing data, return null instead of throwing.
		return (data != null && data.size() > position) ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void updateActivePosition(int activePos) {
		this.activePosition = activePos;
		notifyDataSetChanged();
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	final View itemView;
    	DVREditRecordingOptionFragment frag = mFragment.get();
    	ViewHolder holder = new ViewHolder();
           
        
    	// New rows are inflated and their views cached in a ViewHolder tag; recycled rows reuse
    	// that tag.
    	if (convertView == null) {
		
    		LayoutInflater inflater = (LayoutInflater) frag.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		itemView = inflater.inflate(R.layout.list_row_edit_recording_option, parent, false);
			holder.value = (TextView) itemView.findViewById(R.id.option_name);
			holder.check = itemView.findViewById(R.id.check);       
			
            itemView.setTag(holder);
        } else {
        	itemView = convertView;
        	holder = (ViewHolder) convertView.getTag();
        }
    	
		
        holder.value.setText(getItem(position).getDisplayString());
        // Both branches set colour and visibility, so a recycled row never keeps the previous
        // row's highlight.
        if(position == activePosition) {
        	holder.value.setTextColor(ThemeService.getColor(R.color.navy_blue));
    		holder.check.setVisibility(View.VISIBLE);
        } else {
        	holder.value.setTextColor(ThemeService.getColor(R.color.inactive));
    		holder.check.setVisibility(View.INVISIBLE);
        }
    
        return itemView;
    }

	static class ViewHolder {
		TextView value;
		View check;
	}
}
