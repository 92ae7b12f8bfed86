/*
 * Base adapter for favourite lists: subclasses load data, order items and build rows, while this
 * class keeps itemList sorted and listIdPositionMap mapping each item id to its index. After any
 * change the map is rebuilt and the list redrawn through refreshContent, which also removes the
 * activity's loader. The activity is held weakly, so each callback first checks that it still
 * exists.
 */
package com.brivoto.totalguide.adapters;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivoto.totalguide.MyFavoritesActivity;
import com.brivoto.totalguide.ProgramActivity;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.ICastProgramGenericModel;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

public abstract class FavAdapter<T> extends BaseAdapter {

	protected WeakReference<MyFavoritesActivity> mContext;
	protected ArrayList<T> itemList;
	/**
	 * Must be rebuilt whenever itemList changes size or order, since every later position shifts.
	 */
	protected ConcurrentHashMap<String, Integer> listIdPositionMap;
	protected boolean listClickable = true;
	
	FavAdapter(MyFavoritesActivity mContext) {
		this.mContext = new WeakReference<MyFavoritesActivity>(mContext);
		itemList = new ArrayList<T>();
		listIdPositionMap = new ConcurrentHashMap<String, Integer>();
	}

	public abstract void getData();
	public abstract boolean isMasterDataEmpty();
	public abstract boolean isDataSetChangedFromMasterData();
	
	public void removeRequest(String reqId) {
		MyFavoritesActivity context = mContext.get();
		if (context != null) {
			context.cancelSingleRequest(reqId);
		}
	}
	
	/**
	 * Skipped when the activity is gone or finishing, so no alert reaches a dead window.
	 */
	public void showError(String erroMsg) {
		MyFavoritesActivity context = mContext.get();
		if (context != null && !context.isFinishing()) {
			context.removeLoader();
			Utils.showAlert(context, erroMsg);
		}
	}
	
	/**
	 * Skipped when the activity is gone or finishing.
	 */
	public void refreshContent() {
		MyFavoritesActivity context = mContext.get();
		if(context != null && !context.isFinishing()) {
			notifyDataSetChanged();
			context.removeLoader();
		}
	}
	
	public abstract Comparator<T> getComparatorInstance();
	
	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);

	/**
	 * With ids a, b, c at 0, 1, 2, removing b leaves c at index 1 after the rebuild. The list is
	 * refreshed even if the id is unknown.
	 */
	public void removeItem(String id) {
		int position = getItemIdPosition(id);
		if(position != -1) {
			itemList.remove(position);
			reconfigureLocalDataStructure();
		}
		refreshContent();
	}
	
	public int getItemIdPosition(String id) {
		int retPosition = -1;
		if(listIdPositionMap.get(id) != null) {
			retPosition = listIdPositionMap.get(id);
		}
		return retPosition;
	}

	protected class ImageClickListener implements android.view.View.OnClickListener {

		private String detailUrl;
		private String title;
		private GatewayDataType type;
		private int tabIndex;
		
	    public ImageClickListener(String detailUrl, String title, GatewayDataType type, int tabIndex) {
	    	 this.detailUrl = detailUrl;
	    	 this.title = title;
	    	 this.type = type;
	    	 this.tabIndex = tabIndex;
		}
	    
	    @Override
	    public void onClick(View view) {
	    	// Debounce: further clicks are ignored for 1000 ms after one opens the program screen.
	    	if(listClickable) {
				FavAdapter.this.listClickable = false;
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						FavAdapter.this.listClickable = true;
					}
				}, 1000);
				Intent intent = new Intent(view.getContext(), ProgramActivity.class); 
				intent.putExtra(  "Program", this.detailUrl);
				intent.putExtra(  "TabIndex", this.tabIndex);
				intent.putExtra(  "Title", this.title);
				intent.putExtra(  "Type", this.type.getValue());
				view.getContext().startActivity(intent);
	    	}
	    }
	}
	
	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public ICastProgramGenericModel getItem(int position) {
		// Items are cast, so every T must implement ICastProgramGenericModel.
		return (ICastProgramGenericModel) itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void reconfigureLocalDataStructure() {
		listIdPositionMap.clear();
		int count = 0;
		// Each id maps to its index in the current order; repeated ids keep the last index.
		for (T eachItem : itemList) {
			listIdPositionMap.put(((ICastProgramGenericModel) eachItem).getId(), count);
			count++;
		}
	}
	
	public void clearData() {
		itemList.clear();
		listIdPositionMap.clear();
		notifyDataSetChanged();
	}
	
	public void reloadFromMasterData() {
		clearData();
		getData();
	}
	
	public void addItems(ArrayList<T> list) {
		// An empty batch is treated as a server error: the list is refreshed and an alert shown.
		if(list.isEmpty()) {
			refreshContent();
			MyFavoritesActivity context = mContext.get();
			if (context != null) {
				showError(context.getResources().getString(R.string.server_error));
			}
			return;
		}
		if (itemList != null) {
			for (T eachNewItem : list) {
				//Don't add duplicates and don't add items without Ids
				 if(((ICastProgramGenericModel) eachNewItem).getId() != null
						 && listIdPositionMap.get(((ICastProgramGenericModel) eachNewItem).getId()) == null) {
					 itemList.add(eachNewItem);
				 }
			}
			// Sorting must come before reindexing so the map matches the final positions.
			Collections.sort(itemList, this.getComparatorInstance());
			reconfigureLocalDataStructure();
			MyFavoritesActivity context = mContext.get();
			if(context != null) {
				context.initializeScrollListener();
			}
		}
		refreshContent();
	}

}
