/*
 * Lists the supported TV providers and, on a tap, gets that provider ready for login before
 * opening a login screen. When provider data comes from the server, a tap starts two requests in
 * parallel: the provider detail call and a download of the pre-login assets zip. Each request sets
 * its own flag when it finishes. Whichever finishes second calls startLoginActivity, which opens
 * either the web or the native login screen with the chosen MSOInfo. When provider data is not
 * fetched from the server, login opens straight away.
 */
package com.brivoto.totalguide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.adapters.ProviderListAdapter;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.MsoDetailHandler;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.handlers.ZipAssetsHandler;
import com.brivoto.totalguide.handlers.ZipDataHandler;
import com.brivoto.totalguide.models.MSOInfo;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;

import java.util.List;

public class DisplayProviderListActivity extends NonSlidingBaseActivity implements AdapterView.OnItemClickListener, ResponseHandler, ZipDataHandler
{
	ListView listView=null;
	TextView noProviderListed;
	View providerListLoader;
	List<MSOInfo> msoList;
	/**
	 * The two flags gate the login launch: a completed zip step and a successful detail call must
	 * both be recorded before startLoginActivity runs.
	 */
	MSOInfo selectedMSO = null;
	boolean zipCallFinished = false, msoDetailCallSucceeded = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_of_providers);
		
		providerListLoader = (View)findViewById(R.id.providerlist_loader);
		providerListLoader.setVisibility(View.VISIBLE);
		listView = (ListView) findViewById(R.id.list);
		ProviderListAdapter adapter = new ProviderListAdapter(this);
		listView.setAdapter(adapter);
		// The adapter receives scroll events only when provider data comes from the server.
		if(Constants.isGetMSOInfoFromServer)
    		listView.setOnScrollListener(adapter);
		listView.setDivider(null);
		listView.setOnItemClickListener(this);
		noProviderListed = (TextView)findViewById(R.id.noprovider);
		noProviderListed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DisplayProviderListActivity.this, DisplayNoProviderMessage.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
		listView.setEnabled(true);
		listView.setBackgroundColor(getResources().getColor(R.color.black_shade1));
		listView.invalidateViews();
		// Coming back to this list clears any provider chosen earlier; startLoginActivity sets the
		// helper's selection again for the next choice.
		SupportedMSOHelper.getInstance().setSelectedMSO(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    TextView providerLable = (TextView) view.findViewById(R.id.label);
	    providerLable.setSelected(true);	
	    view.setBackgroundColor(getResources().getColor(R.color.navy_blue));
	    MSOInfo selectedMSO = (MSOInfo) parent.getAdapter().getItem(position);
	    this.selectedMSO = selectedMSO;
	
	    if(Constants.isGetMSOInfoFromServer)
	    {
	    	// Both flags are cleared before the requests go out, so results from an earlier
	    	// selection do not count toward this one.
	    	zipCallFinished = false;
	    	msoDetailCallSucceeded = false;
	    	
			providerListLoader.setBackground(null);
			// The list stays disabled until onError or the next onResume, so another tap cannot
			// start a second pair of requests.
			listView.setEnabled(false);
			SetLoaderVisibility(View.VISIBLE);
			
			/* Call the msoDetail to get the list of assets */
			ResponseHandler rhandler = new MsoDetailHandler(this, selectedMSO.getMsoIdentifier());
			RequestService.getMsoDetail(rhandler, selectedMSO.getMsoIdentifier());
			
			/* Call the /image/preLogin.zip to get the assets zip */
			ResponseHandler assetHandler = new ZipAssetsHandler(this, selectedMSO.getMsoIdentifier());
			
			String deviceDensity = Utils.getDeviceDensity();
			String urlStr=selectedMSO.getResBaseUrl()+"/image/"+selectedMSO.getMsoIdentifier()+"/"+deviceDensity+"/preLogin.zip";
			// The zip is fetched only when isNotDownloadedForThreeDays says it is due. Otherwise
			// the zip step counts as done at once, and login waits only on the detail call.
			if(UserProfileService.isNotDownloadedForThreeDays(urlStr))
			{
				RequestService.getZippedFileFromUrl(assetHandler, urlStr); // Update the assets.
			}
			else
			{
				zipCallFinished = true;
			}				
	    }
	    else
	    {
	    	startLoginActivity();
	    }
	    providerLable.setSelected(false);
	}
	
	private void startLoginActivity(){
		// after the call to getMsoDetails and zip call finished successfully.
	    zipCallFinished = false;
    	msoDetailCallSucceeded = false;
    	String webAuthenticalUrl = SupportedMSOHelper.getInstance().msoWebAuthenticationUrlByMSOIdentifier(this.selectedMSO.getMsoIdentifier());
    	selectedMSO.setMsoNameForServer (SupportedMSOHelper.getInstance().getMSONameForServer(this.selectedMSO.getMsoIdentifier ()));
	    	Intent newIntent;
	 
	    	// A provider with a web authentication URL logs in through LoginActivityWeb; any other
	    	// provider uses LoginActivity.
	    	if(webAuthenticalUrl != null)
	    		newIntent = new Intent(this, LoginActivityWeb.class);
	    	else
	    		newIntent = new Intent(this, LoginActivity.class);
	    	
	    	newIntent.putExtra("MSOInfo", selectedMSO);
	 
		SupportedMSOHelper.getInstance().setSelectedMSO(selectedMSO);
	    startActivity(newIntent);
	    // 4 is View.INVISIBLE, so the loader is hidden once the login screen has been started.
	    SetLoaderVisibility(4);
		
	}
	
	
	/**
	 * Onclick of no provider text it will display the no provider message screen.
	 * 
	 * @param view
	 */
	public void DisplayMessage_NoProvider(View view) {
		Intent intent = new Intent(this, DisplayNoProviderMessage.class);
		startActivity(intent);
	}
	
	/**
	 * While calling onclick of the provider we have to display a loader
	 * after successfully downloading the data then we will start the intent
	 * @param visibilitystatus
	 */
	public void SetLoaderVisibility(int visibilitystatus){
		providerListLoader.setVisibility(visibilitystatus);
	}

	@Override
	public void onError(BaseResponse result) {
		// On failure the loader is hidden and the list is enabled again, so the user can choose
		// again. The alert is skipped while the activity is finishing.
		SetLoaderVisibility(4);
		if(!isFinishing()) {
			Utils.showAlert(this, MainApplication.getContext().getResources().getString(R.string.fetchMSODetailFailure)); 
		}	
		listView.setEnabled(true);
		listView.invalidateViews();
	}

	@Override
	public void onCallFinish(int rid) {
		// The zip request has ended; login starts here only if the detail call has already
		// succeeded.
		zipCallFinished = true;
		if(msoDetailCallSucceeded)
			this.startLoginActivity();
	}

	@Override
	public void onComplete(BaseResponse result) {
		// The detail call succeeded; this is ignored while finishing. Example: when the zip was
		// skipped as recent, zipCallFinished is already true, so this call opens login directly.
		if(!isFinishing()) {
			msoDetailCallSucceeded = true;
			if(zipCallFinished)
				this.startLoginActivity();
		}
	}
}
