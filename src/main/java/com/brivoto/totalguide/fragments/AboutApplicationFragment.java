/*
 * Builds the settings "about" screen: it shows the app version and rows for terms, privacy policy
 * and third-party licences. It also shows operator-specific terms and privacy rows, but only when
 * SupportedMSOHelper returns a URL for the signed-in user's MSO identifier. One shared listener
 * turns a click into a URL plus a title and passes both to SubSettingsActivity.loadContents,
 * together with the webview layout. The keys "detailsUrl" and "pageTitle" match the ones
 * AboutApplicationDetailsFragment reads.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.SubSettingsActivity;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;

import java.util.Locale;

public class AboutApplicationFragment extends Fragment {
	private TextView appVersion;
	private View btnTerms, btnPrivacyPolicy, btnThirdParty, btnMsoTerms,
			btnMsoPrivacyPolicy;
	private AboutClickListener aListener;

	/**
	 * These rows are made VISIBLE only when the matching URL is non-null; the click handler later
	 * uses the stored URLs as they are.
	 */
	private View msoTerms, msoPrivacyPolicy;
	private String msoTermsUrl, msoPrivacyPolicyUrl;
	View btnApplicationSettings;

	public static Fragment newInstance() {
		AboutApplicationFragment mFragment = new AboutApplicationFragment();
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(
				R.layout.fragment_about_application, container, false);
		appVersion = (TextView) fragmentView.findViewById(R.id.app_version);
		appVersion.setText(getString(R.string.app_version) + " 2.6");
		btnTerms = fragmentView.findViewById(R.id.about_tgxd_terms);
		btnPrivacyPolicy = fragmentView.findViewById(R.id.about_privacy_policy);
		btnThirdParty = fragmentView.findViewById(R.id.about_thirdparty_terms);
		btnMsoTerms = fragmentView.findViewById(R.id.about_mso_terms);
		btnMsoPrivacyPolicy = fragmentView
				.findViewById(R.id.about_mso_privacy_policy);
		msoTerms = fragmentView.findViewById(R.id.mso_terms);
		msoPrivacyPolicy = fragmentView.findViewById(R.id.mso_privacy_policy);

		aListener = new AboutClickListener();
		btnTerms.setOnClickListener(aListener);
		btnPrivacyPolicy.setOnClickListener(aListener);
		btnThirdParty.setOnClickListener(aListener);
		
		// Runs outside any try, so this call chain requires a signed-in user with MSO info.
		String msoId = UserProfileService.getAuthenticatedUserInfo()
				.getMsoInfo().getMsoIdentifier();
		// Each lookup has its own try block, so a failure while resolving the terms URL does not
		// stop the privacy-policy row from being set up.
		try {
			msoTermsUrl = SupportedMSOHelper.getInstance()
					.msoMSOTermsUrlByMSOIdentifier(msoId);
			if (msoTermsUrl != null) {
				((TextView) btnMsoTerms).setText(Utils
						.getMSOString(R.string.about_mso_terms));
				msoTerms.setVisibility(View.VISIBLE);
				btnMsoTerms.setOnClickListener(aListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			msoPrivacyPolicyUrl = SupportedMSOHelper.getInstance()
					.msoMSOPrivacyPolicyUrlByMSOIdentifier(msoId);
			if (msoPrivacyPolicyUrl != null) {
				((TextView) btnMsoPrivacyPolicy).setText(Utils
						.getMSOString(R.string.about_mso_privacy_policy));
				msoPrivacyPolicy.setVisibility(View.VISIBLE);
				btnMsoPrivacyPolicy.setOnClickListener(aListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The application-settings row appears only when the configuration enables environment
		// selection; clicking it assumes the host is a SubSettingsActivity.
		if(Constants.applicationConfig.enableEnvironmentSelection()){
			fragmentView.findViewById(R.id.application_settings_seperator).setVisibility(View.VISIBLE);
			btnApplicationSettings = fragmentView.findViewById(R.id.application_settings);
			btnApplicationSettings.setVisibility(View.VISIBLE);
			btnApplicationSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((SubSettingsActivity)getActivity()).loadApplicationSettings();
				}
			});
		}
		
		return fragmentView;
	}

	private class AboutClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Bundle args = new Bundle();
			// Base path is host + lowercased root + "/v1/"; for example, a root of "Guide" gives
			// ".../guide/v1/" and then ".../guide/v1/terms".
			String infoUrl = RequestService.getHost(true, true)
					+ RequestService.getRoot().toLowerCase(Locale.US) + "/v1/";
			String pageTitle = null;
			// By default a full locale is appended; terms and privacy policy send only the
			// language part, and MSO links send no locale.
			boolean addLocale = true;
			boolean onlyLanguage = false;
			switch (v.getId()) {
			case R.id.about_tgxd_terms:
				infoUrl += "terms";
				onlyLanguage = true;
				pageTitle = getResources().getString(R.string.about_tgxd_terms);
				break;
			case R.id.about_privacy_policy:
				infoUrl += "privacypolicy";
				onlyLanguage = true;
				pageTitle = getResources().getString(
						R.string.about_privacy_policy);
				break;
			case R.id.about_thirdparty_terms:
				infoUrl += "3rdpartylicenseterms";
				// No "?" is present yet, so this gives
				// ".../3rdpartylicenseterms?devicetype=android", and the locale below is then
				// joined with "&".
				infoUrl += (infoUrl.contains("?") ? "&" : "?");
				infoUrl += "devicetype=android";
				pageTitle = getResources().getString(
						R.string.about_thirdparty_terms);
				break;
			case R.id.about_mso_terms:
				// Operator URLs are used exactly as the helper returned them, with no locale
				// added.
				infoUrl = msoTermsUrl;
				addLocale = false;
				pageTitle = Utils.getMSOString(R.string.about_mso_terms);
				break;
			case R.id.about_mso_privacy_policy:
				infoUrl = msoPrivacyPolicyUrl;
				addLocale = false;
				pageTitle = Utils
						.getMSOString(R.string.about_mso_privacy_policy);
				break;
			}
			if (addLocale) {
				infoUrl += (infoUrl.contains("?") ? "&" : "?");
				try {
					// Splitting on "-" keeps only the language, so "en-US" becomes
					// "terms?locale=en". If getLocale throws, the URL is left ending in "?" or
					// "&".
					if (onlyLanguage)
						infoUrl += ("locale=" + RequestService.getLocale()
								.split("-")[0]);
					else
						infoUrl += ("locale=" + RequestService.getLocale());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			args.putString("detailsUrl", infoUrl);
			args.putString("pageTitle", pageTitle);
			((SubSettingsActivity) getActivity()).loadContents(
					R.layout.webview, true, null, args);
		}
	}
}
