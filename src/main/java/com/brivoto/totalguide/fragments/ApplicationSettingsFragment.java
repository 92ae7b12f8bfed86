/*
 * Builds one of four settings screens, chosen by two integers in the fragment arguments. The
 * screens are a summary of the current API environment, advertising environment and override
 * service id; a pick list for each of the two environments; and a text entry for the service id.
 * Each summary row reloads this fragment through the hosting ApplicationSettingsActivity with a
 * bundle naming the screen to show. The API environment and the service id are saved only after a
 * confirmation dialog, while an advertising pick is applied at once. Environment names and base
 * URLs come from parallel string-array resources that are matched by index.
 */
package com.brivoto.totalguide.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.ApplicationSettingsActivity;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.SubSettingsActivity;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.GlobalServiceDetailsHolder;
import com.brivoto.totalguide.utils.Utils;

public class ApplicationSettingsFragment extends Fragment{

	private View btnEnvironmentSettings, btnAdvertiseSettings, btnServiceId, btnSave;
	/**
	 * envlistData pairs with envUrls, and adEnvlistData with adEnvUrls: the name at index i labels
	 * the URL at index i, so each resource pair must keep the same length and order.
	 */
	private String[] envlistData, adEnvlistData, envUrls, adEnvUrls;
	private ArrayAdapter<String> listAdapter;
	private ListView listView;
	private TextView selectedEnvironment, selectedAdvertiseEnvironment, selectedServiceId;
	private EditText serviceIdEntry;
	
	/**
	 * The framework re-creates fragments through a public no-argument constructor, so state
	 * travels in the arguments bundle instead.
	 */
	public ApplicationSettingsFragment(){
		
	}

	public static Fragment newInstance(){
		ApplicationSettingsFragment mFragment = new ApplicationSettingsFragment();
		return mFragment;
	}	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Bundle args = getArguments();
		// With no arguments both stay 0, which matches no layout id, so the summary screen is
		// built.
		int type = 0, listType = 0;
		if(args != null){
			type = args.getInt("fragmentType");
			listType  = args.getInt("listType");
		}
		View fragmentView = null;
		envlistData = getResources().getStringArray(R.array.application_settings_envs);
		envUrls = getResources().getStringArray(R.array.application_settings_env_baseurls);
		adEnvlistData = getResources().getStringArray(R.array.application_settings_ad_envs);
		adEnvUrls = getResources().getStringArray(R.array.application_settings_ad_env_baseurls);

		// If type is the list layout but listType matches none of the three ids, fragmentView
		// stays null and the fragment gets no view.
		if(type == R.layout.fragment_application_settings_list){
			if(listType == R.id.settings_manage_environment)
				fragmentView = loadEnvironmentList(inflater , container);
			else if(listType == R.id.settings_manage_advertising)
				fragmentView = loadAdvertisingEnvironmentList(inflater , container);
			else if(listType == R.id.settings_manage_serviceid)
				fragmentView = loadTextChangeLayout(inflater , container);
		}else{
			fragmentView = loadMainApplicationSettings(inflater , container);
		}

		return fragmentView;
	}
	
	private View loadMainApplicationSettings(LayoutInflater inflater , ViewGroup container){
		
		View fragmentView = inflater.inflate(R.layout.fragment_application_settings, container, false);
		String envUrl = RequestService.getHostName();
		 int index = 0;
		 // Finds the index of the current host in envUrls to pick its label. With URLs [A, B, C]
		 // and host B, the loop breaks at 1 and envlistData[1] is shown. If nothing matches, index
		 // ends at the array length, so the host must be one of the resource URLs.
		 for(String url : envUrls){
			 if(url.equals(envUrl)){
				 break;
			 }
			 index++;
		 }
		 String environment = envlistData[index];
		 index = 0;
		 envUrl = RequestService.getAdvertiseHost();
		 for(String url : adEnvUrls){
			 if(url.equals(envUrl)){
				 break;
			 }
			 index++;
		 }
		 String adsEnvironment = adEnvlistData[index];
		 selectedEnvironment = (TextView) fragmentView.findViewById(R.id.settings_selected_environment);
		 selectedEnvironment.setText(environment);
		 selectedAdvertiseEnvironment = (TextView) fragmentView.findViewById(R.id.settings_selected_advertising_environment);
		 selectedAdvertiseEnvironment.setText(adsEnvironment);
		 selectedServiceId = (TextView) fragmentView.findViewById(R.id.settings_selected_serviceid);

		 // "Nil" is shown whenever Utils.isEmpty reports no override id.
		 if(!Utils.isEmpty(UserProfileService.getOverrideServiceId())){
			 selectedServiceId.setText(UserProfileService.getOverrideServiceId());
		 }else{
			 selectedServiceId.setText("Nil");
		 }
		 
		 btnEnvironmentSettings = fragmentView.findViewById(R.id.settings_manage_environment);
		 btnEnvironmentSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// onCreateView reads these two keys back to pick the environment list.
				bundle.putInt("fragmentType", R.layout.fragment_application_settings_list);
				bundle.putInt("listType", R.id.settings_manage_environment);
				((ApplicationSettingsActivity)getActivity()).loadContents(R.layout.fragment_application_settings, true , null , bundle);
			}
		});
		 
		 btnAdvertiseSettings = fragmentView.findViewById(R.id.settings_manage_advertising);
		 btnAdvertiseSettings.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putInt("fragmentType", R.layout.fragment_application_settings_list);
					bundle.putInt("listType", R.id.settings_manage_advertising);
					((ApplicationSettingsActivity)getActivity()).loadContents(R.layout.fragment_application_settings, true , null , bundle);
				}
			});
		 
		 btnServiceId = fragmentView.findViewById(R.id.settings_manage_serviceid);
		 btnServiceId.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putInt("fragmentType", R.layout.fragment_application_settings_list);
					bundle.putInt("listType", R.id.settings_manage_serviceid);
					((ApplicationSettingsActivity)getActivity()).loadContents(R.layout.fragment_application_settings, true , null , bundle);
				}
			});
		 
		 return fragmentView;
	}

	/**
	 * Reuses the list layout for text entry: it hides the list and shows the edit-text container.
	 */
	private View loadTextChangeLayout(LayoutInflater inflater , ViewGroup container){

		View fragmentView = inflater.inflate(R.layout.fragment_application_settings_list, container, false);
		listView = (ListView) fragmentView.findViewById(R.id.settings_list);
		listView.setVisibility(View.GONE);

		fragmentView.findViewById(R.id.settings_edit_text_prop_container).setVisibility(View.VISIBLE);
		serviceIdEntry = (EditText) fragmentView.findViewById(R.id.settings_edittext);

		// The prefill runs before the watcher is added, so it fires no callback. Such a callback
		// would reach btnSave before it is assigned below.
		if(UserProfileService.getOverrideServiceId() != null){
			serviceIdEntry.setText(UserProfileService.getOverrideServiceId());
		}
		
		serviceIdEntry.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				String editedServiceId = s.toString();
				// Save is enabled only when the text differs from the stored override, and empty
				// text with no stored override counts as unchanged. With "42" stored, typing "421"
				// enables Save and deleting back to "42" disables it.
				if(editedServiceId.equals(UserProfileService.getOverrideServiceId()) || (editedServiceId.isEmpty() && UserProfileService.getOverrideServiceId() == null)){
					btnSave.setEnabled(false);
				}else{
					btnSave.setEnabled(true);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		btnSave = fragmentView.findViewById(R.id.settings_save);
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//hide the keypad on clicking save
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before the confirmation dialog opens over the entry.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				showServiceIdChangeAlert();
			}
		});
		
		return fragmentView;
	}

	private View loadEnvironmentList(LayoutInflater inflater , ViewGroup container){
		
		View fragmentView = inflater.inflate(R.layout.fragment_application_settings_list, container, false);
		listView = (ListView) fragmentView.findViewById(R.id.settings_list);

		listAdapter = new ArrayAdapter<String>(getActivity(), 
				R.layout.list_row_language, 
				R.id.listText,
				envlistData);
		listView.setAdapter(listAdapter);
		// Checks the row of the host in use, by the same index search as the summary.
		setSelectedEnv();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id){
           
        		// The dialog reads the list's checked position rather than the clicked position
        		// passed here.
        		showEnvChangeAlert();
            }
        });
		return fragmentView;
	}
	
	private View loadAdvertisingEnvironmentList(LayoutInflater inflater , ViewGroup container){
		
		View fragmentView = inflater.inflate(R.layout.fragment_application_settings_list, container, false);
		listView = (ListView) fragmentView.findViewById(R.id.settings_list);

		listAdapter = new ArrayAdapter<String>(getActivity(), 
				R.layout.list_row_language, 
				R.id.listText,
				adEnvlistData);
		listView.setAdapter(listAdapter);
		setSelectedAdEnv();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id){
           
        		// The advertising host is stored and applied to RequestService at once, with no
        		// confirmation or restart, unlike the main environment.
        		String baseUrl = adEnvUrls[position];
        		UserProfileService.setAdvertiseEnvironmentBaseUrl(baseUrl);
        		RequestService.setAdvertiseHost(baseUrl);
            	
            }
        });
		return fragmentView;
	}
	
	/**
	 * If no URL matches the advertising host, index ends at the array length.
	 */
	public void setSelectedAdEnv(){
		 String envUrl = RequestService.getAdvertiseHost();
		 int index = 0;
		 for(String url : adEnvUrls){
			 if(url.equals(envUrl)){
				 break;
			 }
			 index++;
		 }
		 listView.setItemChecked(index, true);
	}
	
	public void setSelectedEnv(){
		 String envUrl = RequestService.getHostName();
		 int index = 0;
		 for(String url : envUrls){
			 if(url.equals(envUrl)){
				 break;
			 }
			 index++;
		 }
		 listView.setItemChecked(index, true);
	}
	
	 public void showEnvChangeAlert(){
		 	int position = listView.getCheckedItemPosition();
       		String baseUrl = envUrls[position];
       		// Picking the host already in use changes nothing, so the screen just goes back.
       		if(RequestService.getHostName().equals(baseUrl)){
       			getActivity().onBackPressed();
       			return;
       		}
        	
	        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
	        alertDialog.setTitle( R.string.application_settings_alert_title );
	        alertDialog.setMessage( R.string.application_settings_alert_message);
	        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
	        // "Yes" sits on the negative button and "No" on the neutral one. Yes stores the URL in
	        // the profile, switches the live host, then restarts the app.
	        alertDialog.setNegativeButton(R.string.alert_yes, new AlertDialog.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 
	        		int position = listView.getCheckedItemPosition();
	        		String baseUrl = envUrls[position];
	        		UserProfileService.setEnvironmentBaseUrl(baseUrl);
	        		RequestService.setHost(baseUrl);
	        		((ApplicationSettingsActivity)getActivity()).restartApplication();
	            }
	        });
	        alertDialog.setNeutralButton(R.string.alert_no, new AlertDialog.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 
	            	// "No" moves the check mark back to the host in use, so the list does not show
	            	// an unapplied choice.
	            	setSelectedEnv();
	            }
	        });
	        alertDialog.show();
	}
	 
	 public void showServiceIdChangeAlert(){
		 
	        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
	        alertDialog.setTitle( R.string.application_settings_alert_title );
	        alertDialog.setMessage( R.string.application_settings_alert_message);
	        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
	        alertDialog.setNegativeButton(R.string.alert_yes, new AlertDialog.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	// The text is stored as entered, empty string included.
	            	UserProfileService.setOverrideServiceId(serviceIdEntry.getText().toString());

	        		// With a signed-in user, the cache is cleared before service details are
	        		// fetched again and recordings are synced. Without one, the screen only goes
	        		// back.
	        		if(UserProfileService.getAuthenticatedUserInfo() != null){
	        			MainApplication.invalidateCache();
		            	//initiate service blocker
		            	new GlobalServiceDetailsHolder.ServiceBlockerHandler(){

							@Override
							public void onComplete() {
								
								// Skips the restart once the activity is gone or finishing.
								// Otherwise it finishes this activity and opens
								// SubSettingsActivity on the about screen with restartBackActivity
								// set.
								if(getActivity() != null && !getActivity().isFinishing()){
									Intent settingsIntent = new Intent(getActivity(), SubSettingsActivity.class);
									settingsIntent.putExtra("fragmentId", R.layout.fragment_about_application);
									settingsIntent.putExtra("restartBackActivity", true);
									settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									getActivity().finish();
									startActivity(settingsIntent);
									getActivity().overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
								}
							}
		            		
		            	};

		            	GlobalServiceDetailsHolder.getInstance().fetchServiceDetail();
		            	RecordingService.syncRecordings();
	        		}else{
	        			getActivity().onBackPressed();
	        		}
	            }
	            
	        });
	        alertDialog.setNeutralButton(R.string.alert_no, new AlertDialog.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	// "No" puts back the stored id, or empty text, and the watcher then disables
	            	// Save again.
	            	if(UserProfileService.getOverrideServiceId() != null){
	            		serviceIdEntry.setText(UserProfileService.getOverrideServiceId());
	            	}else{
	            		serviceIdEntry.setText("");
	            	}
	            }
	        });
	        alertDialog.show();
	}
	
}
