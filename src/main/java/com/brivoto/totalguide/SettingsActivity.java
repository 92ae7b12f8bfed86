/*
 * Shows the settings screen: buttons for account, language, about, help and adding a device, plus
 * a list of the user's devices. On every start it re-enables the controls, reloads the list and,
 * if the cached device list is no longer valid, requests it from the server behind a loader. The
 * result arrives in setItem, which stores the devices and compares the previous default device
 * with the current one. If they differ, onPostUpdateDeviceList resets caches, refetches service
 * details and then restarts this screen with a cleared stack. The restartBackActivity extra marks
 * such restarted instances: they open without the slide-in and go back to HomeActivity.
 */
package com.brivoto.totalguide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.brivoto.totalguide.adapters.SettingsDeviceListAdapter;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.handlers.UserDevicesHandler;
import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.GlobalServiceDetailsHolder;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SettingsActivity extends BaseActivity implements ItemDataHandler<Object>{
	
	private View btnAccount;
	private View btnLanguage;
	private LinearLayout deviceList;
	private SettingsDeviceListAdapter deviceListAdapter;
	private View btnAbout;
	private View btnAddNewDevice;
	private View btnHelp;
	private View loader;

    /**
     * Read from the launch extra. clearStackAndStartSettings sets it to true when it relaunches
     * this screen.
     */
    private boolean restartBackActivity;

	public SettingsActivity(){
		super(R.string.settings);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

        restartBackActivity = getIntent().getBooleanExtra("restartBackActivity", false);

        // A relaunched instance skips the slide-in so the restart looks seamless.
        if(!restartBackActivity)
		    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);

		getSlidingMenu().setTouchModeAbove(0);

		loadContents();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each button click disables every control, so they are re-enabled whenever the user
		// returns here.
		enableDisableButtons(true);
		
		// The null check has no braces, so it guards only the reload. updateDeviceListFromServer
		// runs on every start.
		if (deviceListAdapter != null)
			deviceListAdapter.reload();
			updateDeviceListFromServer();
	}
	
	@Override
    protected void onStop () {
		// Hiding the loader also re-enables the controls through setLoaderVisibility.
		setLoaderVisibility(View.INVISIBLE);
	    super.onStop();

	}

	
	/**
	 * Each view is null-checked so this can run before loadContents has looked the views up.
	 */
	public void enableDisableButtons (boolean status) {
		if (btnAccount != null)
			btnAccount.setEnabled(status);
		if (btnLanguage != null)
			btnLanguage.setEnabled(status);
		if (deviceListAdapter != null)
			deviceListAdapter.enableDisableItems(status);
		if (btnAbout != null)
			btnAbout.setEnabled(status);
		if (btnAddNewDevice != null)
			btnAddNewDevice.setEnabled(status);
		if (btnHelp != null)
			btnHelp.setEnabled(status);
	}
	
	

	
	private void loadContents() {

        setContentView(R.layout.activity_settings);

        btnAccount = findViewById(R.id.settings_manage_account);
        btnLanguage = findViewById(R.id.settings_manage_language);
        btnAbout = findViewById(R.id.settings_about);
        deviceList = (LinearLayout) findViewById(R.id.settings_device_list);
        btnAddNewDevice = findViewById(R.id.settings_add_device);
        btnHelp = findViewById(R.id.settings_help);
        loader			= 	findViewById(R.id.loader);
        
        loader.setVisibility(View.INVISIBLE);
        // The loader starts hidden with no background of its own.
        loader.setBackground(null);

		deviceListAdapter = new SettingsDeviceListAdapter(SettingsActivity.this,deviceList);

        btnAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	// Disabling everything first keeps a second tap from starting another screen
            	// before this one is covered.
            	enableDisableButtons(false);
                launchSubSettings(R.layout.fragment_account_information);
            }
        });
        btnLanguage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	enableDisableButtons(false);
                launchSubSettings(R.layout.fragment_list_of_languages);
            }
        });
        
        btnAbout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	enableDisableButtons(false);
            	launchSubSettings(R.layout.fragment_about_application);

            }
        });
        
        btnHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	enableDisableButtons(false);
            	Intent intentTutorialHelp = new Intent(SettingsActivity.this, TutorialActivity.class);
                intentTutorialHelp.putExtra("startHomeOnBack", false);
            	startActivity(intentTutorialHelp);
            }
        });
        
        // The add-device button is shown only when the user's MSO supports adding devices.
        // Otherwise it is set to GONE so it takes no space.
        if (SupportedMSOHelper.getInstance().isAddingDeviceSupportedForMSO(UserProfileService.getAuthenticatedUserInfo().getMsoInfo().getMsoIdentifier())) {
			btnAddNewDevice.setVisibility(View.VISIBLE);
			btnAddNewDevice.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					enableDisableButtons(false);
		        	Intent intentChannelLineupPicker = new Intent(SettingsActivity.this, ChannelLineupActivity.class);
		            // The MSO info and the two flags start the channel lineup picker in its
		            // logged-in, add-a-device mode.
		            intentChannelLineupPicker.putExtra("MSOInfo", UserProfileService.getAuthenticatedUserInfo().getMsoInfo());
		            intentChannelLineupPicker.putExtra("isLoggedIn", true);
		            intentChannelLineupPicker.putExtra("addNewDevice", true);
		            startActivity(intentChannelLineupPicker);
				}
			});
		} else {
			btnAddNewDevice.setVisibility(View.GONE);
		}
    }
	
	/**
	 * The argument is a layout resource id, which SubSettingsActivity receives as the "fragmentId"
	 * extra.
	 */
	public void launchSubSettings(int fragmentIndex) {
		Intent intent = new Intent(this, SubSettingsActivity.class);
		intent.putExtra("fragmentId", fragmentIndex);
		
		startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
	}

    @Override
    public void onBackPressed() {
        finish();
        // A relaunched instance returns to HomeActivity with CLEAR_TOP, so an existing home
        // instance is brought forward instead of a new one being stacked.
        if(restartBackActivity) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("restartBackActivity", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
    
    /**
     * Returns early while the cached list is valid. Otherwise it shows the loader, which disables
     * the controls, and requests the devices for the current device. The answer comes back through
     * setItem or onError, and both hide the loader again.
     */
    private void updateDeviceListFromServer () {
    	
    	boolean isValid = UserProfileService.isDeviceListValid(); 
    	
    	//If the device list is still valid, no need to fetch it again.
    	if (isValid) {
    		LogService.i(getClass().getName(), " updateDeviceListFromServer isDeviceListValid is true !!! No need to fetch again");
    		return;
    	}
    	
    	setLoaderVisibility(View.VISIBLE);  
    	UserDevicesHandler getDevicesHandler = new UserDevicesHandler(this);
        
    	LogService.d(getClass().getName(), "updateDeviceListFromServer Fetching devices for the user." );
    	
    	DeviceDetailModel currentDevice = UserProfileService.getCurrentDeviceDetailModel();
    	
    	//Get currently registered devices
    	RequestService.getDevices(getDevicesHandler,
    			UserProfileService.getSecurityToken(), currentDevice);
    	
    	
    }
    
    @Override
    @SuppressWarnings("unchecked")
	public void setItem(Object data,Object userData) {

    	LogService.i(getClass().getName(), " updateDeviceListFromServer called setItem SettingsActivity " );

    	try {
			// A response that arrives after the screen has started finishing is ignored, apart
			// from hiding the loader.
			if(data instanceof List<?> && !isFinishing()){
				List<DeviceDetailModel> registeredDeviceArray = (List<DeviceDetailModel>) data;

                // A null or empty response is stored as a null set, not an empty one. The TreeSet
                // orders devices by their natural ordering and merges any that compare as equal.
                Set<DeviceDetailModel> devicesSet = null;
                if (registeredDeviceArray != null && !registeredDeviceArray.isEmpty())
                    devicesSet = new TreeSet<DeviceDetailModel>(registeredDeviceArray);
                UserProfileService.setDeviceList(devicesSet);

				DeviceDetailModel previousDefaultDevice = null;
				if (userData != null)
					previousDefaultDevice = (DeviceDetailModel)userData;

				DeviceDetailModel currentDefaultDevice = UserProfileService.getCurrentDeviceDetailModel();

				// There are four cases. Both null: nothing changes. Only the current device set:
				// it is applied. Only the previous device set: the default is cleared with null.
				// Both set: the update runs only when equals fails, so an unchanged default
				// triggers no refetch or restart.
				if (previousDefaultDevice == null && currentDefaultDevice == null) {
					//DO nothing
				} else if (previousDefaultDevice == null && currentDefaultDevice != null) {
					onPostUpdateDeviceList(currentDefaultDevice);
				} else if (previousDefaultDevice != null && currentDefaultDevice == null) {
					onPostUpdateDeviceList(null);
				} else if (!previousDefaultDevice.equals(currentDefaultDevice)) {
					onPostUpdateDeviceList(currentDefaultDevice);
				}

				if (deviceListAdapter != null)
					deviceListAdapter.reload();
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	// Runs on every path, including ignored and failed responses.
    	setLoaderVisibility(View.INVISIBLE);
	}

	@Override
	public void onError(BaseResponse result) {

    	LogService.d(getClass().getName(), "onError failed to fetch latest device list" );
		// The list is left as it was; only the loader is hidden.
		setLoaderVisibility(View.INVISIBLE);
	}

	/**
	 * Stores the new default device, which may be null, invalidates the app cache, refetches
	 * service details and syncs recordings. A null device, or a device with a lineup and a
	 * non-empty service id, gets an anonymous ServiceBlockerHandler whose onComplete restarts this
	 * screen. A device without a lineup gets an alert that leads back instead.
	 */
	public void onPostUpdateDeviceList (DeviceDetailModel currentDefaultDevice) {

		LogService.i(getClass().getName()," onPostUpdateDeviceList Previous default device is removed, reset new default device");

		UserProfileService.setCurrentDeviceDetailModel(currentDefaultDevice);
		MainApplication.invalidateCache();
		GlobalServiceDetailsHolder.getInstance().fetchServiceDetail();
		RecordingService.syncRecordings();
		
		if (currentDefaultDevice == null) {
			
			new GlobalServiceDetailsHolder.ServiceBlockerHandler() {
				
				public void onComplete() {
					if (!isFinishing())
						updateUIOnSaveChangesOrDeleteDeviceSuccess(true);
				}
				
			};
			
			
		} else {
			if (currentDefaultDevice.getChannelLineUpInfo() != null) {
				// Without a service id the service details cannot be used, so the user is asked to
				// relaunch rather than the screen being restarted.
				if (Utils.isEmpty(UserProfileService.getServiceId())) {
					//Show re-launch dialog
					Utils.showRelaunchDialog();
				} else {
					//Make service details call and once done update UI
					new GlobalServiceDetailsHolder.ServiceBlockerHandler() {

						public void onComplete () {
							if (!isFinishing())
								updateUIOnSaveChangesOrDeleteDeviceSuccess(true);
						}

					};

				}
			} else { 
				//show alert invalid clu here
				showAlertForInvalidCLU();
			}
		}
		
	}
	
	/**
	 * Passing true restarts settings with a cleared stack. Passing false just leaves through
	 * onBackPressed.
	 */
	private void updateUIOnSaveChangesOrDeleteDeviceSuccess(boolean fetchServiceDetailsCalled){
		
		//Relaunch settings only once service details were fetched
		if (fetchServiceDetailsCalled)
			clearStackAndStartSettings();
		else
			onBackPressed();
		
	}
	
	public void clearStackAndStartSettings () {
		
		// The current instance is finished before the new one starts, and CLEAR_TOP removes
		// anything above it. The "restartBackActivity" extra makes the new instance skip its
		// animation and return to home.
		if(!isFinishing()){
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			settingsIntent.putExtra("restartBackActivity",true);
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish(); //Finish SettingsActivity before we start a new instance.
			startActivity(settingsIntent);
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
		}
		
	}
	
	private void showAlertForInvalidCLU () {
		
		Utils.showDialog(this, getResources().getString(R.string.settings_alert_null_device_clu),
				getResources().getString(R.string.ok),
				new Utils.CustomDialogInterface() {
					public void onDismiss() {
						updateUIOnSaveChangesOrDeleteDeviceSuccess(false);
					}
		});
	}
	
    /**
     * The controls are enabled exactly when the status is not VISIBLE. For example, INVISIBLE or
     * GONE enables them and VISIBLE disables them. Unlike enableDisableButtons, there are no null
     * checks, so this must only run after loadContents.
     */
    private void setLoaderVisibility (int status) {
    	boolean visible = (status == View.VISIBLE) ? false : true;
    	loader.setVisibility(status);
    	btnAccount.setEnabled(visible);
		btnLanguage.setEnabled(visible);
		btnAddNewDevice.setEnabled(visible);
		btnAbout.setEnabled(visible);
		btnHelp.setEnabled(visible);
		if (deviceListAdapter != null)
			deviceListAdapter.enableDisableItems(visible);
    }
}
