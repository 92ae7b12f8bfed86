/*
 * Lets the user change the account email. The screen shows the current address from
 * UserProfileService and takes the new address twice. changeEmail validates the input locally,
 * then sends the request through RequestService, using a ChangeEmailIdHandler that gets this
 * fragment both as its item handler and as its condition handler. While the request runs, the
 * loader is visible and all inputs are disabled. onComplete and onError hide the loader on the UI
 * thread; success refreshes the shown address, and failure maps some status codes to local
 * messages.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ChangeEmailIdHandler;
import com.brivoto.totalguide.handlers.ConditionDataHandler;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.models.RoviUserData;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Utils;
import com.brivoto.totalguide.utils.ValidationUtil;

public class AccountChangeEmailIdFragment extends Fragment implements
		ItemDataHandler<RoviUserData>, ConditionDataHandler {

	private TextView existingEmail, change, cancel, title;
	private EditText newEmailId, confirmEmailId;
	private View loader;

	public static Fragment newInstance() {
		AccountChangeEmailIdFragment mFragment = new AccountChangeEmailIdFragment();
		return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Runs before super.onDestroyView because dismissKeyboard needs getView() for its window
		// token.
		dismissKeyboard();
		super.onDestroyView();
		Utils.removeAlert(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(
				R.layout.fragment_account_change_email, container, false);
		title = (TextView) fragmentView.findViewById(R.id.email_title);
		title.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
		existingEmail = (TextView) fragmentView.findViewById(R.id.emailid);
		newEmailId = (EditText) fragmentView.findViewById(R.id.new_email);
		confirmEmailId = (EditText) fragmentView.findViewById(R.id.confirm_email);
		change = (TextView) fragmentView.findViewById(R.id.settings_about);
		cancel = (TextView) fragmentView.findViewById(R.id.cancel);
		loader = fragmentView.findViewById(R.id.loader);
		loader.setBackground(null);

		existingEmail.setText(UserProfileService.getAuthenticatedUserInfo()
				.getRoviCredential().getemailId());

		RelativeLayout layout = (RelativeLayout) fragmentView.findViewById(R.id.layout);
		// Returning false leaves the touch unconsumed; tapping outside the fields only closes the
		// keyboard.
		layout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				dismissKeyboard();
				return false;
			}
		});

		change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissKeyboard();
				changeEmail();
			}
		});
		
	    // Any editor action submits the form. Returning false still lets the default IME handling
	    // run, and unlike the change button this path does not dismiss the keyboard first.
	    confirmEmailId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {    
	            changeEmail();                
	            return false;
	        }
	    });

		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Leaves the screen without sending anything.
				getFragmentManager().popBackStack();		
			}
		});

		return fragmentView;
	}

	/**
	 * Requires an attached activity and an existing view; calling it after either is gone would
	 * throw.
	 */
	void dismissKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void setItem(RoviUserData item, Object userData) {
	}

	@Override
	public void onError(final BaseResponse result) {
		Utils.postToUIThread(new Runnable() {
			@Override
			public void run() {
				// The loader is reset before the visibility guard, so the inputs are re-enabled
				// even when no alert can be shown.
				setLoaderVisibility(View.INVISIBLE);
				Fragment fragment = AccountChangeEmailIdFragment.this;
				if (!fragment.isHidden() && !fragment.isDetached()
						&& fragment.getActivity() != null) {
					// Status 604 maps to the invalid-email text and 601 to the already-registered
					// text; any other status shows the server's message.
					if (result.getStatus() == 604) {
						Utils.showAlert(
								getActivity(),
								getActivity().getResources().getString(
										R.string.invalid_emailid));
					} else if (result.getStatus() == 601) {
						Utils.showAlert(
								getActivity(),
								getActivity().getResources().getString(
										R.string.emailid_exists));
					} else {
						Utils.showAlert(getActivity(), result.getMessage());
					}
				}
			}
		});
	}

	// Input stays disabled while the loader is shown.
	private void setLoaderVisibility(int status) {
		loader.setVisibility(status);
		boolean isEnabled = (status != View.VISIBLE) ? true : false;
		newEmailId.setEnabled(isEnabled);
		confirmEmailId.setEnabled(isEnabled);
		change.setEnabled(isEnabled);
		cancel.setEnabled(isEnabled);
	}

	public void changeEmail() {
		String newEmailStr = newEmailId.getText().toString();
		String confirmEmailStr = confirmEmailId.getText().toString();
		if (!newEmailStr.equals(confirmEmailStr)) {
			Utils.showAlert(getActivity(),
					getResources().getString(R.string.email_doesnt_match_to_new));
		} else if (ValidationUtil.emailValidation(newEmailStr)
				|| ValidationUtil.emptyField(newEmailStr)) {
			Utils.showAlert(getActivity(),
					getResources().getString(R.string.invalid_emailid));
		} else if(newEmailStr.equals(UserProfileService
				.getAuthenticatedUserInfo().getRoviCredential().getemailId())) {
		    	 Utils.showAlert(getActivity(), getResources().getString(R.string.email_same_as_current));
		}else {
			ChangeEmailIdHandler handler = new ChangeEmailIdHandler(this, this,
					newEmailStr);
			RequestService.changeEmailId(handler, newEmailStr);
			setLoaderVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onComplete(final Boolean condition, String msg) {
		// Unboxing requires condition to be non-null.
		final boolean success = condition;
		Utils.postToUIThread(new Runnable() {
			@Override
			public void run() {
				setLoaderVisibility(View.INVISIBLE);
				// The address is updated only while the fragment is visible and not being removed.
				// It is re-read from the profile service rather than taken from the input field.
				if (success && isVisible() && !isRemoving()) {
					existingEmail.setText(UserProfileService
							.getAuthenticatedUserInfo().getRoviCredential()
							.getemailId());
					Utils.showAlert(getActivity(),
							getResources().getString(R.string.updated_email));
				}
			}
		});
	}
}
