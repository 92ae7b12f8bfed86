/*
 * Lets the signed-in user change their password. The change button, or an editor action on the
 * confirm field, runs changePwd. changePwd checks the fields locally and then sends a request
 * through RequestService with a ChangePwdHandler that has this fragment as its callback.
 * onComplete pops the back stack on success or shows the returned message, and onError shows the
 * response message. setLoaderVisibility shows the loader and locks the form while the request is
 * pending, and both callbacks turn it off again.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ChangePwdHandler;
import com.brivoto.totalguide.handlers.ConditionDataHandler;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.models.RoviUserData;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Utils;
import com.brivoto.totalguide.utils.ValidationUtil;

public class AccountChangePwdFragment extends Fragment implements ItemDataHandler<RoviUserData>, ConditionDataHandler{
	
	private TextView title;
	private EditText oldPwd;
	private EditText newPwd;
	private EditText confirmPwd;
	private TextView change;
	private TextView cancel;
	View loader;
	
	public static Fragment newInstance(){
		AccountChangePwdFragment mFragment = new AccountChangePwdFragment();
		return mFragment;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {	
		// The keyboard is hidden before super.onDestroyView because dismissKeyboard needs
		// getView() for its window token.
		dismissKeyboard();
		super.onDestroyView();
		Utils.removeAlert(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View fragmentView = inflater.inflate(R.layout.fragment_account_changepwd, container, false);
		title = (TextView) fragmentView.findViewById(R.id.password_title);
		title.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
		oldPwd = (EditText) fragmentView.findViewById(R.id.old_password);	
		newPwd = (EditText)fragmentView.findViewById(R.id.new_password);	
		confirmPwd = (EditText)fragmentView.findViewById(R.id.confirm_password);	
		change = (TextView)fragmentView.findViewById(R.id.settings_about);	
		cancel = (TextView)fragmentView.findViewById(R.id.cancel);
		loader =  fragmentView.findViewById(R.id.loader);
		loader.setVisibility(View.INVISIBLE);	
		loader.setBackground(null);
		RelativeLayout layout = (RelativeLayout)fragmentView.findViewById(R.id.layout);
		
		// Tapping the background hides the keyboard. Returning false leaves the touch unconsumed,
		// so views under it still receive it.
		layout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismissKeyboard();
				
				return false;
			}
		});
		
		change.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismissKeyboard();
				changePwd();
				
			}
		});
		
		// Any editor action from the confirm field submits the form, even with no button press.
		// Returning false leaves the action unhandled, so the keyboard's default behaviour still
		// runs.
		confirmPwd.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				changePwd();
		        return false;
			}
		});
			
		
		
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {	
				// Cancel only pops the back stack, so no request is sent.
				getFragmentManager().popBackStack();			
			}
		});
		
		return fragmentView;
	
		
		
	}
	
	
	void dismissKeyboard(){
		
		// Depends on getView(), so it only works while the fragment's view exists.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0); 
	}


	/**
	 * Required by ItemDataHandler. It does nothing here.
	 */
	@Override
	public void setItem(RoviUserData item, Object userData) {
	}


	@Override
	public void onError(final BaseResponse result) {
		setLoaderVisibility(View.INVISIBLE);
		Utils.postToUIThread(new Runnable() {
			
			@Override
			public void run() {
				// The alert is skipped once the fragment is hidden or detached, or has no activity
				// to show it in.
				if(!isHidden()  && !isDetached() && getActivity()!=null)
				Utils.showAlert(getActivity(),result.getMessage());		
			}
		});
	}
	
	
	
	public void changePwd(){
		
		
		// Checks run in order: old password, then the new and confirm fields matching, then the
		// new password's validity. Only the first failure is shown. For example, new "abc" with
		// confirm "abd" gives the mismatch alert, whatever passwordValidation would say. The old
		// password is compared with the credential stored in UserProfileService before any request
		// is made.
		if(ValidationUtil.emptyField(oldPwd.getText().toString()) 
				|| !oldPwd.getText().toString().equals(UserProfileService.getAuthenticatedUserInfo().getRoviCredential().getPassword())){
			
			Utils.showAlert(getActivity(),getResources().getString(R.string.old_pwd_doesnt_match));
			
		}else if(!newPwd.getText().toString().equals(confirmPwd.getText().toString())){
			
			Utils.showAlert(getActivity(),getResources().getString(R.string.new_password_doesnt_match));
			
		} else if(ValidationUtil.emptyField(newPwd.getText().toString()) || ValidationUtil.passwordValidation(newPwd.getText().toString())){
			
			Utils.showAlert(getActivity(),getResources().getString(R.string.invalid_password));
			
		}else {
			
			// The form is locked before the request starts, so change and cancel can't be pressed
			// again while it is pending.
			setLoaderVisibility(View.VISIBLE);
			
			// The handler receives both this fragment, as its callback, and the new password.
			ChangePwdHandler handler = new ChangePwdHandler(this,newPwd.getText().toString());		
			RequestService.changePwd(handler, oldPwd.getText().toString(), newPwd.getText().toString());
		}
	}


	public void setLoaderVisibility(int status) {
		
		// the inputs are disabled while the loader is shown
		boolean visible = status == View.VISIBLE ? false : true;
		// For VISIBLE, visible is false: every input, both buttons and the title are disabled and
		// change is marked selected. For INVISIBLE, the reverse applies.
		loader.setVisibility(status);
		oldPwd.setEnabled(visible);
		newPwd.setEnabled(visible);
		confirmPwd.setEnabled(visible);
		change.setEnabled(visible);	
		cancel.setEnabled(visible);
		title.setEnabled(visible);	
		change.setSelected(!visible);
	
		
	}

	@Override
	public void onComplete(Boolean condition, String message) {
		// The loader is always cleared. The result is acted on only while the fragment is visible
		// and not being removed.
		setLoaderVisibility(View.INVISIBLE);
		if(isVisible() && !isRemoving()){
			if(condition){
				getFragmentManager().popBackStack();
			}
			else{
				Utils.showAlert(getActivity(),message);
			}
		}
		
	}



}
