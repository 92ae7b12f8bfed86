/*
 * Shows the authenticated user's account details and a logout control. SupportedMSOHelper decides
 * from the user's MSO identifier whether the account can be edited. When it can't, the username,
 * email, edit buttons and divider lines are hidden and only logout remains. When it can, the email
 * is shown, and the two buttons ask SubSettingsActivity to load the change-email or
 * change-password layout. A static loader is shared with the static success method so it can be
 * hidden without an instance.
 */
package com.brivoto.totalguide.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.SubSettingsActivity;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.models.RoviUserData;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;

public class AccountInformationFragment extends Fragment implements ItemDataHandler<RoviUserData>{

	private TextView updateEmail;
	private TextView changePassword;
	View btnLogOut;
	/**
	 * Static, so success() can reach it. It holds the loader of whichever instance most recently
	 * ran onCreateView.
	 */
	static View loader;
	boolean clicked_in = false;
	private TextView username;
	private TextView emailId;
	private RelativeLayout usernameLayout;
	private RelativeLayout emailIdLayout;
	private TextView title;
	private View line;
	private View line1;
	/**
	 * Set by dismissKeyboard. The button handlers call dismissKeyboard only while this is false.
	 */
	boolean keyboard_dimissed = true;
	
	public static Fragment newInstance(){
		AccountInformationFragment mFragment = new AccountInformationFragment();
		return mFragment;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_account_information, container, false);
        
		// Evaluated once per view creation, so a change in the profile takes effect only when the
		// view is rebuilt.
		boolean flag = SupportedMSOHelper.getInstance().canEditAccountInfoForMSO(UserProfileService.getAuthenticatedUserInfo().getMsoInfo().getMsoIdentifier());
		
		usernameLayout = (RelativeLayout) fragmentView.findViewById(R.id.usernameLayout);
		title = (TextView) fragmentView.findViewById(R.id.title);
		username = (TextView) fragmentView.findViewById(R.id.username);
		emailIdLayout = (RelativeLayout) fragmentView.findViewById(R.id.email_id_layout);
		emailId = (TextView) fragmentView.findViewById(R.id.emailid);
		changePassword = (TextView) fragmentView.findViewById(R.id.settings_about);
		updateEmail = (TextView) fragmentView.findViewById(R.id.settings_update_email);
		line = fragmentView.findViewById(R.id.line);
		line1 = fragmentView.findViewById(R.id.line1);
		loader = (View)fragmentView.findViewById(R.id.loader);
		
		// The username is filled in either way, even though its layout is hidden when editing
		// isn't allowed.
		username.setText(UserProfileService.getAuthenticatedUserInfo().getRoviCredential().getUserName());
		title.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
		
		if(!flag){
			usernameLayout.setVisibility(View.GONE);
			emailIdLayout.setVisibility(View.GONE);
			changePassword.setVisibility(View.GONE);
			updateEmail.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
			line1.setVisibility(View.GONE);
			loader.setVisibility(View.INVISIBLE);
			// Logout is wired in both branches, so it is the one control always available.
			logout(fragmentView);
		}
		else{

		// The email is read only when editing is allowed. Otherwise emailId keeps its layout text.
		emailId.setText(UserProfileService.getAuthenticatedUserInfo().getRoviCredential().getemailId());
		updateEmail.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!keyboard_dimissed){
					dismissKeyboard();			
				}
				((SubSettingsActivity)getActivity()).loadContents(R.layout.fragment_account_change_email,true,null,null);
			}
		});
	
	
		changePassword.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!keyboard_dimissed){
					dismissKeyboard();			
				}
				((SubSettingsActivity)getActivity()).loadContents(R.layout.fragment_account_changepwd,true,null,null);
			}
		});
		
		logout(fragmentView);
		}
        
		return fragmentView;
	}
	
	
	private void dismissKeyboard(){
		keyboard_dimissed = true;
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the activity's currently focused view rather than this
		// fragment's view.
		imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
	}


	@Override
	public void setItem(RoviUserData item, Object userData) {
		
		// Ignores item and copies whatever text emailId currently shows into the stored
		// credential.
		UserProfileService.getAuthenticatedUserInfo().getRoviCredential().setemailId(emailId.getText().toString());
		
	}


	@Override
	public void onError(final BaseResponse result) {
		
		// Loader and alert changes are posted to the UI thread. They are skipped if the fragment
		// is hidden or detached, or has no activity by the time the runnable runs.
		Utils.postToUIThread(new Runnable() {
			
			@Override
			public void run() {
				if(!isHidden()  && !isDetached() && getActivity()!=null){
				loader.setVisibility(View.INVISIBLE);
				Utils.showAlert(getActivity(),result.getMessage());	
				}
			}
		});
		
	}
	
	/**
	 * Posts to the UI thread without checking any fragment state. It acts on the loader held in
	 * the static field.
	 */
	public static void success(){
		Utils.postToUIThread(new Runnable() {
			
			@Override
			public void run() {
				loader.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	
	
	public void logout(View fragmentView) {
		btnLogOut = (View)fragmentView.findViewById(R.id.settings_logout);
		btnLogOut.setOnClickListener(new OnClickListener() {
				
		@Override
		public void onClick(View v) {
				
			  // The dialog overrides onTouchEvent to return true, so touches that reach the dialog
			  // itself, such as outside its content, are consumed and do nothing.
			  final Dialog dialog = new Dialog(getActivity()){
					@Override
					public boolean onTouchEvent(MotionEvent event) {
						// consume the event
						return true;
					}
				};
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.activity_confirm);
				TextView message = (TextView) dialog.findViewById(R.id.message);
				message.setText(getResources().getString(R.string.LOGOUT_DIALOG_MESSAGE));
						
				final TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
				final TextView logout = (TextView) dialog.findViewById(R.id.dialog_action);
				
				final View topbar = dialog.findViewById(R.id.listTopBar);
				topbar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
				
				final View bottombar = dialog.findViewById(R.id.listBottomBar);
				bottombar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
				// The listeners are attached after show(). No click can be delivered before this
				// handler returns.
				dialog.show();
						
				cancel.setOnClickListener(new OnClickListener() {			
					

					@Override
					public void onClick(View v) {
						dialog.dismiss();										
					}
				});
						
						logout.setOnClickListener(new OnClickListener() {			
							
							@Override
							public void onClick(View v) {	
								
								// The dialog is dismissed first, then the host is cast to
								// SubSettingsActivity to log out.
								dialog.dismiss();
								((SubSettingsActivity) getActivity()).logoutFromApplication();										
							
							}
						});
					}
				});
	}
	
	
	
}
