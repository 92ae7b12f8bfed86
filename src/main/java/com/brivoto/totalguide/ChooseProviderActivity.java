/*
 * Starts provider selection: in multi-tenant mode it shows a choose-provider button that opens
 * DisplayProviderListActivity, while in single-tenant mode it hides that button and resolves the
 * configured MSO itself. The single-tenant path runs fetchMSOList, then addItems picks the
 * matching MSO, then fetchMSODetailsAndPreLoginAssets fires an MSO detail request and, when due, a
 * pre-login asset zip download. The flags zipCallFinished and msoDetailCallSucceeded are shared by
 * the onCallFinish and onComplete callbacks, so showLoginContainer runs only after both requests
 * have reported.
 */
package com.brivoto.totalguide;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ListDataHandler;
import com.brivoto.totalguide.handlers.MsoDetailHandler;
import com.brivoto.totalguide.handlers.ProviderListHandler;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.handlers.ZipAssetsHandler;
import com.brivoto.totalguide.handlers.ZipDataHandler;
import com.brivoto.totalguide.models.MSOInfo;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;

import java.util.List;

public class ChooseProviderActivity extends NonSlidingBaseActivity implements ListDataHandler<MSOInfo>, ResponseHandler, ZipDataHandler {

	View chooseProviderText;
	View chooseProviderBtn;
	TextView login;
	TextView createAcc;
	View loader;
	String selectedMSOId;
	MSOInfo selectedMSO = null;
	View loginContainer;
	/**
	 * Set by onCallFinish, or set directly when the zip download is skipped; paired with
	 * msoDetailCallSucceeded so the login UI waits for both requests.
	 */
	boolean zipCallFinished = false;
	boolean msoDetailCallSucceeded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Constants.applicationConfig.isMultiTenant()) {
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
		} else {
			overridePendingTransition(0, 0);
		}

		setContentView(R.layout.activity_choose_provider);

		chooseProviderText = this.findViewById(R.id.chooseprovider);
		chooseProviderBtn = this.findViewById(R.id.chooseproviderbutton);
		login = (TextView) findViewById(R.id.signin);
		createAcc = (TextView) findViewById(R.id.createaccount);
		loginContainer = this.findViewById(R.id.signInContainer);
		loader = this.findViewById(R.id.loader);
		loader.setBackground(null);

		if (Constants.applicationConfig.isMultiTenant()) {
			chooseProviderBtn.setBackgroundColor(getResources().getColor(R.color.navy_blue));

		} else {
			chooseProviderText.setVisibility(View.GONE);
			chooseProviderBtn.setVisibility(View.GONE);
			// The loader stays up until showLoginContainer or onError hides it; if no listed MSO
			// matches the configured id, neither runs.
			setLoaderVisibility(View.VISIBLE);
			selectedMSOId = Constants.applicationConfig.getMsoId();
			fetchMSOList();
		}
	}

	private void setLoaderVisibility(int visibility) {
		loader.setVisibility(visibility);
	}

	/**
	 * Public with a single View parameter, the form a layout onClick attribute needs.
	 */
	public void DisplayProviderList(View view) {
		Intent intent = new Intent(this, DisplayProviderListActivity.class);
		startActivity(intent);
	}

	private void showLoginContainer() {
		// Stores the chosen MSO in the SupportedMSOHelper singleton so later screens read the same
		// selection.
		SupportedMSOHelper.getInstance().setSelectedMSO(selectedMSO);

		zipCallFinished = false;
		msoDetailCallSucceeded = false;
		this.setLoaderVisibility(View.GONE);
		loginContainer.setVisibility(View.VISIBLE);
		login.setTextColor(ThemeService.getButtonColorHighlight(R.color.inactive));
		createAcc.setTextColor(ThemeService.getButtonColorHighlight(R.color.inactive));
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoginActivity();
			}
		});

		// A non-null web authentication URL sends the user straight to login with account creation
		// hidden; with null, create-account opens ChannelLineupActivity as a not-logged-in user
		// carrying the MSO.
		String webAuthenticalUrl = SupportedMSOHelper.getInstance().msoWebAuthenticationUrlByMSOIdentifier(selectedMSO.getMsoIdentifier());
		if (webAuthenticalUrl == null) {
			createAcc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createAcc.setPressed(true);
					Intent intent = new Intent(ChooseProviderActivity.this, ChannelLineupActivity.class);
					intent.putExtra("isLoggedIn", false);
					intent.putExtra("MSOInfo", selectedMSO);
					startActivity(intent);
				}
			});
		} else {
			createAcc.setVisibility(View.GONE);
			startLoginActivity();
		}
	}

	/**
	 * Fetch the MSO List
	 */
	public void fetchMSOList() {
		// With server lookup, this activity is handed to ProviderListHandler as the list receiver;
		// otherwise the bundled list goes to addItems right away.
		if (Constants.isGetMSOInfoFromServer) {
			ProviderListHandler phandler = new ProviderListHandler(this);
			RequestService.getProviderList(phandler);
		} else {
			List<MSOInfo> msoList = SupportedMSOHelper.getInstance().supportedMSOInfoArray();
			this.addItems(msoList);
		}
	}

	/**
	 * Fetch the MSO details and the pre-login assets
	 */
	public void fetchMSODetailsAndPreLoginAssets() {
		if (Constants.isGetMSOInfoFromServer) {
			// Cleared before the requests go out so flags from an earlier attempt cannot show the
			// login UI early.
			zipCallFinished = false;
			msoDetailCallSucceeded = false;
			ResponseHandler rhandler = new MsoDetailHandler(this, selectedMSO.getMsoIdentifier());
			RequestService.getMsoDetail(rhandler, selectedMSO.getMsoIdentifier());
			ResponseHandler assetHandler = new ZipAssetsHandler(this, selectedMSO.getMsoIdentifier());
			String deviceDensity = Utils.getDeviceDensity();
			// Built per MSO and screen density: base "R", identifier "abc" and density "hdpi" give
			// "R/image/abc/hdpi/preLogin.zip".
			String urlStr = selectedMSO.getResBaseUrl() + "/image/" + selectedMSO.getMsoIdentifier() + "/" + deviceDensity + "/preLogin.zip";
			// If the zip was fetched within three days, the download is skipped and the zip side
			// counts as finished, so onComplete alone shows the login UI.
			if (UserProfileService.isNotDownloadedForThreeDays(urlStr)) {
				RequestService.getZippedFileFromUrl(assetHandler, urlStr);
			} else {
				zipCallFinished = true;
			}
		} else {
			showLoginContainer();
		}
	}

	private void startLoginActivity() {
		String webAuthenticalUrl = SupportedMSOHelper.getInstance().msoWebAuthenticationUrlByMSOIdentifier(selectedMSO.getMsoIdentifier());
		// The server-side MSO name is set before selectedMSO is put into the intent.
		selectedMSO.setMsoNameForServer(SupportedMSOHelper.getInstance().getMSONameForServer(selectedMSO.getMsoIdentifier()));
		Intent newIntent;
		if (webAuthenticalUrl != null)
			newIntent = new Intent(this, LoginActivityWeb.class);
		else
			newIntent = new Intent(this, LoginActivity.class);
		newIntent.putExtra("MSOInfo", selectedMSO);
		newIntent.putExtra("showCreateAccount", false);
		startActivity(newIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// The menu is always inflated, but the returned config flag decides whether Android shows
		// it.
		return Constants.applicationConfig.enableEnvironmentSelection();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_settings:
				final Intent intent = new Intent(this, ApplicationSettingsActivity.class);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void addItems(List<MSOInfo> items) {

		for (MSOInfo msoInfo : items) {
			// Case-insensitive match; the first hit starts the detail fetch once, and an empty
			// list or no hit leaves selectedMSO null.
			if (msoInfo.getMsoIdentifier().equalsIgnoreCase(selectedMSOId)) {
				this.selectedMSO = msoInfo;
				this.fetchMSODetailsAndPreLoginAssets();
				break;
			}
		}

	}

	@Override
	public void replaceItem(MSOInfo item, int index) {
	}

	@Override
	public void onError(BaseResponse result) {
		this.setLoaderVisibility(View.GONE);
		if (!isFinishing()) {
			Utils.showAlert(this, MainApplication.getContext().getResources().getString(R.string.fetchMSODetailFailure));
		}
	}

	@Override
	public void onCallFinish(int rid) {
		if (!isFinishing()) {
			// Whichever callback arrives second shows the login UI: if the zip reports first, this
			// flag lets the later onComplete proceed.
			zipCallFinished = true;
			if (msoDetailCallSucceeded) {
				showLoginContainer();
			}
		}
	}

	@Override
	public void onComplete(BaseResponse result) {
		if (!isFinishing()) {
			msoDetailCallSucceeded = true;
			if (zipCallFinished) {
				showLoginContainer();
			}
		}
	}

}
