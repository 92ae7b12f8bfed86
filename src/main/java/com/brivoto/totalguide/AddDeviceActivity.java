/*
 * Lets the user register a new device by name and code against the channel lineup passed in the
 * launching intent. Text watchers show the save button only while both fields hold text. Save, or
 * the editor action on the code field, validates the name, locks the inputs behind a loader and
 * sends the registration request. The static response handler holds the activity weakly and parses
 * the returned device on the UI thread. It stores the device in the user profile, then either
 * makes it current or returns to the caller with a success flag.
 */
package com.brivoto.totalguide;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.ChannelLineup;
import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.GlobalServiceDetailsHolder;
import com.brivoto.totalguide.utils.Utils;
import com.brivoto.totalguide.utils.ValidationUtil;

import java.lang.ref.WeakReference;

/**
 * In this class a new device can be added.
 *
 */
public class AddDeviceActivity extends BaseActivity {

    private TextView device_name, code;
    private View btnSave;
    private View loader;
    /**
     * Reported to the caller in onBackPressed; only the response handler sets it to true, and only
     * after the device has been stored.
     */
    private boolean deviceAddedSuccessfully = false;
    /**
     * Lineup from the "channelLineUp" extra; it supplies the postal code and service id for the
     * request and is attached to the parsed device.
     */
    private ChannelLineup channel;

    public AddDeviceActivity() {
        super(R.string.settings_devices);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);

        setContentView(R.layout.activity_add_new_device);
        btnSave = findViewById(R.id.save_device);

        loader = findViewById(R.id.loader);
        loader.setBackground(null);

        device_name = (TextView) findViewById(R.id.device_name);
        code = (TextView) findViewById(R.id.device_code);

        // The launching intent is expected to carry extras holding this lineup, since channel is
        // read on every save.
        channel = (ChannelLineup) getIntent().getExtras().getSerializable("channelLineUp");

        // Both fields get the same watcher logic, so editing either one rechecks the lengths of
        // both.
        device_name.addTextChangedListener(new TextEditChangeHandler());
        code.addTextChangedListener(new TextEditChangeHandler());

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveButtonClickAction();
            }
        });

        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The keyboard action can fire while the save button is still hidden, so emptiness
                // is checked here before saving, name first.
                if (device_name.getText().toString().trim().isEmpty()) {
                    Utils.showAlert(AddDeviceActivity.this,AddDeviceActivity.this.
                            getResources().getString(R.string.device_name_empty_error));

                } else if (code.getText().toString().trim().isEmpty()) {
                    Utils.showAlert(AddDeviceActivity.this,AddDeviceActivity.this.
                            getResources().getString(R.string.device_code_empty_error));

                } else {
                    saveButtonClickAction();
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });
    }

    /**
     * on clicking save button, add new device
     */
    private void saveButtonClickAction() {
        String displayName = device_name.getText().toString().trim();
        String displayCode = code.getText().toString().trim();

        // Only the name goes through ValidationUtil; the code is sent after trimming with no
        // further check.
        if (ValidationUtil.deviceNameValidation(displayName)) {
            // The selected state stays on while the request runs; onError clears it.
            btnSave.setSelected(true);
            // Disables both fields and the button, so a second save cannot start while a request
            // is pending.
            showLoader();

            // The handler also gets the lineup, so it can attach it to the device parsed from the
            // response.
            RequestService.registerDevice(new AddNewDeviceResponseHandler(this, channel),
                    displayName, displayCode, channel.getPostalCode(), channel.getServiceId());

        } else {
            Utils.showAlert(this, getResources().getString(R.string.invalid_device_name_error));
        }
    }

    public void showLoader() {
        modifyClickable(false);
        loader.setVisibility(View.VISIBLE);
    }

    public void hideLoader() {
        modifyClickable(true);
        loader.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("deviceAddedSuccessfully", deviceAddedSuccessfully);
        // The result is always RESULT_OK; the caller learns whether a device was added only from
        // the boolean extra, which stays false when the user leaves without saving.
        setResult(RESULT_OK, returnIntent);
        finish();

        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
    }

    /**
     * Clear activities above settings and start settings activity on return from add new device
     */
    public void clearStackAndStartSettings() {
        Intent settingsIntent = new Intent(AddDeviceActivity.this, SettingsActivity.class);
        settingsIntent.putExtra("restartBackActivity", true);

        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // CLEAR_TOP removes any activities above an existing SettingsActivity in the task, and the
        // restartBackActivity extra is passed along to it.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        finish();
        startActivity(settingsIntent);

        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
    }

    /**
     * Used by showLoader and hideLoader to lock and unlock input as a pair.
     */
    private void modifyClickable(boolean isClickable) {
        device_name.setEnabled(isClickable);
        code.setEnabled(isClickable);
        btnSave.setEnabled(isClickable);
    }

    private class TextEditChangeHandler implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            // Length is checked without trimming, so a field holding only spaces still shows the
            // button; the save paths then trim and validate.
            if (device_name.getText().length() > 0
                    && code.getText().length() > 0) {
                btnSave.setVisibility(View.VISIBLE);
            } else {
                btnSave.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Static and holding the activity weakly, so a pending request does not keep a closed screen
     * alive; every use of the activity first checks that it still exists and is not finishing.
     */
    private static class AddNewDeviceResponseHandler implements ResponseHandler {
        WeakReference<AddDeviceActivity> mContext;
        ChannelLineup channel;

        public AddNewDeviceResponseHandler(AddDeviceActivity context,
                                           ChannelLineup channel) {
            mContext = new WeakReference<>(context);
            this.channel = channel;
        }

        @Override
        public void onComplete(final BaseResponse result) {
            if (result.getStatus() == 200) {
                // A 200 status with no data still counts as a failure and goes to onError with the
                // response's own message.
                if(result.getData() == null){
                    onError(result);
                } else {
                    // Parsing and profile updates run on the UI thread because they end in view
                    // changes on the activity.
                    Utils.postToUIThread(new Runnable(){
                        @Override
                        public void run() {
                            JsonNode dataNode = result.getData();
                            DeviceDetailModel deviceModel = DeviceDetailModel.parseJson(dataNode);
                            if(deviceModel == null){
                                LogService.e("DEVICE", "Unable to parse device in add device reponse");
                                // The message is replaced because onError, seeing status 200,
                                // falls through to showing result.getMessage(), so the user sees
                                // the server_error text.
                                result.setMessage(MainApplication.getContext()
                                        .getResources().getString(R.string.server_error));
                                onError(result);
                            } else {
                                deviceModel.setChannelLineUpInfo(channel);
                                UserProfileService.addDeviceDetailModel(deviceModel);
                                // Clears the stored fetch time under the "deviceDetailModelSet"
                                // key after the device is added locally.
                                UserProfileService.clearFetchTimeForUserData("deviceDetailModelSet");

                                // The new device becomes current only when its lineup's MSO id
                                // matches the signed-in user's MSO identifier, compared without
                                // regard to case; otherwise it is only added to the profile.
                                if(deviceModel.getChannelLineUpInfo().getMSOId().equalsIgnoreCase(UserProfileService
                                       .getAuthenticatedUserInfo().getMsoInfo().getMsoIdentifier())) {
                                    UserProfileService.setCurrentDeviceDetailModel(deviceModel);
                                    MainApplication.invalidateCache();

                                    new GlobalServiceDetailsHolder.ServiceBlockerHandler() {
                                        @Override
                                        public void onComplete() {
                                            updateUI(true);
                                        }
                                    };
                                    // Service details and recordings are refreshed for the new
                                    // current device; in this branch the screen only hides its
                                    // loader and stays open.
                                    GlobalServiceDetailsHolder.getInstance().fetchServiceDetail();
                                    RecordingService.syncRecordings();
                                    AddDeviceActivity act = mContext.get();
                                    if (act != null && !act.isFinishing()) {
                                        act.hideLoader();
                                    }
                                } else {
                                    // Added, but not current: back to the caller, no service details.
                                    updateUI(false);
                                }
                            }
                        }
                    });
                }
            } else {
                onError(result);
            }
        }

        @Override
        public void onError(final BaseResponse result) {
            // Posted to the UI thread because it can be called from the network callback as well
            // as from the success runnable.
            Utils.postToUIThread(new Runnable() {
                @Override
                public void run() {
                    AddDeviceActivity act = mContext.get();
                    if (act != null && !act.isFinishing()) {
                        act.hideLoader();
                        act.btnSave.setSelected(false);
                        // Two pairs of status codes map to fixed registration messages; any other
                        // status shows the response's own message.
                        if (result.getStatus() == 10865 || result.getStatus() == 601) {
                            Utils.showAlert(act, MainApplication.getContext()
                                    .getResources().getString(R.string.ERROR_REGISTER_DEVICE));
                        } else if (result.getStatus() == 10846 || result.getStatus() == 10847) {
                            Utils.showAlert(act, MainApplication.getContext()
                                    .getResources().getString(R.string.ERROR_REGISTER_DEVICE_INVALIDPIN));
                        } else {
                            Utils.showAlert(act, result.getMessage());
                        }
                    }
                }
            });
        }

        /**
         * Sets the success flag before leaving, so onBackPressed returns true to the caller; true
         * restarts settings with a cleared stack, false goes straight back.
         */
        private void updateUI(boolean fetchServiceDetailInitiated) {

            AddDeviceActivity act = mContext.get();
            if (act != null && !act.isFinishing()) {

                act.hideLoader();
                act.deviceAddedSuccessfully = true;
                if (fetchServiceDetailInitiated) {
                    act.clearStackAndStartSettings();
                } else {
                    act.onBackPressed();
                }
            }
        }
    }
}
