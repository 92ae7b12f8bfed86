/*
 * Shows the home screen: a list of curated programs with a flipping slide show as its header, both
 * fed by HomeScreenService, which onCreate subscribes the two adapters to before it starts
 * collection. Tapping a row looks up its curated program and passes its detail URL, title, id and
 * data type to the options adapter. A local "fav_update_event" broadcast, registered only while
 * the activity is resumed, refreshes the favourite state in the options view. The list gets its
 * header and its adapter only in addSlideShow, so clickable rows and the final spinner state
 * depend on that call.
 */
package com.brivoto.totalguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.brivoto.totalguide.adapters.CustomOptionsViewAdapter;
import com.brivoto.totalguide.adapters.HomeScreenListAdapter;
import com.brivoto.totalguide.adapters.SlideShowAdapter;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.HomeScreenService;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.ui.FlippingSlideShowElement;
import com.brivoto.totalguide.utils.ProgramUtls;

import java.util.ArrayList;

public class HomeActivity extends BaseActivity
{

    String logTag = "HOME_SCREEN";
    HomeScreenListAdapter adap;
    ListView programList;
    View containerSlider;
    FlippingSlideShowElement slider;
    private SlideShowAdapter sliderAdapter;
    View spinner = null;
    /**
     * True only between onResume and onPause, while the activity is in the foreground.
     */
    public boolean isInFront = false;
    private CustomOptionsViewAdapter optionsAdapter;

    public HomeActivity()
    {
        super(R.string.home);
    }
    /**
     * Does nothing until onCreate has looked the spinner up.
     */
    public void hideSpinner()
    {
        if(spinner != null)
            spinner.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A restart passes restartBackActivity=true and skips the slide-in transition; a normal
        // launch lacks the extra, so the default false applies and the transition runs.
        boolean restartBackActivity = this.getIntent().getBooleanExtra("restartBackActivity", false);
        if(!restartBackActivity)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);

        setContentView(R.layout.activity_home);

        spinner = findViewById(R.id.loader);
        spinner.setBackground(null);
        spinner.setVisibility(View.VISIBLE);

        getSlidingMenu().setTouchModeAbove(1);


		optionsAdapter = new CustomOptionsViewAdapter(R.layout.options_view_home);
		containerSlider = LayoutInflater.from(this).inflate(R.layout.slideshow,null);
		slider = (FlippingSlideShowElement) containerSlider.findViewById(R.id.view1);
		sliderAdapter = new SlideShowAdapter(this);
		slider.setAdapter(sliderAdapter);

		programList = (ListView) findViewById(R.id.list);

		// Seeded with a copy of the curated programs the service already holds; later changes
		// arrive through listenToChanges.
		adap = new HomeScreenListAdapter(this, R.layout.list_row_home, new ArrayList(HomeScreenService.getCuratedPrograms()));


		//listen to slide show and other programs data source from the service
        HomeScreenService.listenToChanges(sliderAdapter);
        HomeScreenService.listenToChanges(adap);
		HomeScreenService.startCollecting();

        programList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long rowId) {
                // Position 0 is the slide-show header, so a row at position n maps to adapter item
                // n - 1; for example, tapping position 3 opens item 2.
                switch(position)
                {
                    case 0: // for header/slide show
                        break;

                    default: // for rows
                        GatewayDataType dataType = GatewayDataType.GatewayDataType_TV;
                        try
                        {
                            // The ListView wraps its adapter in a HeaderViewListAdapter because
                            // addSlideShow adds the header before setAdapter, and the wrapped
                            // adapter holds the curated items.
                            HeaderViewListAdapter headerAdapt = (HeaderViewListAdapter)parent.getAdapter();
                            HomeScreenListAdapter realAdapt = (HomeScreenListAdapter) headerAdapt.getWrappedAdapter();
                            HomeScreenService.CuratedItem item = (HomeScreenService.CuratedItem) (realAdapt.getItem(position - 1));
                            Program program = item.program;

                            String url = program.getDetailUrl();
                            String title = program.getTitle();
                            dataType = ProgramUtls.dataTypeFromUrl(program.getDetailUrl());

                            String id = program.getId();
                            // For a TV program that belongs to a series, the series id replaces
                            // the program id, so the options act on the whole series.
                            if(dataType == GatewayDataType.GatewayDataType_TV && program.getSeriesId() != null)
                                id = program.getSeriesId();

                            optionsAdapter.onClick(parent, view, position - 1, url, title, id, dataType);
                        }
                        catch (Exception e) {
                            LogService.e(logTag, "ERROR OCURRED WITH - " + e.getMessage());
                        }
                        break;
                }
            }
        });



    }
   @Override
	protected void onResume()
	{
       getIntent().putExtra("activityOnTop", 0);
	   super.onResume();
       // Paired with the unregister in onPause, so favourite events are received only while the
       // activity is resumed.
       LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("fav_update_event"));
       // Refreshes on every resume because favourite changes made while the activity was paused
       // were not received.
       refreshOptionsView();
       isInFront = true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        slider.startShow();
    }
    @Override
	protected void onPause() {
       super.onPause();
       LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

       isInFront = false;
       slider.stopShow();
   }

    private void refreshOptionsView()
    {

        // Skips the refresh until onCreate has built the list and the options adapter.
        if((programList != null) && (optionsAdapter != null))
        {
            optionsAdapter.updateFavInOptionsView();
        }
    }

    // Handler for received Intents for the favorite update event
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // These extras are read only for the log line, and every event triggers the same
            // refresh whatever its outcome; missing extras default to type -1 and both flags true.
            String id = intent.getStringExtra("id");
            int type = intent.getIntExtra("type", -1);
            boolean wasAdded = intent.getBooleanExtra("wasAdded", true);
            boolean callSucceeded = intent.getBooleanExtra("callSucceeded", true);

            LogService.d("FAVORITE", "HomeActivity received message in broadcast receiver. Type:" + type + " Callsucceeded: " + callSucceeded + " wasAdded:" + wasAdded + " id:" + id);

            refreshOptionsView();
        }
    };

    public void addSlideShow()
    {
        // The header must be added before setAdapter, so the list wraps the adapter and row
        // positions are offset by one.
        programList.addHeaderView(containerSlider);
        // Keeps swipes on the slide show from being taken by the sliding menu.
        getSlidingMenu().addIgnoredView(slider);

        programList.setAdapter(adap);

        if(spinner != null)
        {
            // The spinner stays visible while there are no curated rows and is hidden once there
            // are some.
            if(adap.isEmpty())
            {
                spinner.setVisibility(View.VISIBLE);
            }
            else
            {
                spinner.setVisibility(View.GONE);
            }

        }
    }

    public CustomOptionsViewAdapter getOptionsAdapter()
    {
        return optionsAdapter;
    }
}
