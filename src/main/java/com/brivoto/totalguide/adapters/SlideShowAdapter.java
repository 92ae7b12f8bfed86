/*
 * Drives a home-screen slide show of programs, each with a large image view and a secondary view
 * showing the channel logo, weekday and air time. The constructor starts a fetch whose handler
 * delivers results through addItems, which stores programs by position and refreshes on the UI
 * thread. If the fetch fails, onError turns to the curated programs that have images, and newList
 * loads up to five of them, but only while no slides exist. Clicking a slide opens the program
 * detail screen with its URL, title and type.
 */
package com.brivoto.totalguide.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.ProgramActivity;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.HomePremieringsHandler;
import com.brivoto.totalguide.handlers.ListDataHandler;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.HomeScreenService;
import com.brivoto.totalguide.services.HomeScreenService.CuratedItem;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.ui.SlideShowBaseAdapter;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.ProgramUtls;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SlideShowAdapter extends SlideShowBaseAdapter implements ListDataHandler<Program>,HomeScreenService.ProgramListHandler{
  
	/**
	 * Keys are slide positions counted from 0 by addItems; getCount is the map size, so the keys
	 * are expected to run from 0 with no gaps.
	 */
	private ConcurrentHashMap<Integer,Program> programs;
    /**
     * Each inflated view is stored under its position, and a later inflation for the same position
     * overwrites the earlier one.
     */
    private HashMap<Integer,View> primaryReferences;
    private HashMap<Integer,View> secondaryReferences;
    private Context mContext;
    /**
     * Set by onError; until it is true, newList returns without doing anything.
     */
    private boolean errorOccured = false;
    
    @SuppressLint("UseSparseArrays")
	public SlideShowAdapter(Context context){
        this.mContext = context;
        this.programs = new ConcurrentHashMap<Integer,Program>();
        this.primaryReferences = new HashMap<Integer,View>();
        this.secondaryReferences = new HashMap<Integer,View>();
        getData();
    }
    
    @Override
    public int getCount() {
        return programs.size();
    }

    @Override
    public View getSecondaryView(int position,ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.home_slide_show_secondary, parent, false);
        final Program lprogram = programs.get(position);
        ImageView channelLogo= (ImageView) view.findViewById(R.id.channelLogo);
        // The logo loads only when the channel model exists and has a non-empty image URL;
        // otherwise any pending load is cancelled and the image cleared.
        if ((lprogram.getChannelAsModel() != null )&&(!Utils.isEmpty(lprogram.getChannelAsModel().getImageUrl()))){
        		Picasso.with(context).load(lprogram.getChannelAsModel().getImageUrl()).placeholder(null).into(channelLogo);	
        } else{
        	Picasso.with(parent.getContext()).cancelRequest(channelLogo);
        	channelLogo.setImageBitmap(null);
        }
       
        final TextView day= (TextView) view.findViewById(R.id.Day);
        final TextView date= (TextView) view.findViewById(R.id.Date);
        // The start string is parsed to a UTC date and then shifted to channel line-up time; if
        // either step gives null, the day and date stay empty.
        Date utcDate  = DateTimeUtility.convertStringToDate(lprogram.getStartTime());
        String dayStr = "";
        String displayDate = "";
        if (utcDate != null){			
			Date programChannelLineUpTime = DateTimeUtility.convertUTCDateToChannelLineUpDate(utcDate);
			if (programChannelLineUpTime != null){
				dayStr = DateTimeUtility.getDateStringByFormat(programChannelLineUpTime, "EEEE").toUpperCase(MainApplication.getLocale());
				// English uses a 12-hour pattern with an AM/PM marker and other languages a
				// 24-hour one, so 19:30 shows as 7:30 PM or 19:30.
				if (UserProfileService.getCurrentLanguageCode().equalsIgnoreCase("en") ) 
				 displayDate = DateTimeUtility.getDateStringByFormat(programChannelLineUpTime, "MMMM dd h:mm a");
				else
				 displayDate = DateTimeUtility.getDateStringByFormat(programChannelLineUpTime, "MMMM dd H:mm");
			}
		}
        day.setText(dayStr);
        date.setText(displayDate);
        final TextView channelNumber= (TextView) view.findViewById(R.id.channelNumber);
        channelNumber.setText(lprogram.getChannel());
        secondaryReferences.put(position, view);
        return view;
    }
    
    @Override
    public View getView(int position, ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.slideshow_main_view, parent, false);
        ImageView slide = (ImageView)view.findViewById(R.id.slide);
        Drawable placeholder;
	    // Only an exact, case-sensitive "Movie" picks the movie placeholder; every other type gets
	    // the TV one.
	    String programType = programs.get(position).getProgramType();
	    if (programType.equals("Movie"))
	    	placeholder = ThemeService.getDrawable(R.drawable.pl_movie);
	    else
	    	placeholder = ThemeService.getDrawable(R.drawable.pl_tv);
	    
        if (!Utils.isEmpty(programs.get(position).getImageUrl())){
       		Picasso.with(context).load(programs.get(position).getImageUrl()).placeholder(placeholder).into(slide);
        }else {
        	Picasso.with(parent.getContext()).cancelRequest(slide);
        	slide.setImageDrawable(placeholder);
        }
        primaryReferences.put(position, view);
        return view;
    }
    
    public Program getItem(int position) {
        // Returns null when no slides are loaded; otherwise it returns the entry at that position,
        // which is null if the key is absent.
        return (programs == null || programs.isEmpty()) ? null : programs.get(position);
    }

	@Override
	public void addItems(List<Program> items) {
		// Keys restart at 0 on each call, so a new list overwrites slides by position, while keys
		// past the new list's size keep their old programs.
		int key = 0;
		for (Program item: items){
			programs.put(key,item);
			key++;
		}
		refreshContent();
	}

	@Override
	public void replaceItem(Program item, int index) {
		// Only a position that already holds a program is replaced, and no refresh follows.
		if (programs.get(index) != null){
			programs.put(index, item);
		}
	}
	
    public void refreshContent() {
    	((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
            	SlideShowAdapter.this.notifyDataSetChanged();            //reloads adapter
            }
        });
	}

	public void getData() {
		HomePremieringsHandler phandler = new HomePremieringsHandler(SlideShowAdapter.this);
		phandler.execute();
	}
	
	@Override
	public void onError(BaseResponse result) {
		// The flag is set before the runnable is posted, so the newList call inside it gets past
		// its guard.
		errorOccured = true;
		((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
            	synchronized(programs){
	            	List<CuratedItem> cItems = HomeScreenService
							.getCuratedProgramsHavingImages();
					if (cItems != null) {
						for (Iterator<CuratedItem> it = cItems.iterator(); it.hasNext();){
							// Curated items whose program has a null image URL are removed; empty
							// strings are kept.
							if (it.next().program.getImageUrl() == null){
								it.remove();
							}
						}
					}
					if (cItems != null && !cItems.isEmpty()) {
						// The first argument is null because newList reads only the list of items
						// that have images.
						newList(null, cItems);
					}
            	}
            }
        });
	}
	
	@Override
	public void newList(List<CuratedItem> curatedCollection,
			List<CuratedItem> curatedCollectionHavingImages) {
		// This is a fallback only: it acts after an error and while no slides are loaded, and
		// returns in every other case.
		if (!errorOccured || !programs.isEmpty()){
			return;
		}
		if (curatedCollectionHavingImages != null) {
			final List<Program> pitems = new ArrayList<Program>();
			int index = 0;
			for (CuratedItem cItem : curatedCollectionHavingImages){
				// At most five curated programs are taken, in list order; an empty list still
				// reaches addItems and triggers a refresh.
				if (index >= 5) break;
				pitems.add(index,cItem.program);
				index++;
			}
			addItems(pitems);
		}
	}
	@Override
	public void onClick(int position) {
		try {
		Program program = getItem(position);
		Intent intent = new Intent(mContext, ProgramActivity.class);
		intent.putExtra("Program", program.getDetailUrl());
		intent.putExtra("TabIndex", 0);
		intent.putExtra("Title", program.getTitle());
		// The extras carry the detail URL, tab 0, the title and the numeric type from the program
		// type. A null program or any other failure is caught and printed, and the click then
		// opens nothing.
		intent.putExtra("Type",ProgramUtls.dataTypeFromProgramType(program.getProgramType()).getValue());
		mContext.startActivity(intent);
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	}

}
