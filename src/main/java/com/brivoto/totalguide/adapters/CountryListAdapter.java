/*
 * Lists the countries of one MSO as rows that show each country's name. The list is read once, in
 * the constructor, and rows are recycled through a ViewHolder kept in each row's tag. The fragment
 * is held weakly, and a new row is inflated through that fragment's activity.
 */
package com.brivoto.totalguide.adapters;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Country;
import com.brivoto.totalguide.utils.SupportedMSOHelper;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Lists the countries in which an MSO offers channel lineups, in the order of the MSO's settings
 * (GetChannelLineUp). Unknown MSOs give an empty list.
 */
public class CountryListAdapter extends BaseAdapter {

	private List<Country> countries;
	private WeakReference<Fragment> mFragment;

	public CountryListAdapter(Fragment fragment, String msoId) {
		mFragment = new WeakReference<Fragment>(fragment);
		countries = SupportedMSOHelper.getInstance().getCountryList(msoId);
	}

	@Override
	public int getCount() {
		// A null country list counts as zero rows, so getItem is only asked for positions inside
		// the list.
		return countries != null ? countries.size() : 0;
	}

	@Override
	public Country getItem(int position) {
		return countries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row's position is its id.
		return position;
	}

	static class ViewHolder {
		TextView countryName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;

		// Only a new row is inflated and tagged with a holder. A recycled row reuses the holder
		// from its tag, so the name view is looked up once per row view.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mFragment.get().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_row_countries, parent, false);
			holder = new ViewHolder();
			holder.countryName = (TextView) view.findViewById(R.id.txtcodes);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.countryName.setText(getItem(position).getName());

		return view;
	}
}
