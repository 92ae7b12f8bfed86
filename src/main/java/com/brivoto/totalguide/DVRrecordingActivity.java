package com.brivoto.totalguide;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.brivoto.totalguide.fragments.AlertFragment;
import com.brivoto.totalguide.fragments.DVREditRecordingOptionFragment;
import com.brivoto.totalguide.fragments.DVRrecordingCompletedFragment;
import com.brivoto.totalguide.fragments.DVRrecordingConflictFragment;
import com.brivoto.totalguide.fragments.DVRrecordingExistsFragment;
import com.brivoto.totalguide.fragments.DVRrecordingMissedFragment;
import com.brivoto.totalguide.fragments.DVRrecordingMovieAdvancedSettingsFragment;
import com.brivoto.totalguide.fragments.DVRrecordingProgramAdvancedSettingsFragment;
import com.brivoto.totalguide.fragments.DVRrecordingSettingsGenericFragment;
import com.brivoto.totalguide.fragments.IRecordingFragment;
import com.brivoto.totalguide.fragments.ModifyFragment;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.models.RecordOptionsDataIguide;
import com.brivoto.totalguide.models.RecordingDetail;
import com.brivoto.totalguide.models.RecordingOptionsData;
import com.brivoto.totalguide.models.RecordingOptionsDataPassport;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.ui.ExtendedTextView;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DVRrecordingActivity extends BaseActivity implements OnAlertDismissedListener, IRecordingMainActivityFragmentInterface{

	public static String FRAGTAG="CheckForFragmentPresence";
	
	//last generated request id
	private static int temp_id = -1;

	//recording option data source 
	private RecordingOptionsData dataSource;
	
	//series options
	RecordingService.SeriesOpts rOpts;
	//recording options to edit
	RecordingService.RecordingOption optionToEdit;
	
	/**
	 * Paths that the fragments can expect
	 */
	public enum UIPaths {
		ADD_RECORDING,
		VIEW_RECORDING,
		EDIT_RECORDING, 
		COMPLETED_RECORDING
	}
	
	public enum Serializables{
		PROGRAM , 
		INITPATH, 
		PROG_TYPE,
		SCHEDULED_DETAIL , 
		COMPLETED_DETAIL
	};
	
	/**
	 * constructor
	 */
	public DVRrecordingActivity() {
		super(R.string.generic);
	}

	/**
	 * Custom screen codes are negative so they cannot collide with the generated layout ids
	 * (positive) used as cases in loadContents.
	 */
	private final int COMPLETED_LAYOUT = -100;
	private final int MODIFY_SCHEDULED_ONETIME = -101;
	private final int MODIFY_SCHEDULED_SERIES = -102;
	private final int ADD_MOVIE_ADVANCED = -103;
	private final int ADD_PROGRAM_ADVANCED = -104;
	private final int EDIT_RECORDING_OPTION = -105;
	private final int CONFLICT_MODIFY_ONE_TIME = -106;
	private final int CONFLICT_MODIFY_SERIES = -107;
	private final int CONFLICT_ADD_SERIES_OF_ONE_TIME = -108;
	
	//assigned from intent extras 
	private Program theProgram = null;
	private RecordingDetail completedDetail = null;
	private RecordingDetail scheduledDetail = null;
	private GatewayDataType progType = null;
	boolean isSeriesClicked = false;

	//contains the list of recordings that conflict with this recording
	List<RecordingDetail> clashingRecordings = null;
	
	//title bar for the fragments 
	ExtendedTextView titleView = null;
	
	//flag that decides fragment on alert dismiss input
	boolean decideFragmentOnAlertDismiss = false;
		
	/**
	 * overridden function to capture when fragment is added to this activity
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Menu and alert fragments are skipped because they are not recording fragments. Any other
		// fragment attached here must implement IRecordingFragment, or the cast throws
		// ClassCastException.
		if(! ( fragment instanceof SlidingMenuList) && ! ( fragment instanceof AlertFragment) ){
			// Weak references let replaced fragments be collected. Entries are never removed, so
			// readers must skip cleared references.
			fragList.add(new WeakReference<IRecordingFragment>((IRecordingFragment)fragment));
		}
	}
	
	//log tag
	private String logTag = "ACTIVITYRECORDING";
	
	//flag to specify if conversion happens for the case where special request for one time recording
	boolean oneTimeToSeries = false;
	
	/**
	 * Get a list of active recording fragments attached to the activity
	 * @return
	 */
	private List<IRecordingFragment> getActiveFragments(){
		List<IRecordingFragment> ret = new ArrayList<IRecordingFragment> ();
		for(WeakReference<IRecordingFragment> item : fragList){
			IRecordingFragment f = null;
			if((f = item.get()) != null ){
				// A fragment being replaced can still be reachable. Skipping it keeps
				// notifications from reaching the outgoing screen.
				if(!((Fragment)f).isRemoving()){
					ret.add(f);
				}
			}
		}
		return ret;
	}
	
	boolean isMissedRecording = false;
	private int currentRequestId = -1,fragmentReqId=-1;
	
	//list of all recording fragments
	List<WeakReference<IRecordingFragment>> fragList = new ArrayList<WeakReference<IRecordingFragment>>();

	/**
	 * Returns the fragment for the request id from list of all recording  fragments
	 * @param req_id
	 * @return
	 */
	private IRecordingFragment getFragmentForRequest(int req_id){
		for(IRecordingFragment fragment: getActiveFragments()){
			if(fragment.getRequestId() == req_id){
				return fragment;
			}						
		}
		return null;
	}
	
	public void showLoader(){
		findViewById(R.id.loader).setBackground(null);
		findViewById(R.id.loader).setVisibility(View.VISIBLE);
	}

	public void hideLoader(){
		findViewById(R.id.loader).setVisibility(View.GONE);
	}

	/**
	 * Function to delete the scheduled recordings
	 */
	public void deleteExistingRecording(boolean isSeries){
		//show loader view
		showLoader();
		
		String type = "scheduled"; 
		// if option is series make differences
		if(isSeries){
			type = "series";
		}		
		RecordingDetail recording = getCurrentRecording();
		//call the recording service with deletion params
		int retReq = RecordingService.deleteExistingRecording(theProgram , currentRequestId, type , recording);
		// A -1 from the service closes the activity, since no notification will come back for this
		// request.
		if(retReq == -1){
			finish();
		}
	}

	/**
	 * function to delete completed recordings
	 * @param isSeries 
	 */
	public void deleteCompletedRecording(boolean isSeries) {
		//if recording is completed only one time deletion is possible
		if(!isSeries){
			//show loader view
			showLoader();
			
			// Only single completed recordings can be deleted. A series request does nothing and
			// shows no loader.
			String type = "completed"; 
			//call the recording service with deletion params
			int retReq = RecordingService.deleteExistingRecording(completedDetail , currentRequestId, type);
			if(retReq == -1){
				finish();
			}		
		}
		
	}

	/**
	 * Main function to delete recording based on the type of recording
	 */
	@Override
	public void deleteRecording(boolean isSeries, RecordingService.RecordingType rType, int req_id) {
		//get the request id to correspond events with notifications
		currentRequestId = req_id;
		//decide which recording to delete 
		switch(rType){
		case RecordingType_Scheduled:
			deleteExistingRecording(isSeries);
			break;
		case RecordingType_Completed:
			deleteCompletedRecording(isSeries);
			break;		
		default:
			break;
		}
	}

	/**
	 * Function to delete conflicting recordings when add/modify one time/series/specialRequest 
	 */
	@Override
	public void deleteClashingRecording(int index, int req_id){
		currentRequestId = req_id;
		showLoader();
		
		String type = "scheduled";
	
		//cancel clicked case
		if(index == 2){
			finish();			
		}
		else {
			int retReq = RecordingService.deleteExistingRecording(clashingRecordings.get(index) , currentRequestId, type);
			// If the delete is not issued, the loader is removed and conflicts are checked again
			// for the add flow.
			if(retReq == -1){
				hideLoader();	
				decideFragment(UIPaths.ADD_RECORDING);
			}
		}
	}
	
	/**
	 * Function to facilitate add recording options addition in dvr home , 
	 * shows the conflict fragment if conflicting recordings exist
	 */
	@Override
	public void addRecording(RecordingService.RecordingOpts opts, boolean isSeries, int req_id) {
		//set the current request id
		currentRequestId = req_id;
		// A null opts falls back to the options edited on the settings screens.
		if(opts == null){
			opts = rOpts;
		}
		//detectConflicts for the recording
		List<RecordingDetail> conflicts = detectConflicts();
		
		// The conflict screen needs at least two entries, since getClashingTitles reads indices 0
		// and 1. With zero or one entry the recording is added directly.
		if( conflicts.size() > 1){
			loadContents(R.layout.fragment_dvr_settings_recording_conflict);
		}
		else{
			//recording can be added so lets add it 
			//launch loader
			showLoader();	
			
			//add the recording to DVR
			if(isSeries){
				RecordingService.addSeriesRecording(theProgram, opts , currentRequestId);
			}
			else {
				RecordingService.addOneTimeRecording(theProgram, opts , currentRequestId,scheduledDetail);				
			}		
		}
			
	}

	/**
	 * Activity onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);	
		
		overridePendingTransition(R.anim.slide_in_right , R.anim.slide_in_left);
		setContentView(R.layout.activity_dvr);	
		//data source based on the current device
		if(MainApplication.isCurrentDevicePassport()){
			dataSource = new RecordingOptionsDataPassport();
			
		}else {		
			dataSource = new RecordOptionsDataIguide();
		}		
		// dataSource must be chosen before the defaults are read from it.
		rOpts = dataSource.getDefautSeriesOpts();		

		//set the title for the title bar
		titleView = (ExtendedTextView) findViewById(R.id.title_bar);
		// titleView must be assigned before decideFragment runs below, because every loadContents
		// call writes into it.
		titleView.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
		//intent data
		theProgram = (Program) getIntent().getSerializableExtra(Serializables.PROGRAM.name());
		//program type
		progType = (GatewayDataType) getIntent().getSerializableExtra(Serializables.PROG_TYPE.name());
		// All extras are read before decideFragment, which depends on them. PROGRAM must be
		// present, since theProgram.getTitle() is dereferenced right after.
		completedDetail = (RecordingDetail) getIntent().getSerializableExtra(Serializables.COMPLETED_DETAIL.name());
		scheduledDetail = (RecordingDetail) getIntent().getSerializableExtra(Serializables.SCHEDULED_DETAIL.name());
		
		// initial path from the activity intent
		UIPaths initPath = (UIPaths) getIntent().getSerializableExtra(Serializables.INITPATH.name());
				
		//decide the fragment to be loaded to accommodate conditions		
		decideFragment(initPath);	
				
		//set title with program title
		setCustomTitle(theProgram.getTitle());		
		
		findViewById(R.id.loader).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//do nothing , consume events to disallow clicks when loader is visible , onbackpress hide the loader
			}
		});
		//hide loader by default
		hideLoader();
	}
	
	@Override
	public void finish() {		
		
		super.finish();
		overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
	}

	/**
	 * Generate a random request id
	 * @return
	 */
	@Override
	public int genRequestId() {
		// Returns a value in 0..299 that differs only from the id generated just before it.
		// temp_id is static, so the check spans every instance of this activity; ids issued
		// earlier than the previous one can repeat. -1 is never returned, so it stays free to mean
		// "no id" in the receiver.
		Random randomGenerator = new Random();
		int id = 0;
		do {
			 id = randomGenerator.nextInt(300);
		} while (temp_id == id  );
		temp_id = id;
		return id;
	}

	
	/**
	 * Function called when alert is dismissed
	 */
	@Override
	public void onAlertDismiss() {
		
		// The flag is cleared first, so each success alert triggers doContinue at most once.
		if(decideFragmentOnAlertDismiss){
			decideFragmentOnAlertDismiss = false;
			IRecordingFragment fragment = getFragmentForRequest(fragmentReqId);
			if( fragment != null && fragment instanceof DVRrecordingConflictFragment){
				DVRrecordingConflictFragment tempclashfrag = (DVRrecordingConflictFragment) fragment;
				tempclashfrag.doContinue();
			}
		}
	}
	
	/**
	 * overridden onResume function
	 */
	@Override
	public void onResume() {		
		//register the notifications received on this activity when its on foreground
		//call the super class implementation first
		super.onResume();
		// The receiver is registered only while the activity is in the foreground and is
		// unregistered in onPause. Results broadcast while paused are not delivered here.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter(RecordingService.IntentTypes.RECORDING_ACTIONS.name()));
	}

	/**
	 * Overriden onPause
	 */
	@Override
	public void onPause() {
		
		//unregister the observers on this activity
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		//call super implementation at the end
		super.onPause();
	}
	// Broadcast receiver for receiving status updates from the Service class
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		
		//intent handler
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Extract data included in the Intent
			hideLoader();
			// Broadcasts without a req_id are ignored entirely, although the loader has already
			// been hidden above.
			int req_id = intent.getIntExtra("req_id", -1);
			if(req_id != -1){
				// Remembered so onAlertDismiss can find the conflict fragment after the alert
				// raised below is closed.
				fragmentReqId = req_id;
				// Only fragments that are still attached and not being removed are matched. A
				// notification for a replaced or destroyed fragment finds null and is logged as
				// stale.
				IRecordingFragment requestingFragment = getFragmentForRequest(req_id);
				RecordingService.Notifications type = (RecordingService.Notifications) intent.getSerializableExtra("type");
				switch(type){						
				case SUCCESS:
					if(requestingFragment != null){
						LogService.d(logTag , "Recording actions success");
						//check before finishing the activity , if this fragment is being actively showed to user
						if(((Fragment)requestingFragment).isVisible()){					
							// After a clash is deleted the activity stays open. The conflict
							// fragment's doContinue runs only once the user dismisses the success
							// alert.
							if(requestingFragment instanceof DVRrecordingConflictFragment){								
								decideFragmentOnAlertDismiss = true;
								String progTitle = intent.getStringExtra("successMessage");
								Utils.showAlert(DVRrecordingActivity.this, getResources().getString(R.string.recording_success_delete_scheduled)+": "+progTitle);
							}
							else {
								finish();
							}
						}
						// Runs even when finish() was just called, so the fragment must tolerate
						// an update while the activity is closing.
						requestingFragment.updateStateOnSuccess();
					}
					else{
						//else the success notification is stale which belongs to fragment requesting is destroyed
						LogService.d(logTag , "Stale success notification received");
					}
					break;
				case FAILURE:
					if(requestingFragment != null){
						LogService.e(logTag , "Recording actions failure");
						//show the alert for user to interact clearly
						if(((Fragment)requestingFragment).isVisible() && ! isFinishing()){
							Utils.showAlert(DVRrecordingActivity.this, intent.getStringExtra("errorMsg"));		
						}
						requestingFragment.updateStateOnFailure();
					}
					else{
						//else the failure notification is stale which belongs to fragment requesting is destroyed						
						LogService.e(logTag , "Stale failure notification received");
					}
					break;			
				default:
					LogService.d(logTag , "Some un handled notification");
					break;			
				}				
			}
		}
	};
	/**
	 * function to select the layout
	 * @param path
	 */
	public void decideFragment(UIPaths path) {
		
		// INITPATH must be present in the intent, since switching on a null enum throws
		// NullPointerException.
		switch(path){	
		case ADD_RECORDING:
			//check for conflicts with the new recording
			if(detectConflicts().size() > 1){			
				loadContents(R.layout.fragment_dvr_settings_recording_conflict);
			}
			else{
				loadContents(R.layout.fragment_dvr_settings_view);
			}
			break;		
		case VIEW_RECORDING:
			// Bumped or skipped recordings open the missed screen instead of the normal settings
			// home.
			if(RecordingService.isBumpedRecording(getCurrentRecording())||
				RecordingService.isSkippedRecording(getCurrentRecording())){
				loadContents(R.layout.fragment_dvr_missed_rec);
			}else{
				loadContents(R.layout.fragment_dvr_settings_home);
			}
			break;		
		case EDIT_RECORDING:
			// A program with no series id is treated like a movie and gets the movie settings.
			if(progType == GatewayDataType.GatewayDataType_MOVIE || theProgram.getSeriesId()==null){
				loadContents(ADD_MOVIE_ADVANCED);
			}
			else if ( progType == GatewayDataType.GatewayDataType_TV ){					
				loadContents(ADD_PROGRAM_ADVANCED);
			}
		break;
		case COMPLETED_RECORDING:
			loadContents(COMPLETED_LAYOUT);
			break;
		default:
			break;
		}
	}

	
	@Override
	public void loadFragmentForEditRecordingAfterSchedule(boolean isSeries) {		
		this.isSeriesClicked = isSeries;
		//launch modify fragment
		loadContents(R.layout.fragment_modify_recording_only_delete);
	}
	
	private boolean disableStartTime(){		
		if(getCurrentRecording() == null){
			return false;
		}
		// The recording really starts at start time minus the start offset. For example, a 20:00
		// start with a 5 minute offset begins at 19:55 (5*60*1000 = 300000 ms earlier). At 19:56
		// the delta is negative and the start time is locked.
		Long nowTime = DateTimeUtility.utcNow().getTime();
		Long recStartTime = scheduledDetail.getStartTime().getTime() - (scheduledDetail.getStartOffsetMinutes().intValue()*60*1000);
		Long delta = recStartTime - nowTime;
		
		return delta <= 0;
		
	}
	
	private boolean isPartOfSeries(){
		boolean isPartOfSeries = false;
		
		if(theProgram != null){
			RecordingDetail recordingDetail = getCurrentRecording();
			RecordingDetail seriesRecordingDetail = null;
			if(recordingDetail != null){
				seriesRecordingDetail = RecordingService.getSeriesRecordingFor(recordingDetail);
			} 		
			if(recordingDetail != null
					&& seriesRecordingDetail != null	
					&& recordingDetail.getRecordingType() != null
					&& recordingDetail.getRecordingType().equalsIgnoreCase(RecordingDetail.RecordingTypes.SERIES.name())
					){
				isPartOfSeries = true;
			}
		}
		
		return isPartOfSeries;
	}
	
	private boolean canRecordEntireSeries(){
		boolean canRecordEntireSeries = false;
		boolean isAlreadyOfSeriesType = false;
		RecordingDetail recordingDetail = getCurrentRecording();	
		if(recordingDetail != null  
				&& recordingDetail.getRecordingType() != null
				&& recordingDetail.getRecordingType().equalsIgnoreCase(RecordingDetail.RecordingTypes.SERIES.name())
				){
			isAlreadyOfSeriesType = true;			
		}		
		if(progType == GatewayDataType.GatewayDataType_TV  && 
				!Utils.isEmpty(theProgram.getSeriesId()) &&
				!isAlreadyOfSeriesType ){
			canRecordEntireSeries = true;
		}
		return canRecordEntireSeries;
	}
	
	
	private String[] getClashingTitles(){
		// This also stores clashingRecordings, which deleteClashingRecording indexes later. The
		// conflict fragment must therefore be loaded before any clash is deleted.
		clashingRecordings = detectConflicts();
		String[] clashings;
		// The titles are ordered as the two clashing programs, then this program. The conflict
		// fragment's index follows this order.
		clashings = new String[] {
				clashingRecordings.get(0).getProgram().getTitle(),
				clashingRecordings.get(1).getProgram().getTitle(),
				theProgram.getTitle()
		};
		return clashings;
	}
	
	/**
	 * Function to load proper fragment to the fragment container in activity
	 * @param layoutId
	 */
	public void loadContents(int layoutId) {

		Fragment loadFragment = null;		
		Bundle args = new Bundle();
		titleView.setText(getResources().getString(R.string.recording_title_settings));
		// Every call first resets the title, even when a case below returns without loading a
		// fragment.
		switch (layoutId) {
		case CONFLICT_ADD_SERIES_OF_ONE_TIME:	
			LogService.d(logTag,"Loading conflict fragment for add series");
			String[] clashings = getClashingTitles();			
			args.putSerializable("titles", clashings);
			args.putBoolean("modify", false); 
			args.putBoolean("oneTime", false);
			loadFragment = DVRrecordingConflictFragment.newInstance();
			break;
		
		case CONFLICT_MODIFY_SERIES:
			LogService.d(logTag,"Loading conflict fragment for modify series");
			clashings = getClashingTitles();
			args.putSerializable("titles", clashings);
			args.putBoolean("modify", true); 
			args.putBoolean("oneTime", false);
			loadFragment = DVRrecordingConflictFragment.newInstance();
			break;		
		case CONFLICT_MODIFY_ONE_TIME:
			LogService.d(logTag,"Loading conflict fragment for modify one time");
			clashings = getClashingTitles();
			args.putSerializable("titles", clashings);
			args.putBoolean("modify", true); 
			args.putBoolean("oneTime", true);
			loadFragment = DVRrecordingConflictFragment.newInstance();
			break;
		case EDIT_RECORDING_OPTION:
			loadFragment = DVREditRecordingOptionFragment.newInstance();			
			args.putSerializable("optionToEdit", optionToEdit);	
			break;
		case ADD_PROGRAM_ADVANCED:
			LogService.d(logTag,"Loading program fragment ");
			//set the series for ids
			args.putSerializable("series", theProgram.getSeriesId());
			loadFragment = DVRrecordingProgramAdvancedSettingsFragment.newInstance();
			break;
		case ADD_MOVIE_ADVANCED:
			LogService.d(logTag,"Loading movie fragment ");
			loadFragment = DVRrecordingMovieAdvancedSettingsFragment.newInstance();
			break;
		case MODIFY_SCHEDULED_SERIES:
			RecordingDetail existingSeriesRec = null;
			// The series options are copied from the series recording that owns the current one.
			// Without it, the screen is left unchanged.
			if(getCurrentRecording() != null ){
				existingSeriesRec = RecordingService.getSeriesRecordingFor(getCurrentRecording());
			}
			if(existingSeriesRec != null){
				// rOpts is replaced by a copy of the stored options. Edits made on this screen are
				// compared against the stored ones in modifyRecording.
				rOpts = new RecordingService.SeriesOpts(existingSeriesRec.getRecordingOpts());
				loadFragment = DVRrecordingSettingsGenericFragment.newInstance();
				args.putSerializable("viewOption", DVRrecordingSettingsGenericFragment.RECORDING_SETTINGS_VIEW.ONLY_SERIES);
				args.putBoolean("modify", true); 
				args.putBoolean("disableStartTime", disableStartTime());
			}	
			else{
				return;
			}
			break;
		case MODIFY_SCHEDULED_ONETIME:	
			RecordingDetail existingRec = getCurrentRecording();
			if(existingRec != null){			
				rOpts = new RecordingService.SeriesOpts(existingRec.getRecordingOpts());
				loadFragment = DVRrecordingSettingsGenericFragment.newInstance();
				args.putSerializable("viewOption", DVRrecordingSettingsGenericFragment.RECORDING_SETTINGS_VIEW.ONLY_ONE_TIME);
				args.putBoolean("modify", true); 
				args.putBoolean("disableStartTime", disableStartTime());
			}
			else{
				return;
			}
			break;
		case COMPLETED_LAYOUT:
			LogService.d(logTag,"Loading completed recording fragment ");
			loadFragment = DVRrecordingCompletedFragment.newInstance();
			args.putSerializable("program", theProgram);
			break;
		case R.layout.fragment_dvr_settings_view:
			LogService.d(logTag,"Loading view fragment ");
			// The view screen always starts from the device defaults, dropping earlier edits to
			// rOpts.
			rOpts = dataSource.getDefautSeriesOpts();
			loadFragment = DVRrecordingSettingsGenericFragment.newInstance();	
			// oneTimeToSeries is consumed here, so it applies only to the next load of this
			// screen.
			if(oneTimeToSeries){
				args.putSerializable("viewOption", DVRrecordingSettingsGenericFragment.RECORDING_SETTINGS_VIEW.ONLY_SERIES);
				oneTimeToSeries = false;
			} else if(progType == GatewayDataType.GatewayDataType_MOVIE || theProgram.getSeriesId()==null){
				args.putSerializable("viewOption", DVRrecordingSettingsGenericFragment.RECORDING_SETTINGS_VIEW.ONLY_ONE_TIME);
			}
			else {
				args.putSerializable("viewOption", DVRrecordingSettingsGenericFragment.RECORDING_SETTINGS_VIEW.ONE_TIME_WITH_SWITCH);				
			}
			break;
		case R.layout.fragment_dvr_settings_home:
			LogService.d(logTag,"Loading recording exist fragment ");
			loadFragment = DVRrecordingExistsFragment.newInstance();					
			args.putSerializable("program", theProgram);
			args.putSerializable("isPartOfSeries",isPartOfSeries());
			args.putSerializable("canRecordEntireSeries", canRecordEntireSeries());
			break;
		case R.layout.fragment_dvr_settings_recording_conflict:
			LogService.d(logTag,"Loading conflict fragment ");
			clashings = getClashingTitles();
			args.putSerializable("titles", clashings);
			loadFragment = DVRrecordingConflictFragment.newInstance();
			break;
		case R.layout.fragment_modify_recording_only_delete:
			LogService.d(logTag,"Loading recording modify fragment");
			loadFragment = ModifyFragment.newInstance();
			args.putSerializable("isSeries", isSeriesClicked);
			break;
		case R.layout.fragment_dvr_missed_rec:
			LogService.d(logTag,"Loading missed rec fragment ");
			isMissedRecording = true;
			loadFragment = DVRrecordingMissedFragment.newInstance();
			RecordingDetail rec = getCurrentRecording();
			if(RecordingService.isBumpedRecording(rec)){
				args.putSerializable("isBumped", true);
			}else{
				args.putSerializable("isBumped", false);
			}
			args.putSerializable("isPartOfSeries", isPartOfSeries());
			args.putSerializable("canRecordEntireSeries", canRecordEntireSeries());
			break;
		default:
			break;
		}
		if(loadFragment != null){
			loadFragment.setArguments(args);
			FragmentManager fragmentManager = this.getFragmentManager();
			boolean addToBackStack = false;
			// The first fragment is not put on the back stack, so Back from it closes the
			// activity. Each later screen is stacked, so Back returns to the previous one.
			if( fragmentManager.findFragmentByTag(FRAGTAG) != null){
				//if found then add to back stack
				addToBackStack = true;
			}			
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_right_fragment, R.anim.slide_out_left_fragment
					, R.anim.slide_in_left_fragment , R.anim.slide_out_right_fragment);
			transaction.replace(R.id.activity_dvr_container, loadFragment , FRAGTAG);
			if(addToBackStack){
				transaction.addToBackStack(null);
			}
			transaction.commit();
		}
	}

	@Override
	public void setTabBarTitle(int titleId) {
			
		titleView.setText(getResources().getString(titleId));
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 * hide the loader on back button pressed by user
	 */
	@Override
	public void onBackPressed() {
		// Back always removes the loader, so the user can leave while a request is pending. Its
		// notification may still arrive afterwards.
		hideLoader();
		super.onBackPressed();
	}

	/**
	 * function to load the advanced settings fragment before scheduling
	 */
	@Override
	public void loadFragmentForEditRecordingBeforeSchedule() {
		//launch edit recording fragment
		decideFragment(UIPaths.EDIT_RECORDING);
	}

	@Override
	public RecordingOptionsData getDataSource() {
		return dataSource;
	}
	
	@Override
	public void loadFragmentForAddRecording(boolean detectConflict){
		if(detectConflict){
			//show if there are conflicts for the recordings at the time
			decideFragment(UIPaths.ADD_RECORDING);
		}
		else{
			//if no conflict assumed , just load the view recording options fragment
			loadContents(R.layout.fragment_dvr_settings_view);
		}
	}
	
	
	@Override
	public void modifyRecording(boolean modifySeries,int req_id) {
		
		currentRequestId = req_id;
		//detectConflicts for the recording
		List<RecordingDetail> conflicts = detectConflicts();
		
		if( conflicts.size() > 1){
			if(modifySeries){				
				loadContents(CONFLICT_MODIFY_SERIES);
			}
			else {								
				loadContents(CONFLICT_MODIFY_ONE_TIME);
			}
		}
		else {
			//launch loader
			showLoader();
			RecordingDetail recDetail = null;
			if(modifySeries){
				if(getCurrentRecording() != null){
					recDetail = RecordingService.getSeriesRecordingFor(getCurrentRecording() );
				}
				// The service is called only when the series options differ from the stored ones,
				// or when no series recording exists. Otherwise the activity just closes.
				if(recDetail == null || !recDetail.getRecordingOpts().equals(rOpts)){
					RecordingService.modifySeriesRecording(recDetail, theProgram.getSeriesId(), rOpts, currentRequestId);
				}
				else{
					//modification not needed
					finish();
				}
			}
			else {
				recDetail = getCurrentRecording();
				// A missed recording is always resent, even when its options are unchanged.
				if(isMissedRecording || recDetail == null || !recDetail.getRecordingOpts().equals(rOpts)){
					RecordingService.modifyOneTimeRecording(recDetail, rOpts, currentRequestId);					
				}
				else{
					//modification not needed
					finish();
				}
			}
		}
	}

	@Override
	public void loadFragmentForEditRecordingBeforeSchedule(RecordingService.RecordingOption option, boolean isSeries) {		
		this.optionToEdit = option;
		this.isSeriesClicked = isSeries;
		//launch edit recording option fragment
		loadContents(EDIT_RECORDING_OPTION);
	}
	
	@Override
	public void loadFragmentForAddSeriesOfOneTimeRecording() {
		//show if there are conflicts for the recording at the time
		
		List<RecordingDetail> conflicts = detectConflicts();
		if( conflicts.size() > 1){
			//handle conflicts
			loadContents(CONFLICT_ADD_SERIES_OF_ONE_TIME);
		}
		else{
			//set the oneTime to series conversion flag to true
			oneTimeToSeries = true;
			//handle modify series with no conflicts
			loadContents(R.layout.fragment_dvr_settings_view);
		}
	}

	@Override
	public void loadFragmentForModifyRecording(boolean modifySeries) {
		if(modifySeries){
			List<RecordingDetail> recordings = detectConflicts();
			if(recordings.size() > 1 ){
				loadContents(CONFLICT_MODIFY_SERIES);
			}
			else{
				loadContents(MODIFY_SCHEDULED_SERIES);
			}
		}
		else{
			modifyOneTime();
		}
	}

	private void modifyOneTime() {
		List<RecordingDetail> recordings = detectConflicts();
		if(recordings.size() > 1){
			loadContents(CONFLICT_MODIFY_ONE_TIME);
		}
		else{
			loadContents(MODIFY_SCHEDULED_ONETIME);
		}
	}


	@Override
	public RecordingOptionsData.RecordingStringidObjectvalueTuple getRecordingOptionValue(
			RecordingService.RecordingOption option) {
		return dataSource.getRecordingOptionTuple(rOpts, option);
	}


	@Override
	public void updateRecordingOption(RecordingService.RecordingOption option,
			RecordingOptionsData.RecordingStringidObjectvalueTuple valueMap) {
		dataSource.updateRecordingOptionObject(rOpts,option,valueMap);		
	}
	
	private RecordingDetail getCurrentRecording(){
		// The lookup result is cached in scheduledDetail. A found recording is never refetched,
		// while a null result is looked up again on every call.
		if(scheduledDetail == null )
			scheduledDetail =  RecordingService.getRecordingFor(theProgram);
		
		return scheduledDetail;
	}

	@Override
	public void loadFragmentForViewEpisodes() {
		//no use of this function for program activity
	}

	private List<RecordingDetail> detectConflicts() {
		// Conflicts are checked against the existing recording when there is one, otherwise
		// against the program itself.
		List<RecordingDetail> clashings = getCurrentRecording() != null ? 
				RecordingService.detectConflictingRecordings(getCurrentRecording()) : 
				RecordingService.detectConflictingRecordings(theProgram);
		return clashings;
	}

	@Override
	public void modifyOneTimeWithWillRecordFalse(int req_id) {
		currentRequestId = req_id;
		showLoader();
		// This uses the same false-flag lookup as isExistingRecordingWithWillRecordFalse, so it
		// targets the recording that method reports.
		RecordingDetail recDetail = RecordingService.getRecordingFor(theProgram,false);
		RecordingService.modifyOneTimeRecording(recDetail, rOpts, currentRequestId);		
	}

	@Override
	public boolean isExistingRecordingWithWillRecordFalse() {
		RecordingDetail recDetail = RecordingService.getRecordingFor(theProgram,false);
		return recDetail == null ? false : true;
	}
}
