/*
 * Shows the provider's countries, from a CountryListAdapter built with the provider's identifier,
 * in a list without dividers. Tapping a country passes its code to
 * ChannelLineupActivity.loadSelectChannelLineUp, which goes on to the lineup search; the hosting
 * activity must be a ChannelLineupActivity.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivoto.totalguide.ChannelLineupActivity;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.adapters.CountryListAdapter;
import com.brivoto.totalguide.models.Country;
import com.brivoto.totalguide.models.MSOInfo;

public class CountrySelectFragment extends Fragment {

	private MSOInfo msoInfo;
	private ListView listView;
	private CountryListAdapter adapter;

	public static Fragment newInstance() {
		CountrySelectFragment mFragment = new CountrySelectFragment();
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fragmentView = inflater.inflate(R.layout.fragment_list_of_countries, container, false);

		// The arguments bundle must hold "MSOInfo", since its identifier is dereferenced on the
		// next line.
		msoInfo = (MSOInfo) getArguments().getSerializable("MSOInfo");
		listView = (ListView) fragmentView.findViewById(R.id.country_list);
		adapter = new CountryListAdapter(this, msoInfo.getMsoIdentifier());
		listView.setAdapter(adapter);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Country country = adapter.getItem(position);
				// The tap is ignored while the fragment is detached or the activity is finishing.
				if (getActivity() != null && !getActivity().isFinishing())
					((ChannelLineupActivity) getActivity()).loadSelectChannelLineUp(country.getCode());

			}
		});
		
		return fragmentView;

	}

}
