/*
 * Runs account sign-up: validated form input passes a username uniqueness check, then an email
 * check, then one or two terms-of-use pages, and only then the create-account request. Each server
 * step answers through a callback on this activity (setEntity, setItem, onComplete, onError) that
 * starts the next step, so the order is fixed by those callbacks. termsComplete and the fragment
 * back stack decide whether the accept button loads the common terms or creates the account, and
 * onBackPressed resets that state. After the service provider update succeeds, a local broadcast
 * receiver waits for login processing before home opens.
 */
package com.brivoto.totalguide;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoto.totalguide.fragments.AboutApplicationDetailsFragment;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ConditionDataHandler;
import com.brivoto.totalguide.handlers.CreateAccountHandler;
import com.brivoto.totalguide.handlers.EntityDataHandler;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.handlers.UniqueIDCheckHandler;
import com.brivoto.totalguide.handlers.UpdateServiceProviderHandler;
import com.brivoto.totalguide.handlers.ZipDataHandler;
import com.brivoto.totalguide.models.AuthenticatedUserInfo;
import com.brivoto.totalguide.models.ChannelLineup;
import com.brivoto.totalguide.models.MSOInfo;
import com.brivoto.totalguide.models.RoviCredential;
import com.brivoto.totalguide.models.RoviUserData;
import com.brivoto.totalguide.models.UserRegistrationInfo;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;
import com.brivoto.totalguide.utils.ValidationUtil;

import java.util.Locale;

public class CreateAccountActivity extends com.jeremyfeinstein.slidingmenu.lib.app.BaseActivity implements ItemDataHandler<Object>, ConditionDataHandler, EntityDataHandler<Object>, ZipDataHandler,
		AboutApplicationDetailsFragment.webViewPageInterface {
	static AlertDialog dialog;
	/**
	 * False while the MSO terms page is shown; true once the common terms are shown, so the next
	 * accept tap calls createAccount instead of loading more terms.
	 */
	private boolean termsComplete = false;
	/**
	 * Static, so shared by every instance; each onCreate rebinds them to its own layout.
	 */
	static EditText username;
	static EditText password;
	static EditText confirmpwd;
	static EditText emailid;
	static TextView createAccount;
	private TextView btnAccept;
	private RoviUserData currentUserData;
	private ViewGroup fragmentContainer;
	static String msoCountry;
	private MSOInfo msoInfo;
	private View acceptBtnContainer;
	private TextView title;
	private RelativeLayout createAccContainer;
	private ChannelLineup channelLineUpInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomTitle(getResources().getString(R.string.create_your_account));
		msoInfo = (MSOInfo) getIntent().getSerializableExtra("MSOInfo");
		channelLineUpInfo = (ChannelLineup) getIntent().getSerializableExtra("channelLineUp");
		setContentView(R.layout.activity_create_account);
		fragmentContainer = (ViewGroup) findViewById(R.id.fragment_container);
		title = (TextView) findViewById(R.id.title);
		title.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
		createAccContainer = (RelativeLayout) findViewById(R.id.create_acc_container);

		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		emailid = (EditText) findViewById(R.id.emailid);
		confirmpwd = (EditText) findViewById(R.id.confirmpassword);
		createAccount = (TextView) findViewById(R.id.createaccount);
		btnAccept = (TextView) findViewById(R.id.accept);
		acceptBtnContainer = findViewById(R.id.accept_button_container);

		// The editor action on the last field runs the same validation as the button; returning
		// false leaves the action unconsumed.
		confirmpwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				checkFields();
				return false;
			}
		});

		createAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                createAccount.setPressed(true);
				checkFields();
			}
		});

		btnAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				view.setPressed(true);
				// Disabled at once so a repeat tap cannot start a second step; it stays disabled
				// until enableAcceptBtn runs.
				view.setEnabled(false);

				// Example: MSO terms are shown with termsComplete false, so a tap loads the common
				// terms and sets it true; the next tap creates the account.
				if (!termsComplete) {
					loadTermsAndConditions();
				} else {
					createAccount();
				}
			}
		});
	}

	/**
	 * Load Common Terms OF Use
	 */

	public void loadTermsAndConditions() {
		// Marks the common terms as the last page, so the following accept tap creates the
		// account.
		termsComplete = true;
		btnAccept.setPressed(false);
		btnAccept.setEnabled(false);
		btnAccept.setText(getResources().getString(R.string.i_accept));
		createAccContainer.setVisibility(View.GONE);
		fragmentContainer.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);
		acceptBtnContainer.setVisibility(View.VISIBLE);
		// Load common terms of use sent from server.
		Bundle args = new Bundle();
		// The URL is host, lower-cased root and "/v1/terms", plus "?locale=" and the ISO code; if
		// the locale lookup throws, it is sent without the query.
		String termsUrl = RequestService.getHost(true, false) + RequestService.getRoot().toLowerCase(Locale.US) + "/v1/terms";
		try {
			termsUrl += "?locale=" + UserProfileService.getLastLocaleLanguageISOCode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		args.putString("detailsUrl", termsUrl);
		args.putString("pageTitle", getResources().getString(R.string.about_tgxd_terms));
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		Fragment loadFragment = AboutApplicationDetailsFragment.newInstance();
		loadFragment.setArguments(args);
		// Kept on the back stack so onBackPressed can return to the previous terms page or the
		// form.
		transaction.addToBackStack(null);
		transaction.replace(R.id.fragment_container, loadFragment);
		transaction.commit();
	}

	/**
	 * Load MSO Specific tems Of Use
	 */
	public void loadMSOTermsAndConditions() {
		String msoTermsUrl = SupportedMSOHelper.getInstance().msoMSOTermsUrlByMSOIdentifier(SupportedMSOHelper.getInstance().getSelectedMSO()
				.getMsoIdentifier());
		// An MSO without its own terms goes straight to the common terms, making them the only
		// page before account creation.
		if (msoTermsUrl == null) {
			loadTermsAndConditions();
		} else {
			// MSO terms come first; false here makes the next accept load the common terms on top.
			termsComplete = false;
			btnAccept.setPressed(false);
			btnAccept.setEnabled(false);
			btnAccept.setText(getResources().getString(R.string.i_accept_and_continue));
			createAccContainer.setVisibility(View.GONE);
			fragmentContainer.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);
			acceptBtnContainer.setVisibility(View.VISIBLE);
			// Load MSO specific terms of use
			Bundle args = new Bundle();
			args.putString("detailsUrl", msoTermsUrl);
			args.putString("pageTitle", Utils.getMSOString(R.string.about_mso_terms));
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			Fragment loadFragment = AboutApplicationDetailsFragment.newInstance();
			loadFragment.setArguments(args);
			transaction.addToBackStack(null);
			transaction.replace(R.id.fragment_container, loadFragment);
			transaction.commit();
		}
	}

	/**
	 * Initial validations for User input
	 */
	public void checkFields() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		String usernameStr = username.getText().toString();
		String emailidStr = emailid.getText().toString();
		String passwordStr = password.getText().toString();
		String confirmPasswordStr = confirmpwd.getText().toString();

		// Checks run in order and stop at the first failure with a single alert; a true
		// ValidationUtil result is treated as invalid. Passwords are compared before the password
		// rules, so differing entries report a mismatch even when both are also invalid.
		if (ValidationUtil.emptyField(usernameStr) || ValidationUtil.usernameValidation(usernameStr))
			Utils.showAlert(this, getResources().getString(R.string.invalid_username));

		else if (ValidationUtil.emptyField(emailidStr) || ValidationUtil.emailValidation(emailidStr))
			Utils.showAlert(this, getResources().getString(R.string.invalid_emailid));

		else if (!passwordStr.equals(confirmPasswordStr))
			Utils.showAlert(this, getResources().getString(R.string.password_doesnt_match));

		else if (ValidationUtil.emptyField(passwordStr) || ValidationUtil.passwordValidation(passwordStr))
			Utils.showAlert(this, getResources().getString(R.string.invalid_password));

		else {
			// All checks passed; the uniqueness checks continue asynchronously through setEntity.
			checkForUniqueUsername();
		}
	}

	/**
	 * Sever API call to check if an user-name already exists.
	 */
	public void checkForUniqueUsername() {
		// The loader stays up across both uniqueness requests; it is hidden only when the username
		// is taken or when the email result arrives.
		setLoaderVisibility(View.VISIBLE);
		// type 1: user-name check
		UniqueIDCheckHandler usernameChecker = new UniqueIDCheckHandler(this, 1);
		usernameChecker.execute(username.getText().toString());
	}

	/**
	 * Sever API call to check if an email-id already exists.
	 */
	public void checkForUniqueEmail() {
		setLoaderVisibility(View.VISIBLE);
		// type 0: email-id check
		UniqueIDCheckHandler emailChecker = new UniqueIDCheckHandler(this, 0);
		emailChecker.execute(emailid.getText().toString());
	}

	/**
	 * Callback on completion of the uniqueness checks for the user-name and email-id.
	 */
	@Override
	public void setEntity(Object entity, Object userData) {
		UniqueIDCheckHandler.UniqueEntity uEntity = (UniqueIDCheckHandler.UniqueEntity) entity;
		// Only a successful check that reports a duplicate stops the flow; a failed username check
		// still moves on to the email check.
		if (uEntity.getType() == 1) {
			if (uEntity.isSuccess() == true && uEntity.isUnique() == false) {
				setLoaderVisibility(View.INVISIBLE);
				Utils.showAlert(this, getResources().getString(R.string.username_exists));
			} else {
				checkForUniqueEmail();
			}
		}
		// A separate if, but each result carries one type, so only one branch runs; the email
		// result hides the loader and, unless the email is taken, opens the terms pages.
		if (uEntity.getType() == 0) {
			setLoaderVisibility(View.INVISIBLE);
			if (uEntity.isSuccess() == true && uEntity.isUnique() == false) {
				Utils.showAlert(this, getResources().getString(R.string.emailid_exists));
			} else {
				loadMSOTermsAndConditions();
			}
		}
	}

	/**
	 * API call to create an account.
	 */
	public void createAccount() {
		setLoaderVisibility(View.VISIBLE);
		String userName = username.getText().toString();
		String passwordString = password.getText().toString();
		UserRegistrationInfo userInfo = new UserRegistrationInfo(userName, passwordString, emailid.getText().toString(), userName);
		RoviCredential roviCredential = new RoviCredential(userInfo.getUserName(), userInfo.getUserPassword());
		// The server-side MSO name is written into msoInfo before it is wrapped in
		// AuthenticatedUserInfo, so both the handler and the request carry it.
		String msoNameForServer = SupportedMSOHelper.getInstance().getMSONameForServer(msoInfo.getMsoIdentifier());
		msoInfo.setMsoNameForServer(msoNameForServer);
		AuthenticatedUserInfo authUserInfo = new AuthenticatedUserInfo(roviCredential, msoInfo);
		CreateAccountHandler handler = new CreateAccountHandler(this, authUserInfo);
		RequestService.createUserAcount(handler, userInfo, msoInfo);
	}

	/**
	 * Handle callback from server on successful completion of Signup.
	 */
	@Override
	public void setItem(Object item, Object userData) {
        RoviUserData roviUserData= (RoviUserData)item;
		// The loader goes back up for the follow-up request that links the new account to its
		// service provider.
		setLoaderVisibility(View.VISIBLE);
		currentUserData = roviUserData;
		// The channel lineup from the launching intent and the selected country code are stored on
		// the new user data and sent with its session token.
		currentUserData.setDefaultChannelLineUp(channelLineUpInfo);
		String countryCode = SupportedMSOHelper.getInstance().getSelectedCountryCode();
		currentUserData.setCountryCode(countryCode);
		UpdateServiceProviderHandler handler = new UpdateServiceProviderHandler(this);
		RequestService.updateServiceProvider(handler, currentUserData.getSessionSecurityToken(), null, channelLineUpInfo, countryCode);
	}

	/**
	 * Show Error alert in case of any error
	 */

	@Override
	public void onError(BaseResponse result) {
		String message = result.getMessage();
		setLoaderVisibility(View.INVISIBLE);
		if (!isFinishing()) {
			// Statuses 602, 601 and 604 replace the server message with the local username-taken,
			// email-taken and invalid-values texts; any other status shows the server message
			// unchanged.
			if (result.getStatus() == 602)
				message = getResources().getString(R.string.username_exists);
			else if (result.getStatus() == 601)
				message = getResources().getString(R.string.emailid_exists);
			else if (result.getStatus() == 604)
				message = getResources().getString(R.string.invalid_values);
			FragmentManager fm = getFragmentManager();
			// Requests pops until one entry would remain; then, if any entry is still counted, it
			// goes through onBackPressed so the form layout and accept state are reset too.
			for (int i = 0; i < fm.getBackStackEntryCount() - 1; i++) {
				fm.popBackStack();
			}
			if (fm.getBackStackEntryCount() > 0)
				onBackPressed();
			Utils.showAlert(this, message);
		}
	}

	/**
	 * Show and hide loader; input is disabled while the loader is visible.
	 */

	private void setLoaderVisibility(int status) {
		findViewById(R.id.login_loader).setBackground(null);
		findViewById(R.id.login_loader).setVisibility(status);
		// The name is inverted: it means the inputs are enabled. With VISIBLE, the fields and
		// button are disabled and the button is selected; with INVISIBLE or GONE, all are enabled
		// and unselected.
		boolean visible = status == View.VISIBLE ? false : true;
		username.setEnabled(visible);
		password.setEnabled(visible);
		emailid.setEnabled(visible);
		confirmpwd.setEnabled(visible);
		createAccount.setEnabled(visible);
		createAccount.setSelected(!visible);
	}

	/**
	 * Callback on completion of the service provider update.
	 */
	@Override
	public void onComplete(Boolean condition, String msg) {
		if (condition) {
			Utils.showDialog(this, getResources().getString(R.string.check_mail), getResources().getString(R.string.close), new Utils.CustomDialogInterface() {
				@Override
				public void onDismiss() {
					// Registered before processLoginResponse runs, so a "login_calls_completed"
					// broadcast sent during that processing is not missed.
					LocalBroadcastManager.getInstance(CreateAccountActivity.this).registerReceiver(mMessageReceiver,
							new IntentFilter("login_calls_completed"));
					UserProfileService.setShowParentalControlAgreement(true);
					UserProfileService.processLoginResponse(CreateAccountActivity.this, currentUserData);
				}
			});
		} else {
			Utils.showDialog(this, getResources().getString(R.string.clu_update_errormessage), getResources().getString(R.string.close),
					new Utils.CustomDialogInterface() {

						@Override
						public void onDismiss() {
							// On failure the session is logged out and the splash screen starts as
							// a new task, clearing this task's activities.
							MainApplication.logOut();
							Intent intent = new Intent(CreateAccountActivity.this, BaseActivitySplashScreen.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							finish();
							startActivity(intent);

						}
					});
		}
	}

	/*
	 * Called after completion of an asset download.
	 */
	@Override
	public void onCallFinish(int rid) {
        // Asset results are forwarded by request id to UserProfileService; this activity keeps no
        // state for them.
        UserProfileService.onAssetsResponseReceived(rid);
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregisters itself first so the broadcast is handled once, then opens home.
			LocalBroadcastManager.getInstance(CreateAccountActivity.this).unregisterReceiver(mMessageReceiver);
			UserProfileService.loadHome(CreateAccountActivity.this);
		}

	};

	@Override
	public void setPageTitle(String pageTitle) {
		// A non-empty title from the terms fragment switches the custom title to the back label.
		if (!Utils.isEmpty(pageTitle)) {
			setCustomTitle(getResources().getString(R.string.back));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed has already popped one fragment; an empty stack restores the form,
		// otherwise the previous terms page stays visible.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			setCustomTitle(getResources().getString(R.string.create_your_account));
			createAccContainer.setVisibility(View.VISIBLE);
			acceptBtnContainer.setVisibility(View.GONE);
			fragmentContainer.setVisibility(View.GONE);
			title.setVisibility(View.GONE);
		} else {
			createAccContainer.setVisibility(View.GONE);
			acceptBtnContainer.setVisibility(View.VISIBLE);
			fragmentContainer.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);
		}
		// Every back press disables accept and clears termsComplete. After going back from the
		// common terms to the MSO terms, the next accept reloads the common terms rather than
		// creating the account.
		btnAccept.setPressed(false);
		btnAccept.setEnabled(false);
		termsComplete = false;
		btnAccept.setText(getResources().getString(R.string.i_accept_and_continue));
	}

	public void enableAcceptBtn() {
		// The only place in this class that enables accept after it is disabled, and nothing in
		// this class calls it.
		btnAccept.setEnabled(true);
	}

	@Override
	public void onDestroy() {
		// Also unregistered here, since the receiver can be registered without its broadcast ever
		// arriving.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

}
