/*
 * Lists schedule entries for one celebrity through a CelebrityScheduleAdapter. onCreate reads the
 * Celebrity from the "Celeb" argument. onCreateView shows a no-data alert when the celebrity has
 * no id, or builds the adapter, scroll listener and row click handler around a shared
 * CustomOptionsViewAdapter. Unlike the credits list, onSuccess and onError touch views directly,
 * so they must be called on the UI thread, and they also skip work once the activity is finishing.
 * Favorite state in the options view is refreshed on resume and on "fav_update_event" broadcasts,
 * and onDestroyView cancels the adapter's requests.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.adapters.CelebrityScheduleAdapter;
import com.brivoto.totalguide.adapters.CustomOptionsViewAdapter;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.models.Celebrity;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.utils.ProgramUtls;
import com.brivoto.totalguide.utils.Utils;

public class CelebrityScheduleFragment extends Fragment {

    private ListView list;
    private Celebrity celeb;
    private CelebrityScheduleAdapter adapter;
    private CustomOptionsViewAdapter optionsAdapter;
    private View loader;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() { //Process any FAV changes that occurred via the options menu
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFavState();
        }
    };

    //Factory method to create the instance of the fragment.
    public static Fragment newInstance() {
        CelebrityScheduleFragment mFragment = new CelebrityScheduleFragment();
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        celeb = (Celebrity) getArguments().getSerializable("Celeb");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.celeb_fragment_schedule, container, false);
        list = (ListView) fragmentView.findViewById(R.id.celeb_schedule_list);
        loader = fragmentView.findViewById(R.id.loader);
        loader.setBackground(null); //Reset the default background property for the loader

        // An id is needed here, not a URL; without it adapter and optionsAdapter stay null.
        if (celeb.getId() == null) {
            loader.setVisibility(View.INVISIBLE);
            Utils.showAlert(getActivity(), getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
        } else {
            // Rows use the options layout also named for the what's-on screens.
            optionsAdapter = new CustomOptionsViewAdapter(R.layout.options_view_whatson);
            adapter = new CelebrityScheduleAdapter(this, celeb, optionsAdapter);
            list.setAdapter(adapter);
            list.setOnScrollListener(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    String detailUrl = null;
                    String name = null;
                    String progId = null;
                    GatewayDataType type = GatewayDataType.GatewayDataType_NONE;

                    try {
                        //Get the detail url stored in each adapter row
                        detailUrl = ((CelebrityScheduleAdapter) parent.getAdapter()).getItem(position).getDetailUrl();
                        name = ((CelebrityScheduleAdapter) parent.getAdapter()).getItem(position).getTitle();

                        //Convert the program type into data type needed to launch the correct screen
                        type = ProgramUtls.dataTypeFromProgramType(((CelebrityScheduleAdapter) parent.getAdapter()).getItem(position).getProgramType());
                        // TV entries prefer the series id, e.g. series id null and entry id E
                        // gives E.
                        if (type == GatewayDataType.GatewayDataType_TV) {
                            progId = ((CelebrityScheduleAdapter) parent.getAdapter()).getItem(position).getSeriesId();
                            if (progId == null) {
                                progId = ((CelebrityScheduleAdapter) parent.getAdapter()).getItem(position).getId();
                            }
                        } else {
                            // Every non-TV type, including NONE, uses the entry's own id.
                            progId = ((CelebrityScheduleAdapter) parent.getAdapter()).getItem(position).getId();
                        }
                    } catch (Exception e) {

                    }
                    // Reached even when reading the row threw, in which case the fields keep their
                    // defaults.
                    optionsAdapter.onClick(parent, view, position, detailUrl, name, progId, type);
                }
            });
        }
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshFavState();  //to show proper Fav state in options
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("fav_update_event"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Public so other code can show or hide the spinner; needs onCreateView to have run.
     */
    public void setLoaderVisibility(int visibility) {
        loader.setVisibility(visibility);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.cancelAllRequests();
        }
    }

    //Function to refresh the Fav state in the options menu
    public void refreshFavState() {
        // list is null before onCreateView, and optionsAdapter is null when the celebrity had no
        // id.
        if (list != null && optionsAdapter != null) {
            optionsAdapter.updateFavInOptionsView();
        }
    }

    //Handler to updates views with the retrieved data from server
    public void onSuccess(boolean dataSetChanged) {
        if (adapter != null && getActivity() != null && !getActivity().isFinishing()) {
            // The loader is hidden only when the data set changed; a plain redraw leaves its
            // visibility as it was.
            if (dataSetChanged) {
                adapter.notifyDataSetChanged();
                setLoaderVisibility(View.INVISIBLE);
            } else {
                list.invalidateViews();
            }
        }
    }

    /**
     * Called back when the server API returned an error.
     */
    public void onError(final BaseResponse result) {
        // The alert is skipped once the activity is finishing or the fragment is hidden or
        // detached.
        if (adapter != null && getActivity() != null && !getActivity().isFinishing() && !isHidden() && !isDetached()) {
            loader.setVisibility(View.INVISIBLE);
            Utils.showAlert(getActivity(), result.getMessage());
        }
    }
}
