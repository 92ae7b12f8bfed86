/*
 * Web sign-in: loads the MSO's authentication page in a JavaScript-enabled WebView and waits for
 * the page to navigate to a rovi:totalGuide:authUser URL carrying a user name and password. The
 * custom WebViewClient intercepts that URL, and requestUserData starts the login request.
 * pendingLogInRequest blocks further requests until an error resets it. After that, the two-stage
 * setItem callbacks, the self-removing "login_calls_completed" receiver and the UserProfileService
 * hand-off follow the native form login. The loader shows during page load and login. SSL errors,
 * page errors and an empty authentication URL end in an alert.
 */
package com.brivoto.totalguide;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jeremyfeinstein.slidingmenu.lib.app.BaseActivity;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.handlers.UserDevicesHandler;
import com.brivoto.totalguide.handlers.UserLogInHandler;
import com.brivoto.totalguide.handlers.ZipDataHandler;
import com.brivoto.totalguide.models.AuthenticatedUserInfo;
import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.models.MSOInfo;
import com.brivoto.totalguide.models.RoviCredential;
import com.brivoto.totalguide.models.RoviUserData;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;

import java.util.List;

public class LoginActivityWeb extends BaseActivity implements ItemDataHandler<Object>, ZipDataHandler {

    private RoviUserData roviUserData;
    /**
     * -1 means no login is in flight; otherwise it holds the id returned by getUserLoggedIn. Only
     * onError resets it, so after a successful request later credential URLs start nothing.
     */
    private int pendingLogInRequest = -1;
    /**
     * The three scheme parts are matched case-insensitively against the first three URL segments.
     */
    private final static String firstUrlComponent = "rovi";
    private final static String secondUrlComponent = "totalGuide";
    private final static String thirdUrlComponent = "authUser";

    MSOInfo msoInfo;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(LoginActivityWeb.this).unregisterReceiver(mMessageReceiver);
            if(!LoginActivityWeb.this.isFinishing()){
                UserProfileService.loadHome(LoginActivityWeb.this);
            }
        }
    };

    private class LoginWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Hides the loader and shows a dialog whose only button cancels the load and closes
            // the screen.
            findViewById(R.id.loader).setVisibility(View.INVISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivityWeb.this);
            builder.setMessage(R.string.loading_error);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                    finishActivity();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Shows the WebView's own error description through the activity's alert helper.
            showAlert(description);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Credentials come back from the page as rovi:totalGuide:authUser:<user>:<password>
            boolean sentUserData = false;
            // E.g. "rovi:totalGuide:authUser:alice:secret" splits into 5 parts: the user is at
            // index 3, the password at 4, and the password keeps any further colons. Prefixes match
            // case-insensitively.
            String [] urlComponents = url.split(":", 5);
            if (urlComponents.length > 2) {
                if (urlComponents[0].equalsIgnoreCase(firstUrlComponent)) {
                    if (urlComponents[1].equalsIgnoreCase(secondUrlComponent)) {
                        String userName = null, password = null;
                        if (urlComponents[2].equalsIgnoreCase(thirdUrlComponent)) {
                            // Only indexes 3 and 4 are read. "rovi:totalGuide:authUser:alice"
                            // gives 4 parts, so password stays null, no request is sent and false
                            // is returned.
                            for (int i = 3; i < urlComponents.length; i++) {
                                if (i == 3) {
                                    userName = urlComponents[3];
                                }
                                else if (i == 4) {
                                    password = urlComponents[4];
                                }
                            }

                            if (userName != null && userName.length() > 0 &&
                                    password != null && password.length() > 0) {
                                requestUserData(userName, password);
                                sentUserData = true;
                            }
                        }
                    }
                }
            }
            // True stops the WebView from loading the credential URL; false lets it load as usual.
            return sentUserData;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
        setCustomTitle(getResources().getString(R.string.signin));

        setContentView(R.layout.webview);
        // The loader stays up until onPageFinished hides it; the null background makes it
        // transparent.
        findViewById(R.id.loader).setVisibility(View.VISIBLE);
        findViewById(R.id.loader).setBackground(null);
        msoInfo = (MSOInfo) getIntent().getSerializableExtra("MSOInfo");

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The anonymous subclass adds onPageFinished and keeps the SSL, error and URL overrides.
        webView.setWebViewClient(new LoginWebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.loader).setVisibility(View.INVISIBLE);
            }
        });
        // The launching intent must carry MSOInfo, since its identifier selects the authentication
        // URL.
        String loadUrl = SupportedMSOHelper.getInstance().msoWebAuthenticationUrlByMSOIdentifier(msoInfo.getMsoIdentifier()); 

        // An empty URL means there is nothing to load, so the loader is hidden and an alert shown
        // instead.
        if (Utils.isEmpty(loadUrl))
        {
            findViewById(R.id.loader).setVisibility(View.INVISIBLE);
            showAlert(getResources().getString(R.string.loading_error));
        }
        else
        {
            webView.loadUrl(loadUrl);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    public void requestUserData(String userName, String password) {
        // Credentials intercepted while a request is pending are dropped.
        if (pendingLogInRequest == -1) {
            RoviCredential roviCredential = new RoviCredential(userName, password);
            AuthenticatedUserInfo authUserInfo = new AuthenticatedUserInfo(roviCredential, msoInfo);
            UserLogInHandler handler = new UserLogInHandler(LoginActivityWeb.this, authUserInfo);
            findViewById(R.id.loader).setVisibility(View.VISIBLE);
            pendingLogInRequest = RequestService.getUserLoggedIn(handler, authUserInfo);
        }
    }

    @Override
    public void setItem(Object item, Object userData) {
        if (item instanceof RoviUserData) {
            roviUserData = (RoviUserData)item;
            UserDevicesHandler handler = new UserDevicesHandler(this);
            RequestService.getDevices(handler, roviUserData.getSessionSecurityToken(), userData);
        } else if (item instanceof List<?>) {
            if (!isFinishing()) {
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
        // Clearing the pending id lets the next intercepted credential URL start a new login.
        pendingLogInRequest = -1;
        findViewById(R.id.loader).setVisibility(View.INVISIBLE);
        UserProfileService.handleLoginError(this, result);
    }

    @Override
    public void onCallFinish(int rid) {
        UserProfileService.onAssetsResponseReceived(rid);
    }

    private void showAlert(String description) {
        // When the activity is finishing, both hiding the loader and the alert are skipped.
        if (!LoginActivityWeb.this.isFinishing()) {
            findViewById(R.id.loader).setVisibility(View.INVISIBLE);
            Utils.showAlert(LoginActivityWeb.this, description);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
    }

    /**
     * Used by the SSL dialog's cancel button; it closes the screen with the same slide-out as
     * back.
     */
    public void finishActivity() {
        finish();
        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
    }
}
