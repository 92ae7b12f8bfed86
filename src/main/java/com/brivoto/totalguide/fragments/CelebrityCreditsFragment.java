/*
 * Lists the credits of one celebrity. onCreate reads the Celebrity from the "Celeb" argument.
 * onCreateView either hides the loader and shows a no-data alert when there is no credit URL, or
 * builds a CelebrityCreditAdapter that also acts as the list's scroll listener and shares a
 * CustomOptionsViewAdapter with the row click handler. onSuccess and onError are the callbacks for
 * server results and post their view work to the UI thread. Favorite state in the options view is
 * refreshed on resume and on "fav_update_event" broadcasts, and onDestroyView cancels the
 * adapter's pending requests.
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
import com.brivoto.totalguide.adapters.CelebrityCreditAdapter;
import com.brivoto.totalguide.adapters.CustomOptionsViewAdapter;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.models.Celebrity;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.utils.ProgramUtls;
import com.brivoto.totalguide.utils.Utils;

/**
 * Fragment displays the credits of the celebrity
 *
 */
public class CelebrityCreditsFragment extends Fragment {

    private Celebrity celeb;
    private ListView list;
    /**
     * Stays null when the celebrity has no credit URL, which is why the callbacks and
     * onDestroyView check it.
     */
    CelebrityCreditAdapter adapter;
    private CustomOptionsViewAdapter optionsAdapter;
    /**
     * Progress view, hidden once data, an empty result or an error arrives.
     */
    View loader;

    /**
     * Process any FAV changes that occurred via the options menu
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFavState();
        }
    };

    /**
     * Factory method to create the instance of the fragment.
     */
    public static Fragment newInstance() {
        CelebrityCreditsFragment mFragment = new CelebrityCreditsFragment();
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        celeb = (Celebrity) getArguments().getSerializable("Celeb");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.celeb_fragment_credits, container, false);
        list = (ListView) fragmentView.findViewById(R.id.celeb_credit_list);
        loader = fragmentView.findViewById(R.id.loader);
        //Reset the default background property for the loader
        loader.setBackground(null);

        // In this branch adapter and optionsAdapter stay null, so refreshFavState and both
        // callbacks do nothing.
        if (Utils.isEmpty(celeb.getCreditUrl())) {
            //hide the progress bar and show an alert indicating that no data available
            loader.setVisibility(View.INVISIBLE);
            Utils.showAlert(getActivity(), getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
        } else {
            // Options layout specific to credit rows, passed to the adapter and reused by the
            // click handler.
            optionsAdapter = new CustomOptionsViewAdapter(R.layout.options_view_celeb_credit);
            adapter = new CelebrityCreditAdapter(this, celeb, optionsAdapter);
            list.setAdapter(adapter);
            // The same adapter also receives scroll events from the list.
            list.setOnScrollListener(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    // Defaults passed on when reading the row throws, so the options adapter still
                    // gets the click with null fields and a NONE type.
                    String detailUrl = null;
                    String name = null;
                    String progId = null;
                    GatewayDataType type = GatewayDataType.GatewayDataType_NONE;

                    try {
                        //Get the detail url and program name
                        detailUrl = ((CelebrityCreditAdapter) parent.getAdapter()).getItem(position).getDetailUrl();
                        name = ((CelebrityCreditAdapter) parent.getAdapter()).getItem(position).getName();

                        //Convert the program type into data type needed to fetch the correct id
                        type = ProgramUtls.dataTypeFromProgramType(((CelebrityCreditAdapter) parent.getAdapter()).getItem(position).getProgramType());

                        //Get the program Id for the selected program with type
                        if (type == GatewayDataType.GatewayDataType_TV) {
                            // TV credits prefer the series id and fall back to the program id,
                            // e.g. series id null and program id P gives P.
                            progId = ((CelebrityCreditAdapter) parent.getAdapter()).getItem(position).getSeriesId();

                            if (progId == null) {
                                progId = ((CelebrityCreditAdapter) parent.getAdapter()).getItem(position).getProgramId();
                            }
                        } else if (type == GatewayDataType.GatewayDataType_MOVIE) {
                            // Movies use the program id; any other type leaves progId null.
                            progId = ((CelebrityCreditAdapter) parent.getAdapter()).getItem(position).getProgramId();
                        }
                    } catch (Exception e) {
                        // The stack trace is printed and the click is still forwarded with
                        // whatever fields were read before the failure.
                        e.printStackTrace();
                    }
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
        // Paired with the unregister in onPause so the receiver never stays registered while
        // paused.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("fav_update_event"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // Cancelling stops pending requests from calling back after the views are gone.
            adapter.cancelAllRequests();
        }
    }

    //Function to refresh the Fav state in the options menu
    public void refreshFavState() {
        // list is null before onCreateView, and optionsAdapter is null when there was no credit
        // URL.
        if (list != null && optionsAdapter != null) {
            optionsAdapter.updateFavInOptionsView();
        }
    }

    /**
     * Called back when data returned from the server API.
     */
    public void onSuccess(final boolean dataSetChanged) {
        // Posting lets the callback be invoked off the UI thread; the checks run later, when the
        // Runnable executes.
        Utils.postToUIThread(new Runnable() {
            @Override
            public void run() {
                // A null activity means the fragment was detached before the Runnable ran.
                if (adapter != null && getActivity() != null) {
                    if (adapter.getCount() > 0) {
                        // A changed data set is re-queried by the ListView; otherwise
                        // invalidateViews only redraws the existing rows.
                        if (dataSetChanged) {
                            adapter.notifyDataSetChanged();
                        } else {
                            list.invalidateViews();
                        }

                        //Hide the loading spinner
                        loader.setVisibility(View.INVISIBLE);
                    } else if (!isHidden() && !isDetached()) {
                        // An empty result gets its alert only while the fragment is visible and
                        // attached.
                        loader.setVisibility(View.INVISIBLE);
                        //no data available, show alert to the user
                        Utils.showAlert(getActivity(), getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
                    }
                }
            }
        });
    }

    /**
     * Called back when the server API returned an error.
     */
    public void onError(final BaseResponse result) {
        Utils.postToUIThread(new Runnable() {
            @Override
            public void run() {
                // Same guards as the empty case, plus a non-null adapter, before the server
                // message is shown.
                if (adapter != null && getActivity() != null && !isHidden() && !isDetached()) {
                    loader.setVisibility(View.INVISIBLE);
                    Utils.showAlert(getActivity(), result.getMessage());
                }
            }
        });
    }
}
