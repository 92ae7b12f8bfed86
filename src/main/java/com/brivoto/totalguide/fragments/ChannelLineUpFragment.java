/*
 * Lets the user find channel lineups for a provider, either by a postal code that is typed or
 * taken from the device location, or at once when the provider's country takes no postal code.
 * onCreateView reads the arguments and wires the input. setChannelLineUpList builds a
 * ChannelLineupAdapter from postalZipCode, countryCode and channelLineUpLocale, and turns the
 * loader on. showResults and showError turn the loader off again and report an empty or failed
 * search. The location path runs navigator tap, then showNavigatorDialog, then either the location
 * settings screen or getLocationFromGPSOrNetwork, then the Geocoder, and ends in
 * setChannelLineUpList.
 */
package com.brivoto.totalguide.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.ChannelLineupActivity;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.adapters.ChannelLineupAdapter;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.models.ChannelLineup;
import com.brivoto.totalguide.models.MSOInfo;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;
import com.brivoto.totalguide.utils.ValidationUtil;

import java.io.IOException;
import java.util.List;

public class ChannelLineUpFragment extends Fragment {

	private ChannelLineupAdapter adapter;
	private EditText postalCode;
	private View postalCodeContainer;
	private MSOInfo msoInfo;
	private ListView listView;
	private ImageView navigator;
	private LocationManager locationManager;
	/**
	 * Set once the user is sent to the location settings screen; onResume clears it and retries
	 * the location lookup a single time.
	 */
	boolean sentToSettings = false;
	private String countryCode;
	private String channelLineUpLocale;
	/**
	 * Defaults to true, so when no countryCode argument is given the postal code entry and the
	 * location button stay in use.
	 */
	private boolean isPostalCodeSupported = true;
	/**
	 * Holds the last typed or geocoded code; it stays null when postal codes are unsupported, and
	 * the adapter then gets null.
	 */
	private String postalZipCode;
	private TextView topMessageText;
	private TextView resultText;
	private boolean isPostalCodeNonNumber = false;

	public static Fragment newInstance() {
		ChannelLineUpFragment mFragment = new ChannelLineUpFragment();
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fragmentView = inflater.inflate(R.layout.fragment_postal_code, container, false);

		// The arguments bundle must hold "MSOInfo"; msoInfo is dereferenced below and again in
		// every search.
		msoInfo = (MSOInfo) getArguments().getSerializable("MSOInfo");
		boolean showTopMessage = getArguments().getBoolean("showTopMessage");
		countryCode = getArguments().getString("countryCode");
		channelLineUpLocale = getArguments().getString("channelLineUpLocale");
		resultText = (TextView) fragmentView.findViewById(R.id.result);
		navigator = (ImageView) fragmentView.findViewById(R.id.navigation);
		topMessageText = (TextView) fragmentView.findViewById(R.id.find_lineup_message);
		postalCodeContainer = fragmentView.findViewById(R.id.table);
		postalCode = (EditText) fragmentView.findViewById(R.id.postalzipcode);
		listView = (ListView) fragmentView.findViewById(android.R.id.list);
		
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		if (showTopMessage) {
			topMessageText.setText(getResources().getString(R.string.find_channel_lineup));
			topMessageText.setVisibility(View.VISIBLE);
		}
		resultText.setVisibility(View.GONE);
		// Starts with the loader off, which through setLoaderVisibility also enables the list, the
		// field and the location button.
		setLoaderVisibility(View.GONE);
		
		if(countryCode != null){
			// Only with a country code does the provider's country entry decide; the helper must
			// return an entry for this provider and code pair, since its result is dereferenced
			// directly.
			isPostalCodeSupported = SupportedMSOHelper.getInstance().getMSOCountryByCountryCode(msoInfo.getMsoIdentifier(), countryCode).isPostalCodeSupported();
		}
		isPostalCodeNonNumber = SupportedMSOHelper.getInstance().isPostalCodeNonNumberForMso(msoInfo.getMsoIdentifier());
		
		if(isPostalCodeSupported){
			if(!isPostalCodeNonNumber){
				// The keyboard is numeric only for providers whose postal codes are not marked as
				// non-numeric.
				postalCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}
			navigator.setImageDrawable(ThemeService.getPressedButtonDrawable(R.drawable.zip_locating_on));
			navigator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the old list and the "results" label before a location lookup, so
					// stale rows don't sit beside the new code.
					listView.setAdapter(null);
					resultText.setText("");
					showNavigatorDialog();
				}
			});

			postalCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

					postalZipCode = postalCode.getText().toString();

					// A true result from zipCodeValidation is treated as an unusable code: the
					// list is cleared, an alert is shown and no search starts.
					if (ValidationUtil.zipCodeValidation(postalZipCode)) {
						listView.setAdapter(null);
						showAlert(R.string.zip_code_not_valid);

					} else if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
						// Runs only for the Enter key or the IME Done action. Returning false
						// leaves the event unconsumed, so the framework still applies its default
						// handling of the action.
						setChannelLineUpList();
						return false;
					}

					return false;
				}
			});
		}else{
			postalCodeContainer.setVisibility(View.GONE);
			// With no postal code to ask for, the entry row is hidden and the search runs at once
			// with postalZipCode still null.
			setChannelLineUpList();
		}

		return fragmentView;
	}
	
	/**
	 * Every call makes a fresh adapter, so a new search replaces the old list. The loader stays
	 * on, and input stays disabled, until showResults or showError turns it off.
	 */
	public void setChannelLineUpList(){

		adapter = new ChannelLineupAdapter(this, msoInfo.getMsoIdentifier(), postalZipCode,countryCode,channelLineUpLocale,isPostalCodeSupported);
		setLoaderVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						ChannelLineup channellineup = (ChannelLineup) adapter.getItem(position);
						((ChannelLineupActivity) getActivity()).setChannelLineUp(channellineup, view);
						// Blocks a second tap while the activity handles the selection; onResume
						// calls enableListView to turn it back on.
						listView.setEnabled(false);
					}
				});

		if (isPostalCodeSupported) {
			// Only sets the text; the label stays hidden until showResults finds at least one row.
			resultText.setText(R.string.results);
		}

	}

	private void showNavigatorDialog() {
		final Dialog dialog = new Dialog(getActivity()) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// The permission prompt is shown only when both providers are off; otherwise the
				// lookup starts straight away.
				return true; // event consumed so nothing outside of this dialog
								// (including outer/activity) gets clicked
			}
		};
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_confirm);

		TextView message = (TextView) dialog.findViewById(R.id.message);
		String messageTxt = String.format(getResources().getString(R.string.location_permission), Constants.applicationName);
		message.setText(messageTxt);
		TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
		cancel.setText(getResources().getString(R.string.cancel));
		TextView ok = (TextView) dialog.findViewById(R.id.dialog_action);
		ok.setText(getResources().getString(R.string.ok));
		View topbar = dialog.findViewById(R.id.listTopBar);
		topbar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
		View bottombar = dialog.findViewById(R.id.listBottomBar);
		bottombar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
		
		// getting GPS status
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// getting network status
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!isGPSEnabled && !isNetworkEnabled) {

			dialog.show();
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					((ChannelLineupActivity) getActivity()).setLoaderVisibility(View.GONE);
					showAlert(R.string.location_service_is_disabled);
				}
			});

			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The result of this launch is not read here; the retry on return is driven by
					// sentToSettings in onResume.
					startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
					sentToSettings = true;
				}
			});
		} else {
			getLocationFromGPSOrNetwork();
		}
	}

	/**
	 * Any value other than VISIBLE counts as hiding the loader and re-enables the controls. Each
	 * control is null-checked, so this can run before onCreateView has bound the views.
	 */
	public void setLoaderVisibility(int visibility) {

		if (listView != null) {
			if (visibility == View.VISIBLE) {
				listView.setEnabled(false);

				if (postalCode != null) {
					postalCode.setEnabled(false);
				}

				if (navigator != null) {
					navigator.setEnabled(false);
				}

			} else {
				listView.setEnabled(true);

				if (postalCode != null) {
					postalCode.setEnabled(true);
				}

				if (navigator != null) {
					navigator.setEnabled(true);
				}
			}
		}

		// Forwards to the activity's own loader only while the fragment is attached and the
		// activity is not finishing.
		if (getActivity() != null && !getActivity().isFinishing()) {
			((ChannelLineupActivity) getActivity()).setLoaderVisibility(visibility);
		}
	}

	/**
	 * Providers are checked again here because onResume calls this after the settings screen,
	 * where the user may still have left both providers off.
	 */
	private void getLocationFromGPSOrNetwork() {
		setLoaderVisibility(View.VISIBLE);

		// getting GPS status
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// getting network status
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!isGPSEnabled && !isNetworkEnabled) {
			setLoaderVisibility(View.GONE);
			showAlert(R.string.location_service_is_disabled);
		} else {
			// Example: with both providers on and a GPS fix present, the GPS fix is used; with
			// both on but no GPS fix, the network fix remains.
			Location location = null;
			if (isNetworkEnabled) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			// When both providers are on, a GPS last known fix, if any, replaces the network one.
			if (isGPSEnabled) {
				Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (gpsLocation != null) {
					location = gpsLocation;
				}
			}
			// A fix is used only if both coordinates are non-zero; for example (0.0, 12.5) fails
			// this test and ends in "unable to locate".
			if (location != null && (location.getLatitude() != 0.0 && location.getLongitude() != 0.0)) {
				try {
					// The loader is turned off before geocoding, so setChannelLineUpList below can
					// turn it on again for the search.
					setLoaderVisibility(View.GONE);
					Geocoder geocoder = new Geocoder(getActivity());
					// Only one address is requested, and only its postal code is used.
					List<Address> address = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (address.size() != 0 && address.get(0).getPostalCode() != null) {
						postalCode.setText(address.get(0).getPostalCode());
						// Read back from the field so the searched code is the same as the one
						// shown.
						postalZipCode = postalCode.getText().toString();
						setChannelLineUpList();
					} else {
						showAlert(R.string.unable_to_locate);
					}
				} catch (IOException e) {
					// A geocoder I/O failure shows the reboot_device message instead of starting a
					// search.
					showAlert(R.string.reboot_device);
					e.printStackTrace();
				}

			} else {
				setLoaderVisibility(View.GONE);
				showAlert(R.string.unable_to_locate);
			}
		}
	}

	/**
	 * Turns the loader off, then shows a "no provider" alert worded for postal or non-postal
	 * search when the adapter is empty, or shows the "results" label when rows exist in postal
	 * mode.
	 */
	public void showResults() {
		
		setLoaderVisibility(View.GONE);
		if (adapter.getCount() == 0) {
			if(isPostalCodeSupported){
				showAlert(R.string.no_provider_found_zip_error);
			}else{
				showAlert(R.string.no_provider_found_error);
			}
		}else{
			if(isPostalCodeSupported){
				resultText.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showAlert(int resId) {
		// Alerts are dropped silently when the fragment is hidden, being removed or detached, or
		// when the activity is finishing.
		if(!isVisible() || isRemoving()){
			return;
		}
		
		if(getActivity() == null)
		{
			return;
		}
		
		if(getActivity().isFinishing()) return;
		String messageTxt;
		// Only this message takes the application name as a format argument.
		if(resId == R.string.location_service_is_disabled){
			messageTxt = String.format(getResources().getString(resId), Constants.applicationName);
		}else{
			messageTxt = getResources().getString(resId);
		}
		Utils.showAlert(getActivity(), messageTxt);
	}
	
	public void enableListView(){
		listView.setEnabled(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the list that a row tap disabled, then resumes a location lookup that was
		// waiting on the settings screen.
		enableListView();
		if (sentToSettings) {
			sentToSettings = false;
			getLocationFromGPSOrNetwork();
		}
	}

	public void showError(BaseResponse result) {
		setLoaderVisibility(View.GONE);
		// A 404 status is reported as "no provider found"; any other status is reported as a
		// server error.
		if (result.getStatus().intValue() == 404){
			if(isPostalCodeSupported){
				showAlert(R.string.no_provider_found_zip_error);
			}else{
				showAlert(R.string.no_provider_found_error);
			}
			
		} else{
			showAlert(R.string.server_error);
		}
		
	}

}
