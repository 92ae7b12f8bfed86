/*
 * Shows an ad page in a WebView with JavaScript enabled, loading the URL from the "AdvertiseUrl"
 * intent extra. The WebView client hides the loader when a page finishes and shows an alert with
 * the error description when a load fails. On an SSL error it offers only a cancel choice, which
 * cancels the request and closes the screen. Both back and cancel leave with the same slide-out
 * transition.
 */
package com.brivoto.totalguide;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.utils.Utils;

/**
 * Displays ad based on the URL
 */
public class AdvertiseActivity extends BaseActivity {

    View loader;
    WebView webView;

    public AdvertiseActivity() {
        super(R.string.back);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
        setContentView(R.layout.webview);

        // Hide the title for this screen only.
        findViewById(R.id.title).setVisibility(View.GONE);

        loader = findViewById(R.id.loader);

        webView = (WebView) findViewById(R.id.webView);

        webView.setBackgroundColor(getResources().getColor(R.color.black));
        webView.getSettings().setJavaScriptEnabled(true);

        // A missing extra gives null here, which is logged and passed to loadUrl as is.
        String webUrl = getIntent().getStringExtra("AdvertiseUrl");
        LogService.d("ADVERTISE", "Loading advertise: "+webUrl);
        webView.loadUrl(webUrl);

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                loader.setVisibility(View.GONE);
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                showAlert(description);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {

                // The loader is hidden before the dialog, so the spinner does not keep running
                // behind it.
                findViewById(R.id.loader).setVisibility(View.INVISIBLE);

                AlertDialog.Builder builder = new AlertDialog.Builder(AdvertiseActivity.this);
                builder.setMessage(R.string.loading_error);

                // The dialog has only a negative button, so the page never continues past a
                // certificate error; choosing it cancels the load and finishes the activity.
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
        });
    }

    private void showAlert(String message) {
        // Load errors can arrive after the activity has started finishing, so no alert is shown
        // then.
        if (!isFinishing()) {
            findViewById(R.id.loader).setVisibility(View.INVISIBLE);
            Utils.showAlert(this, message);
        }
    }

    @Override
    public void onBackPressed() {
        finish();

        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
    }

    /**
     * Gives the SSL dialog the same exit, with animation, as the back key.
     */
    public void finishActivity() {
        finish();

        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
    }
}
