/*
 * Shows a grid of programs related to one program and opens a program screen when one is tapped.
 * onCreate reads the Program from the fragment arguments and builds the adapter only when the
 * program has a non-empty similar URL. onCreateView then attaches that adapter to the grid as both
 * data source and scroll listener. The adapter later calls onSuccess or onError, which post to the
 * UI thread to hide the loader, refresh the grid or show an alert. Both callbacks do nothing while
 * the adapter is null.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brivoto.totalguide.ProgramActivity;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.adapters.SimilarProgramsAdapter;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.models.CService;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.models.UserSettings;
import com.brivoto.totalguide.utils.ProgramUtls;
import com.brivoto.totalguide.utils.Utils;

/**
 * 
    This is a fragment class to show the list of similar programs.
 * 
 */
public class SimilarProgramsFragment extends Fragment{
    
    View loader;
    private GridView gridView;
    GatewayDataType type;
    UserSettings userSettings;
    CService cService;
    Program program;
    
    private SimilarProgramsAdapter adapter;
    private String similarProgramsUrl;
    
    /**
     * This method will return the SimilarProgramsFragment to the caller.
     *
     * @return
    */
    public static Fragment newInstance() {
        SimilarProgramsFragment mFragment = new SimilarProgramsFragment();
        return mFragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments holding a serializable Program under the key "Program"; if
        // getArguments() returns null, this line throws before any view exists.
        program = (Program) getArguments().getSerializable("Program");
        similarProgramsUrl = program.getSimilarUrl();
        type = ProgramUtls.dataTypeFromProgramType(program.getProgramType());
        // A null or empty similar URL leaves the adapter null, so the grid gets no adapter and the
        // callbacks below return without effect.
        if (similarProgramsUrl != null && similarProgramsUrl.length() > 0) {
            adapter = new SimilarProgramsAdapter(this, similarProgramsUrl);
        }else {
            Utils.showAlert(getActivity(), getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_similar_programs, container,false);
        gridView = (GridView) v.findViewById(R.id.grid);
        loader = v.findViewById(R.id.loader);
        loader.setBackground(null); // to make the loader transparent
        // A program with no id shows the no-data alert and never attaches the adapter or the click
        // listener, even if an adapter was built in onCreate.
        if (program.getId() == null) {
            loader.setVisibility(View.INVISIBLE);
            Utils.showAlert(getActivity(), getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
        } else {
            // With an adapter, the loader stays visible until onSuccess or onError hides it.
            loader.setVisibility(adapter != null ? View.VISIBLE : View.INVISIBLE); 
            gridView.setAdapter(adapter);
            // Passing the adapter here means it implements AbsListView.OnScrollListener and
            // receives the grid's scroll events.
            gridView.setOnScrollListener(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                    // The item is read from the adapter attached to the clicked grid. The activity
                    // receives the item's data type as an int value, its detail URL under the
                    // "Program" key, its title and tab index 0.
                    Program selectedProg = ((SimilarProgramsAdapter)parent.getAdapter()).getItem(position);
                    Intent intent = new Intent(getActivity(), ProgramActivity.class);
                    intent.putExtra("Type", ProgramUtls.dataTypeFromProgramType(selectedProg.getProgramType()).getValue());
                    intent.putExtra("Program", selectedProg.getDetailUrl());
                    intent.putExtra("Title", selectedProg.getTitle());
                    intent.putExtra("TabIndex", 0);
                    startActivity(intent);
                }
            });
        }
        return v;
    }
    public void onSuccess() {
        Utils.postToUIThread(new Runnable() {
            @Override
            public void run() {
                // getActivity() returns null once the fragment is detached, so results that arrive
                // after that are dropped.
                if (adapter != null && getActivity() != null) {
                    // A non-empty adapter means data arrived, so the grid is refreshed and the
                    // loader hidden. An empty result shows the no-data alert instead, but only
                    // while the fragment is shown and attached.
                    if (adapter.getCount() > 0) {
                        adapter.notifyDataSetChanged();
                        loader.setVisibility(View.INVISIBLE);
                    } else {
                        SimilarProgramsFragment fragment = SimilarProgramsFragment.this;
                        if (!fragment.isHidden() && !fragment.isDetached()) {
                            loader.setVisibility(View.INVISIBLE);
                            Utils.showAlert(getActivity(), getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
                        }
                    }
                }
            }
        });
    }
    /**
     * This method can be triggered when some error occurs on the SimilarProgramsFragment
     *
     * @param result
    */
    public void onError(final BaseResponse result) {
        Utils.postToUIThread(new Runnable() {
            @Override
            public void run() {
                SimilarProgramsFragment fragment = SimilarProgramsFragment.this;

                // The error is shown only while the fragment is visible and attached; otherwise
                // the loader keeps its current state.
                if (adapter != null && getActivity() != null && !fragment.isHidden() && !fragment.isDetached()) {
                    loader.setVisibility(View.INVISIBLE);
                    Utils.showAlert(getActivity(), result.getMessage());
                }
               
            }
        });
    }
    /**
     * This method will invalidate all views and make them for redrawn it.
     * 
     */
    public void invalidateViewsGrid(){
        // gridView is assigned in onCreateView, so this must only be called after the view has
        // been created.
        gridView.invalidateViews();
    }

}
