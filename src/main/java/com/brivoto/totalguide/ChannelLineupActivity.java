package com.brivoto.totalguide;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brivoto.totalguide.fragments.ChannelLineUpFragment;
import com.brivoto.totalguide.fragments.CountrySelectFragment;
import com.brivoto.totalguide.handlers.ConditionDataHandler;
import com.brivoto.totalguide.handlers.UpdateServiceProviderHandler;
import com.brivoto.totalguide.models.ChannelLineup;
import com.brivoto.totalguide.models.Country;
import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.models.MSOInfo;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.GlobalServiceDetailsHolder;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;

import java.util.List;
import java.util.Locale;

/**
 * Channel lineup picker: first the MSO's country (skipped when the country is known or the MSO
 * has only one), then a lineup by postal code, location or country. What the picked lineup is for
 * depends on the launch extras:
 * <ul>
 * <li>"isLoggedIn" false: a new account; CreateAccountActivity gets "MSOInfo" and "channelLineUp".</li>
 * <li>"addNewDevice" true: a new device; AddDeviceActivity gets "channelLineUp".</li>
 * <li>"fromDeviceInfo" true with "deviceInfo": the lineup of that device, or of free browsing for
 * the null device, is changed on the server and in the profile.</li>
 * <li>otherwise (after login without a valid lineup; "countryCode" or "forDevice"): the current
 * active lineup is changed, then home is loaded.</li>
 * </ul>
 * "MSOInfo" is required in every case.
 */
public class ChannelLineupActivity extends NonSlidingBaseActivity implements ConditionDataHandler {

	private static final String logTag = "CHANNELLINEUP";
	private static final String CHANNEL_LINEUP_FRAGMENT_TAG = "channelLineUpFragment";
	private static final int ADD_DEVICE_REQUEST = 1;

	private MSOInfo msoInfo;
	private boolean isLoggedIn;
	private boolean addNewDevice;
	private boolean fromDeviceInfo;
	/**
	 * False when the lineup picked after login is not meant for the current device. Without the
	 * extra it applies to the current active lineup, device or free browsing.
	 */
	private boolean forDevice;
	private DeviceDetailModel deviceInfo;
	private View loader;

	// The lineup change that waits for the server's answer.
	private ChannelLineup pendingChannelLineUp;
	private String pendingCountryCode;
	private DeviceDetailModel pendingDevice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		loader = findViewById(R.id.loader);
		loader.setBackground(null);

		Intent intent = getIntent();
		msoInfo = (MSOInfo) intent.getSerializableExtra("MSOInfo");
		isLoggedIn = intent.getBooleanExtra("isLoggedIn", false);
		addNewDevice = intent.getBooleanExtra("addNewDevice", false);
		fromDeviceInfo = intent.getBooleanExtra("fromDeviceInfo", false);
		forDevice = intent.getBooleanExtra("forDevice", true);
		deviceInfo = (DeviceDetailModel) intent.getSerializableExtra("deviceInfo");
		String countryCode = intent.getStringExtra("countryCode");

		setLoaderVisibility(View.GONE);

		// A re-created activity gets its fragments back from the fragment manager.
		if (savedInstanceState == null) {
			if (countryCode != null) {
				showChannelLineUp(countryCode, false);
			} else {
				List<Country> countries = SupportedMSOHelper.getInstance().getCountryList(msoInfo.getMsoIdentifier());
				if (countries == null || countries.isEmpty()) {
					// No countries configured: the lineup screen asks for a postal code alone.
					showChannelLineUp(null, false);
				} else if (countries.size() == 1) {
					showChannelLineUp(countries.get(0).getCode(), false);
				} else {
					showCountrySelection();
				}
			}
		}
	}

	private void showCountrySelection() {
		Bundle args = new Bundle();
		args.putSerializable("MSOInfo", msoInfo);
		Fragment fragment = CountrySelectFragment.newInstance();
		fragment.setArguments(args);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, fragment);
		transaction.commit();
	}

	/**
	 * Shows the lineup search for a country. From the country list it goes on the back stack, so
	 * Back returns to the countries.
	 */
	private void showChannelLineUp(String countryCode, boolean addToBackStack) {
		if (countryCode != null) {
			// The sign-up sends the selected country with the lineup (CreateAccountActivity).
			SupportedMSOHelper.getInstance().setSelectedCountryCode(countryCode);
		}
		Bundle args = new Bundle();
		args.putSerializable("MSOInfo", msoInfo);
		// The "find your lineup" hint is for sign-up and login; from Settings the user asked for
		// this screen.
		args.putBoolean("showTopMessage", !fromDeviceInfo && !addNewDevice);
		args.putString("countryCode", countryCode);
		args.putString("channelLineUpLocale", getChannelLineUpLocale(countryCode));
		Fragment fragment = ChannelLineUpFragment.newInstance();
		fragment.setArguments(args);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.replace(R.id.content_frame, fragment, CHANNEL_LINEUP_FRAGMENT_TAG);
		transaction.commit();
	}

	/**
	 * The country's locale in the app language, else the country's default locale, as "ll-CC".
	 * Without a known country the app's current locale is used.
	 */
	private String getChannelLineUpLocale(String countryCode) {
		String localeStr = null;
		try {
			String msoId = msoInfo.getMsoIdentifier();
			Locale locale = SupportedMSOHelper.getInstance().getMSOLocaleForCountryAndLanguage(msoId, countryCode,
					UserProfileService.getCurrentLanguageCode());
			if (locale == null) {
				locale = SupportedMSOHelper.getInstance().getMSODefaultLocaleForCountry(msoId, countryCode);
			}
			localeStr = locale.getLanguage() + "-" + locale.getCountry();
		} catch (Exception e) {
			LogService.d(logTag, "No lineup locale for country " + countryCode);
		}
		if (localeStr == null) {
			localeStr = RequestService.getLocale();
		}
		return localeStr;
	}

	/**
	 * Called by CountrySelectFragment with the picked country.
	 */
	public void loadSelectChannelLineUp(String countryCode) {
		showChannelLineUp(countryCode, true);
	}

	/**
	 * Called by ChannelLineUpFragment with the picked lineup and its row.
	 */
	public void setChannelLineUp(ChannelLineup channelLineUp, View view) {
		view.setPressed(true);
		String countryCode = getSelectedCountryCode();
		if (!isLoggedIn) {
			Intent intent = new Intent(this, CreateAccountActivity.class);
			intent.putExtra("MSOInfo", msoInfo);
			intent.putExtra("channelLineUp", channelLineUp);
			startActivity(intent);
		} else if (addNewDevice) {
			Intent intent = new Intent(this, AddDeviceActivity.class);
			intent.putExtra("channelLineUp", channelLineUp);
			startActivityForResult(intent, ADD_DEVICE_REQUEST);
		} else {
			updateChannelLineUp(channelLineUp, countryCode);
		}
	}

	/**
	 * The country of the lineup screen on display; when it has none, the selected (or the
	 * user's) country.
	 */
	private String getSelectedCountryCode() {
		String countryCode = null;
		Fragment fragment = getFragmentManager().findFragmentByTag(CHANNEL_LINEUP_FRAGMENT_TAG);
		if (fragment != null) {
			countryCode = fragment.getArguments().getString("countryCode");
		}
		if (countryCode == null) {
			countryCode = SupportedMSOHelper.getInstance().getSelectedCountryCode();
		}
		return countryCode;
	}

	/**
	 * Sends the new lineup to the server; onComplete stores it in the profile.
	 */
	private void updateChannelLineUp(ChannelLineup channelLineUp, String countryCode) {
		DeviceDetailModel device = null;
		if (fromDeviceInfo) {
			// The "no device" row passes the null device: the free-browsing lineup changes.
			if (deviceInfo != null && !deviceInfo.isNull()) {
				device = deviceInfo;
			}
		} else if (forDevice) {
			device = UserProfileService.getCurrentDeviceDetailModel();
		}
		pendingChannelLineUp = channelLineUp;
		pendingCountryCode = countryCode;
		pendingDevice = device;
		setLoaderVisibility(View.VISIBLE);
		LogService.d(logTag, "Updating channel lineup to " + channelLineUp.getServiceId());
		RequestService.updateServiceProvider(new UpdateServiceProviderHandler(this),
				UserProfileService.getSecurityToken(), device, channelLineUp, countryCode);
	}

	/**
	 * Answer of the lineup update on the server.
	 */
	@Override
	public void onComplete(Boolean result, String msg) {
		if (isFinishing()) {
			return;
		}
		if (result) {
			saveChannelLineUp();
		} else {
			LogService.e(logTag, "Channel lineup update failed: " + msg);
			setLoaderVisibility(View.GONE);
			ChannelLineUpFragment fragment = (ChannelLineUpFragment) getFragmentManager().findFragmentByTag(CHANNEL_LINEUP_FRAGMENT_TAG);
			if (fragment != null) {
				fragment.enableListView();
			}
			Utils.showAlert(this, getResources().getString(R.string.clu_update_errormessage));
		}
	}

	/**
	 * Stores the lineup the server accepted. A device other than the current one only changes in
	 * the device list and the screen closes; a change of the active lineup drops the cached data and
	 * waits for the new service details before going on.
	 */
	private void saveChannelLineUp() {
		if (pendingDevice != null && !pendingDevice.equals(UserProfileService.getCurrentDeviceDetailModel())) {
			UserProfileService.removeDeviceDetailModel(pendingDevice);
			pendingDevice.setChannelLineUpInfo(pendingChannelLineUp);
			UserProfileService.addDeviceDetailModel(pendingDevice);
			UserProfileService.clearFetchTimeForUserData(UserProfileService.DEVICE_DETAILMODEL_SET);
			// DeviceInfoFragment shows the new lineup when it resumes.
			setLoaderVisibility(View.GONE);
			finish();
			return;
		}

		UserProfileService.updateCurrentActiveChannelLineUp(pendingCountryCode, pendingChannelLineUp);
		if (pendingDevice != null) {
			UserProfileService.clearFetchTimeForUserData(UserProfileService.DEVICE_DETAILMODEL_SET);
		}
		UserProfileService.purgeCacheIfServiceIdChanged();

		// The loader stays up until the service details are in.
		new GlobalServiceDetailsHolder.ServiceBlockerHandler() {
			@Override
			public void onComplete() {
				if (!isFinishing()) {
					if (fromDeviceInfo) {
						clearStackAndStartSettings();
					} else {
						UserProfileService.loadHome(ChannelLineupActivity.this);
						finish();
					}
				}
			}
		};
		GlobalServiceDetailsHolder.getInstance().fetchServiceDetail();
		if (fromDeviceInfo) {
			// loadHome syncs the recordings itself.
			RecordingService.syncRecordings();
		}
	}

	/**
	 * Restarts Settings, closing everything above it, so it shows the changed lineup.
	 */
	private void clearStackAndStartSettings() {
		Intent settingsIntent = new Intent(this, SettingsActivity.class);
		settingsIntent.putExtra("restartBackActivity", true);
		settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
		startActivity(settingsIntent);
		overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
	}

	/**
	 * A device added from here closes this screen; Back from AddDeviceActivity returns to the
	 * lineups.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ADD_DEVICE_REQUEST && data != null
				&& data.getBooleanExtra("deviceAddedSuccessfully", false)) {
			finish();
		}
	}

	/**
	 * Shows or hides the screen's loader (ChannelLineUpFragment locks its own inputs).
	 */
	public void setLoaderVisibility(int visibility) {
		loader.setVisibility(visibility);
	}
}
