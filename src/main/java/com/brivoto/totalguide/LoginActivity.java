/*
 * Native sign-in screen: it checks the typed username and password, builds credentials together
 * with the MSOInfo from the launching intent, and starts a login request that reports back to this
 * activity. Results arrive through setItem in two stages. First a RoviUserData arrives, which
 * triggers a device-list request using its session token. Then the device list arrives; it is
 * attached to the stored user data, and UserProfileService processes the login. A
 * "login_calls_completed" local broadcast then loads the home screen. While a request is
 * outstanding the loader shows and every input is disabled, until onResume or onError clears it.
 */
package com.brivoto.totalguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.BaseActivity;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.handlers.UserDevicesHandler;
import com.brivoto.totalguide.handlers.UserLogInHandler;
import com.brivoto.totalguide.handlers.ZipDataHandler;
import com.brivoto.totalguide.models.AuthenticatedUserInfo;
import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.models.MSOInfo;
import com.brivoto.totalguide.models.PostalCode;
import com.brivoto.totalguide.models.RoviCredential;
import com.brivoto.totalguide.models.RoviUserData;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Utils;
import com.brivoto.totalguide.utils.ValidationUtil;

import java.util.List;

public class LoginActivity extends BaseActivity implements ItemDataHandler<Object>, ZipDataHandler {
    
	/**
	 * Read from the launching intent in onCreate and passed on to the login request, the
	 * create-account screen and the forgot-password screen.
	 */
	private MSOInfo msoInfo;
    /**
     * Set by the first setItem stage and read by the second, so the device list must arrive only
     * after the user data.
     */
    private RoviUserData roviUserData;
    private EditText field_password;
	private EditText field_username;
	TextView login;
	TextView createAcc;
	TextView forgotPwd;
	List<PostalCode> postalCodeList;
	
	private BroadcastReceiver mMessageReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver unregisters itself before acting, so a repeated broadcast cannot load
            // home a second time; it skips loading when the activity is already finishing.
            LocalBroadcastManager.getInstance(LoginActivity.this).unregisterReceiver(mMessageReceiver);
            if (!LoginActivity.this.isFinishing()) {
                UserProfileService.loadHome(LoginActivity.this);
            }
        }
    };

    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
	    
	    setCustomTitle(getResources().getString(R.string.signin));
	    
	    msoInfo = (MSOInfo) getIntent().getSerializableExtra("MSOInfo");
	    
	    // Defaults to true, so the create-account link stays visible unless the launcher passes
	    // false; INVISIBLE keeps its layout space.
	    boolean showCreateAccount = getIntent().getBooleanExtra("showCreateAccount", true);
	    
	    setContentView(R.layout.activity_login);
	    field_username = (EditText)findViewById(R.id.username);
	    field_password = (EditText)findViewById(R.id.password);
	    
	    login = (TextView) findViewById(R.id.signin);
	    createAcc = (TextView) findViewById(R.id.createaccount);
	    forgotPwd = (TextView) findViewById(R.id.forgotpassword);
	    
	    if (showCreateAccount == false) {
            createAcc.setVisibility(View.INVISIBLE);
        }
	    
	    // Any editor action on the password field starts login, whatever its action id; returning
	    // false leaves the default handling in place.
	    field_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				login();
				return false;
			}
			
		});

	    login.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    	    // The keyboard is hidden before the login starts, so it does not cover the loader
	    	    // or any alert.
	    	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	            login.setPressed(true);
	    	    login();
	    	}
	    });
	    
	    createAcc.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	 public void onClick(View v) {
	    	    createAcc.setPressed(true);
        	    // Creating an account goes to ChannelLineupActivity flagged as not logged in,
        	    // carrying the same MSOInfo.
        	    Intent i = new Intent(LoginActivity.this, ChannelLineupActivity.class);
        	    i.putExtra("isLoggedIn", false);
        	    i.putExtra("MSOInfo", msoInfo);
        	    startActivity(i);
	    	 }
	    });
	    
	    forgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                i.putExtra("MSOInfo", msoInfo);
                startActivity(i);
                
            }
        });
	    
	}
	
	/**
	 * Checks run in order and the first failure shows an alert and stops; a true result from a
	 * ValidationUtil call counts as a failure here. An empty username and one that fails
	 * usernameValidation both show the username_empty message, and the two password checks
	 * likewise share password_empty.
	 */
	public void login() {
	    
		if (ValidationUtil.emptyField(field_username.getText().toString())) {
			Utils.showAlert(LoginActivity.this, getResources().getString(R.string.username_empty));
		} else if (ValidationUtil.usernameValidation(field_username.getText().toString())) {
			Utils.showAlert(LoginActivity.this, getResources().getString(R.string.username_empty));
		} else if (ValidationUtil.emptyField(field_password.getText().toString())) {
			Utils.showAlert(LoginActivity.this, getResources().getString(R.string.password_empty));
		} else if (ValidationUtil.passwordValidation(field_password.getText().toString())) {
			Utils.showAlert(LoginActivity.this, getResources().getString(R.string.password_empty));
		} else {
            
            // Showing the loader disables all inputs, which blocks a second submit; onError or the
            // next onResume re-enables them.
            setLoaderVisibility(View.VISIBLE);
            
            RoviCredential roviCreds = new RoviCredential(field_username.getText().toString(), 
                    field_password.getText().toString());
            AuthenticatedUserInfo authUserInfo = new AuthenticatedUserInfo(roviCreds, msoInfo);
            UserLogInHandler handler = new UserLogInHandler(LoginActivity.this, authUserInfo);
            // The handler is bound to this activity, so the outcome comes back through setItem or
            // onError.
            RequestService.getUserLoggedIn(handler, authUserInfo);
		}
	}
	
    /**
     * VISIBLE disables the two fields and three links and marks login as selected; any other
     * status re-enables them all and clears the selection.
     */
    private void setLoaderVisibility(int status) {
        //Setting the background to null makes the background transparent no matter what it is.
        findViewById(R.id.login_loader).setBackground(null);
        findViewById(R.id.login_loader).setVisibility(status);
        boolean visible = (status==View.VISIBLE);
        login.setEnabled(!visible);
        createAcc.setEnabled(!visible);
        forgotPwd.setEnabled(!visible);
        field_password.setEnabled(!visible);
        field_username.setEnabled(!visible);
        login.setSelected(visible);
    }
    
	@Override
	public void onResume() {
	    super.onResume();
	    // This also runs on first display, so the screen always resumes with inputs enabled, even
	    // after returning from a screen opened mid-login.
	    setLoaderVisibility(View.INVISIBLE);
	}
	
    @Override
    public void setItem(Object item, Object userData) {
        if (item instanceof RoviUserData) {
            roviUserData = (RoviUserData)item;
            UserDevicesHandler handler = new UserDevicesHandler(this);
            RequestService.getDevices(handler, roviUserData.getSessionSecurityToken(), userData);
        } else if (item instanceof List<?>) {
            if (!isFinishing()){
                // The receiver is registered before processLoginResponse is called, so it is in
                // place however soon the completion broadcast comes.
                LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, 
                        new IntentFilter("login_calls_completed"));
                @SuppressWarnings("unchecked")
                List<DeviceDetailModel> registeredDeviceArray = (List<DeviceDetailModel>) item;
                roviUserData.setRegisteredDeviceArray(registeredDeviceArray);
                UserProfileService.setShowParentalControlAgreement(true);
                UserProfileService.processLoginResponse(this, roviUserData);
            }
        }
    }

    @Override
    public void onError(BaseResponse result) {
        // Hiding the loader re-enables the inputs before UserProfileService reports the error.
        setLoaderVisibility(View.INVISIBLE);
        UserProfileService.handleLoginError(this, result);
    }
    
    @Override
    public void onCallFinish(int rid) {
        UserProfileService.onAssetsResponseReceived(rid);
    }

    @Override
    protected void onDestroy() {
        // This covers the case where the broadcast never arrived; LocalBroadcastManager ignores
        // unregistering a receiver that is not registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out pair, reversing the slide-in from onCreate.
        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
    }
	
}
