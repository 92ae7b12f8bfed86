/*
 * Provides the sliding navigation menu. It builds its rows from a string array and removes the DVR
 * row when the current device lacks recording support and the For You row when the MSO hides it.
 * The row at BaseActivity.activityOnTop is drawn as current. A tap maps the visible row back to
 * its index in the full array, so the launch switch always uses unfiltered positions. It starts
 * that screen unless it is already on top, then closes the menu after a short delay.
 * getActivityOnTopIndex goes the other way, from the hosting activity to its visible row.
 */
package com.brivoto.totalguide;

import android.app.ListFragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.SupportedMSOHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class SlidingMenuList extends ListFragment {
	private ArrayList<String> list_items;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View V = inflater.inflate(R.layout.sliding_menu_list, container, false);
		
		ImageView iv = (ImageView) V.findViewById(R.id.imageView1);
		
		// Any failure to find the MSO logo is swallowed, leaving the image view as the layout
		// defines it.
		try {
			Drawable msoImageResource = SupportedMSOHelper.getInstance().getImageByMSOId(UserProfileService.getAuthenticatedUserInfo().getMsoInfo().getMsoIdentifier(), "providerlogotop");
			iv.setImageDrawable(msoImageResource);
			
		} catch(Exception e) {
			
		}

		ImageView listHeader = (ImageView)V.findViewById(R.id.divider_header_view);
		listHeader.setImageDrawable(getResources().getDrawable(R.color.inactive));
		
		ImageView listFooter = (ImageView)V.findViewById(R.id.divider_footer_view);
		listFooter.setImageDrawable(getResources().getDrawable(R.color.inactive));

	

		return V;
	}

	private boolean showMyDvr(){
		DeviceDetailModel currDevice = UserProfileService.getCurrentDeviceDetailModel();

		if(currDevice == null) return true;	// No current device, e.g. while switching devices
		// The DVR row needs all three recording capabilities; lacking any one hides it.
		return currDevice.isCanScheduleRecordings() && currDevice.isCanGetScheduledRecordings() && currDevice.isCanGetScheduledSeriesRecordings();
	}
	
	private boolean showForYou () {
		return !SupportedMSOHelper.getInstance().isForYouHiddenForMSO(SupportedMSOHelper.getInstance().getSelectedMSO().getMsoIdentifier());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		list_items = new ArrayList<String>(Arrays.asList( getResources().getStringArray(R.array.menu_list_contents)));
		String mydvrString = getResources().getString(R.string.dvr_item);
		String forYouString = getResources().getString(R.string.foryou_item);
		// The DVR row is matched exactly and the For You row case-insensitively. Both conditions
		// are re-evaluated for each row.
		if(!showMyDvr() || !showForYou()) {
			Iterator<String> iterator = list_items.iterator();
			while(iterator.hasNext()){
				String item = iterator.next();
				if((item.equals(mydvrString) && !showMyDvr()) || (item.equalsIgnoreCase(forYouString) && !showForYou()))
					iterator.remove();
			}
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.sliding_list_layout, list_items) {
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View renderer = super.getView(position, convertView, parent);	
					
					renderer.setBackground(ThemeService.getButtonDrawableHighlight(R.color.black));
					TextView tv = (TextView) renderer.findViewById(R.id.text1);
					
					
					int headerInt = position;
					
					// activityOnTop is compared with the filtered position, so it must be an index
					// into the visible rows.
					if (headerInt == BaseActivity.activityOnTop) {
						tv.setTextColor(getResources().getColor(R.color.white));
						Typeface tf = null;
						try{
							// If the font cannot be loaded, tf stays null and setTypeface falls
							// back to the default face.
							tf = Typeface.createFromAsset(getResources().getAssets(), "museosans_300-webfont.ttf");
						}catch(Exception e){
							e.printStackTrace();
						}
						tv.setTypeface(tf);
					} else {
						tv.setTextColor(ThemeService.getInvertedButtonColorHighlight(R.color.inactive));
					}
					return renderer;

				}
				
				public boolean areAllItemsEnabled () {
					// Every row stays clickable, including the current one; onListItemClick
					// decides whether to launch.
					return true;
				}

				public boolean isEnabled (int position) {
					return true;
				}
			});
		
		getListView().setDivider(getResources().getDrawable(R.color.inactive));
		getListView().setDividerHeight(((int)getResources().getDimension(R.dimen.divider_height)));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		getView().setSelected(true);
		// Scrolls to the current screen's row when the menu opens.
		getListView().setSelection(BaseActivity.activityOnTop);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		l.setSelection(position);
		v.setSelected(true);
		
		Intent toLaunch = null;
		
		boolean isSearch = getActivity().getClass().getSimpleName().equalsIgnoreCase("SearchActivity");
		
		//Map the filtered position back to its index in the full menu list
		String clickedItemStr = list_items.get(position);
		// A visible position shifts once items are removed. For example, with the item at full
		// index 1 filtered out, visible position 1 is found at full index 2 and takes case 2.
		int unfilteredPosition=0;
		
		for (String itemStr : getResources().getStringArray(R.array.menu_list_contents)) {
			if (itemStr.equals(clickedItemStr)) {
				break;
			}
			unfilteredPosition++; // Assume we will always find the item
		}
		
		// An index that matches no case leaves toLaunch null.
		switch (unfilteredPosition) {
			case 0:
				toLaunch = new Intent(getActivity(), HomeActivity.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
			case 1:
				toLaunch = new Intent(getActivity(), ForYouActivity.class);
				break;
			case 2:
				toLaunch = new Intent(getActivity(), WhatsOnActivity.class);
				break;
			case 3:
				toLaunch = new Intent(getActivity(), ListingsGridActivity.class);
				break;
			case 4:
				toLaunch = new Intent(getActivity(), MyFavoritesActivity.class);
				break;
			case 5:
				toLaunch = new Intent(getActivity(), MyDvrActivity.class);
				break;
			case 6:
				toLaunch = new Intent(getActivity(), SettingsActivity.class);
				break;
			default: break;
		}
		
		// This compares the visible position, so tapping the current screen's row does nothing,
		// except from SearchActivity, which always launches.
		if(position != ((BaseActivity) getActivity()).activityOnTop || isSearch) {
			startActivity(toLaunch);
		}
		l.clearChoices();
		
		// Allow some animation time to finish up on touch
		new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
            	if(getActivity() != null && !getActivity().isFinishing())
            		((BaseActivity) getActivity()).getSlidingMenu().toggle(false);
            }
        }, 800);		
	}
	
	/**
	 * Returns the visible row for the hosting activity. It returns -1 when the activity is none of
	 * these screens or when its row was filtered out.
	 */
	public int getActivityOnTopIndex () {
		
		int position = -1;
		
		if (getActivity() instanceof HomeActivity) {
			position = getIndexOfActivityString(getResources().getString(R.string.home_item));
		} else if (getActivity() instanceof ForYouActivity) {
			position = getIndexOfActivityString(getResources().getString(R.string.foryou_item));
		} else if (getActivity() instanceof WhatsOnActivity) {
			position = getIndexOfActivityString(getResources().getString(R.string.whatson_item));
		} else if (getActivity() instanceof ListingsGridActivity) {
			position = getIndexOfActivityString(getResources().getString(R.string.grid_item));
		} else if (getActivity() instanceof MyFavoritesActivity) {
			position = getIndexOfActivityString(getResources().getString(R.string.fav_item));
		} else if (getActivity() instanceof MyDvrActivity) {
			position = getIndexOfActivityString(getResources().getString(R.string.dvr_item));
		} else if (getActivity() instanceof SettingsActivity) {
			position = getIndexOfActivityString(getResources().getString(R.string.settings_item));
		}
		return position;
	}
	
	/**
	 * Return -1 if String can't be found.
	 */
	private int getIndexOfActivityString (String activity) {
		// Scans the visible rows in order and returns the first exact match.
		Iterator<String> iterator = list_items.iterator();
		int count=0;
		while (iterator.hasNext()) {
			String item = iterator.next();
			
			if (item.equals(activity)) {
				return count;
			}
			count++;
		}
		return -1;
	}
}
