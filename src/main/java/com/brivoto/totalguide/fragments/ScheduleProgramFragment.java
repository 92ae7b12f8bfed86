/*
 * Lists upcoming airings of a program in a ListView backed by ScheduleFragmentAdapter. When the
 * program has no id, it hides the loader and shows a no-data alert instead of creating an adapter.
 * Otherwise the adapter also serves as the scroll listener, and row clicks pass the item's URL,
 * title, id and type to CustomOptionsViewAdapter. The public onSuccess and onError methods report
 * load results, update the list and loader, and are ignored when there is no adapter or the
 * activity is finishing. onDestroyView cancels the adapter's requests.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.adapters.CustomOptionsViewAdapter;
import com.brivoto.totalguide.adapters.ScheduleFragmentAdapter;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.utils.ProgramUtls;
import com.brivoto.totalguide.utils.Utils;

public class ScheduleProgramFragment  extends Fragment {
	private ScheduleFragmentAdapter adapter;
	private ListView list;
	private Program program;
	private View loader;
	private CustomOptionsViewAdapter optionsAdapter;
	
	public static Fragment newInstance() {
		ScheduleProgramFragment mFragment = new ScheduleProgramFragment();
		return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The argument key is "Program", with a capital P.
		program = (Program) getArguments().getSerializable("Program");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_schedule, container, false);
		list = (ListView) fragmentView.findViewById(R.id.schedule_list);
		loader = (View) fragmentView.findViewById(R.id.loader);
		loader.setBackground(null);
		
	
		// With no adapter created, onSuccess, onError and onDestroyView do nothing for this
		// program.
		if (program.getId() == null){
			loader.setVisibility(View.INVISIBLE);
			Utils.showAlert(getActivity(), this.getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
		} else {
			optionsAdapter = new CustomOptionsViewAdapter(R.layout.options_view_schedule);
			adapter = new ScheduleFragmentAdapter(this, program, optionsAdapter);
			list.setAdapter(adapter);
			list.setOnScrollListener(adapter);
			list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					//Fall back to defaults if the item details can't be read
					String detailUrl = null;
					String name = null;
					String itemId = null;
					GatewayDataType type = GatewayDataType.GatewayDataType_NONE;
					try {
						detailUrl = ((ScheduleFragmentAdapter)parent.getAdapter()).getItem(position).getDetailUrl();
						name = ((ScheduleFragmentAdapter)parent.getAdapter()).getItem(position).getTitle();
						type = ProgramUtls.dataTypeFromProgramType(((ScheduleFragmentAdapter)parent.getAdapter()).getItem(position).getProgramType());
						if(type == GatewayDataType.GatewayDataType_TV) {
							//See if you have a series ID use that first else use episodeId
							itemId = ((ScheduleFragmentAdapter)parent.getAdapter()).getItem(position).getSeriesId();
							if(itemId == null) itemId = ((ScheduleFragmentAdapter)parent.getAdapter()).getItem(position).getId();
						} else {
							itemId =  ((ScheduleFragmentAdapter)parent.getAdapter()).getItem(position).getId(); 
						}
					} catch(Exception e) {}
					// Called even when reading the item failed, with whatever values were set.
					optionsAdapter.onClick(parent, view, position, detailUrl, name,itemId, type);
				}
			});
		}
		
		
		return fragmentView;
	}
	
	public void setLoaderVisibility(int visibility) {
		loader.setVisibility(visibility);
	}
	
	public void onSuccess(boolean dataSetChanged) {
		// Skips updates once the view has no adapter or the activity is gone or finishing.
		if(adapter != null && getActivity() != null && (!getActivity().isFinishing()) ) {
			// true: the data changed, so rebind the rows and hide the loader. false: only redraw
			// the visible rows and leave the loader as it is.
			if(dataSetChanged) {
				adapter.notifyDataSetChanged();
				setLoaderVisibility(View.INVISIBLE);
			} else {
				list.invalidateViews();
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(adapter != null) {
			// Cancels the adapter's requests once the fragment's views are torn down.
			adapter.cancelAllRequests();
		}
	}
	
	public void onError(BaseResponse result) {
		// Adds hidden and detached checks to the onSuccess guards, so no alert is shown for a
		// fragment that is not on screen.
		if(adapter != null && getActivity() != null  && (!getActivity().isFinishing()) && !this.isHidden() && !this.isDetached()) {
			setLoaderVisibility(View.INVISIBLE);
			Utils.showAlert(getActivity(), result.getMessage());
		}
	}
}
