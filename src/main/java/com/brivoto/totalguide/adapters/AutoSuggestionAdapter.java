/*
 * Shows search suggestions for one query and type as single text rows, requesting them as soon as
 * it is built. A non-empty query goes to RequestService through an AutoSuggestHandler bound to
 * this adapter. The activity is held weakly, so redraws stop once the reference is cleared or
 * collected.
 */
package com.brivoto.totalguide.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.SearchActivity;
import com.brivoto.totalguide.handlers.AutoSuggestHandler;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;

public class AutoSuggestionAdapter extends BaseSimpleAdapter<String> {

    private String query;
    private GatewayDataType type;
    private WeakReference<SearchActivity> mContext;
    
    public AutoSuggestionAdapter(Context context, String searchQuery, GatewayDataType searchType) {

        query = searchQuery;
        type = searchType;
        // The context must be a SearchActivity or this cast throws.
        mContext = new WeakReference<SearchActivity>((SearchActivity) context);
        getData();
    }

    public void removeActivityHandler() {

        // After this, refreshContent no longer notifies the list.
        mContext.clear();
    }

    @Override
    public void onError(BaseResponse result) {
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		ViewHolder holder;
		
		if (rowView == null)
   		 {
   		// A new row is inflated only when no recycled view is offered; recycled rows reuse the
   		// ViewHolder stored in their tag, avoiding another findViewById.
   		LayoutInflater inflater = (LayoutInflater) mContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.list_row_search, parent, false); 
            holder = new ViewHolder();
            holder.suggestionText = (TextView) rowView.findViewById(R.id.suggestionText);
            
            rowView.setTag(holder);
   		 }
   		 else
   		 {
            holder = (ViewHolder) convertView.getTag();
   		 }
		
		 String listItem = getItem(position);

	        if (listItem != null) {

	            holder.suggestionText.setText(listItem);
	        }
		
		return rowView;		
	}
    
    static class ViewHolder {
        TextView suggestionText;
       }

    @Override
    public void getData() {

        // An empty query sends no request and only refreshes what is already held.
        if(!Utils.isEmpty(query)) {
            
        AutoSuggestHandler ahandler = new AutoSuggestHandler(this);
        RequestService.getAutoSuggest(ahandler, query, type);}
        else{
            refreshContent();
        }
    }

    @Override
    public void refreshContent() {
        SearchActivity act = mContext.get();
        
        if(act != null){
        notifyDataSetChanged();}
    } 
}
