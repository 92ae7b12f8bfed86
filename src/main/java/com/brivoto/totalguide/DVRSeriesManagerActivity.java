/*
 * Activity that manages an existing DVR series recording. onCreate reads the scheduled and
 * completed RecordingDetail extras, chooses a recording-options data source by device type and
 * opens the series manager fragment. Hosted fragments call back through the interface methods.
 * These methods check for conflicts through RecordingService and then either swap fragments with
 * loadContents or start a RecordingService request tagged with a request id while the loader
 * shows. While the activity is resumed, results arrive as local broadcasts. The receiver matches
 * each req_id to an attached fragment through weak references and then finishes, shows an alert or
 * notifies that fragment. The methods share rOpts, theSeries, scheduledDetail, clashingRecordings
 * and several one-shot flags.
 */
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
import com.brivoto.totalguide.fragments.DVRSeriesManagerFragment;
import com.brivoto.totalguide.fragments.DVRSeriesManagerViewEpisodesFragment;
import com.brivoto.totalguide.fragments.DVRrecordingCompletedFragment;
import com.brivoto.totalguide.fragments.DVRrecordingConflictFragment;
import com.brivoto.totalguide.fragments.DVRrecordingExistsFragment;
import com.brivoto.totalguide.fragments.DVRrecordingMissedFragment;
import com.brivoto.totalguide.fragments.DVRrecordingMovieAdvancedSettingsFragment;
import com.brivoto.totalguide.fragments.DVRrecordingProgramAdvancedSettingsFragment;
import com.brivoto.totalguide.fragments.DVRrecordingSettingsGenericFragment;
import com.brivoto.totalguide.fragments.DVRrecordingSettingsGenericFragment.RECORDING_SETTINGS_VIEW;
import com.brivoto.totalguide.fragments.IRecordingFragment;
import com.brivoto.totalguide.fragments.ModifyFragment;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.models.RecordOptionsDataIguide;
import com.brivoto.totalguide.models.RecordingDetail;
import com.brivoto.totalguide.models.RecordingDetail.RecordingTypes;
import com.brivoto.totalguide.models.RecordingOptionsData;
import com.brivoto.totalguide.models.RecordingOptionsData.RecordingStringidObjectvalueTuple;
import com.brivoto.totalguide.models.RecordingOptionsDataPassport;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.RecordingService.IntentTypes;
import com.brivoto.totalguide.services.RecordingService.Notifications;
import com.brivoto.totalguide.services.RecordingService.RecordingOption;
import com.brivoto.totalguide.services.RecordingService.RecordingOpts;
import com.brivoto.totalguide.services.RecordingService.RecordingType;
import com.brivoto.totalguide.services.RecordingService.SeriesOpts;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.ui.ExtendedTextView;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DVRSeriesManagerActivity extends BaseActivity implements IRecordingMainActivityFragmentInterface, OnAlertDismissedListener{

	/**
	 * Tag given to every fragment placed by loadContents. A replace only goes on the back stack
	 * when a fragment with this tag is already present, so the first fragment is never stacked and
	 * back from it leaves the activity.
	 */
	public static String FRAGTAG = "CheckForFragmentPresence";

	public enum UIPaths {
		ADD_RECORDING, VIEW_RECORDING, EDIT_RECORDING, COMPLETED_RECORDING
	}

	public enum Serializables {
		PROGRAM, INITPATH, PROG_TYPE, SCHEDULED_DETAIL, COMPLETED_DETAIL
	}

	private RecordingOptionsData dataSource;
	RecordingOption optionToEdit;

	/**
	 * Negative pseudo-ids for screens that have no layout of their own. They share the
	 * loadContents switch with R.layout ids, which are positive, so the cases cannot collide.
	 */
	private final int COMPLETED_LAYOUT = -100;
	private final int MODIFY_SCHEDULED_ONETIME  = -101;
	private final int MODIFY_SCHEDULED_SERIES = -102;
	private final int ADD_MOVIE_ADVANCED = -103;
	private final int ADD_PROGRAM_ADVANCED = -104;
	private final int EDIT_RECORDING_OPTION = -105;
	private final int CONFLICT_MODIFY_ONE_TIME = -106;
	private final int CONFLICT_MODIFY_SERIES = -107;
	private final int CONFLICT_ADD_SERIES_OF_ONE_TIME = -108;
	private final int VIEW_EPISODES_SERIES = -109;
	private Program theSeries = null;
	private RecordingDetail completedDetail = null;
	private RecordingDetail scheduledDetail = null;
	private GatewayDataType progType = null;
	/**
	 * Options the user is editing. loadContents resets them to defaults or copies them from an
	 * existing recording, getRecordingOptionValue and updateRecordingOption read and write them,
	 * and add and modify requests send them to RecordingService.
	 */
	SeriesOpts rOpts;

	/**
	 * Comes from the intent extra and defaults to 0; disableStartTime only compares times when
	 * this is non-zero.
	 */
	private int numberOfEpisodes = 0;
	boolean isSeriesClicked = false;

	/**
	 * Filled by getClashingTitles; deleteClashingRecording indexes into it, so a conflict screen
	 * must have been loaded first.
	 */
	List<RecordingDetail> clashingRecordings = null;

	ExtendedTextView titleView = null;
	/**
	 * Set when a conflict fragment's request succeeds and consumed once by onAlertDismiss, so the
	 * next step waits until the user dismisses the success alert.
	 */
	boolean decideFragmentOnAlertDismiss = false;

	private String logTag = "SERIESMANAGER";

	public DVRSeriesManagerActivity() {
		super(R.string.generic);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_in_left);
		setContentView(R.layout.activity_dvr);

		//set default values for recording options
		if (MainApplication.isCurrentDevicePassport()) {
			dataSource = new RecordingOptionsDataPassport();
		} else {
			dataSource = new RecordOptionsDataIguide();
		}

		// Defaults come from whichever data source was chosen above, so the starting options
		// differ by device type.
		rOpts = dataSource.getDefautSeriesOpts();
		titleView = (ExtendedTextView) this.findViewById(R.id.title_bar);
		titleView.setBackgroundColor(ThemeService
				.getColor(R.color.navy_blue));


		Intent startIntent = getIntent();
		scheduledDetail = (RecordingDetail) startIntent
				.getSerializableExtra(Serializables.SCHEDULED_DETAIL.name());

		completedDetail = (RecordingDetail) startIntent
				.getSerializableExtra(Serializables.COMPLETED_DETAIL.name());

		// The program is taken from the scheduled detail, so the SCHEDULED_DETAIL extra is
		// required; without it this line throws a NullPointerException.
		theSeries = scheduledDetail.getProgram();
		numberOfEpisodes = getIntent().getIntExtra("numberOfEpisodes", 0);

		// titleView must already be looked up because loadContents sets its text before choosing a
		// fragment.
		loadContents(R.layout.fragment_dvr_series_manager);
		setCustomTitle(theSeries.getTitle());
		this.hideLoader();
	}

	/**
	 * currentRequestId holds the last id a fragment passed in; fragmentReqId holds the last id
	 * received in a broadcast and is what onAlertDismiss uses to find the conflict fragment.
	 */
	private int currentRequestId = -1;
	private int fragmentReqId = -1;

	@Override
	public void onPause() {
		// Pairs with the registration in onResume; broadcasts sent while the activity is paused
		// are not delivered to this receiver.
		LocalBroadcastManager
		.getInstance(this)
		.unregisterReceiver(mMessageReceiver);
		super.onPause();
	}


	@Override
	public void onResume() {

		super.onResume();
		LocalBroadcastManager
		.getInstance(this)
		.registerReceiver(mMessageReceiver,
				new IntentFilter(
						IntentTypes.RECORDING_ACTIONS
						.name()));
	}

	@Override
	public void onBackPressed() {
		this.hideLoader();
		super.onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_out_left,
				R.anim.slide_out_right);
	}

	/*
	 * Listener for the events broadcast from the recording service
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The loader is hidden for every broadcast on this action, including ones with no
			// req_id and stale ones.
			DVRSeriesManagerActivity.this.hideLoader();
			int req_id = intent.getIntExtra("req_id", -1);
			// A missing req_id reads as -1 and the broadcast is ignored beyond hiding the loader.
			if (req_id != -1) {
				fragmentReqId = req_id;
				// A null result means no attached, non-removing fragment owns this id, and the
				// notification is logged as stale.
				IRecordingFragment requestingFragment = getFragmentForRequest(req_id);
				switch ((Notifications) intent
						.getSerializableExtra("type")) {
				case SUCCESS:
					if (requestingFragment != null) {
						LogService.d(logTag, "Recording actions success");

						if (requestingFragment != null && ((Fragment)requestingFragment).isVisible()) {
							// A conflict fragment does not finish the activity here; the alert is
							// shown and onAlertDismiss later calls doContinue. Every other visible
							// fragment except the episodes list ends the activity.
							if (requestingFragment instanceof DVRrecordingConflictFragment) {
								decideFragmentOnAlertDismiss = true;
								String progTitle = intent.getStringExtra("successMessage");
								Utils.showAlert(DVRSeriesManagerActivity.this, 
										getResources().getString(R.string.recording_success_delete_scheduled) + ": " + progTitle);

							} else if (!(requestingFragment instanceof DVRSeriesManagerViewEpisodesFragment))
								finish();
						}
						// Runs even when finish() was just called, because finish only schedules
						// the activity's teardown.
						requestingFragment.updateStateOnSuccess();
					} else {
						LogService.d(logTag, "Stale success notification received");

					}
					break;
				case FAILURE:
					if (requestingFragment != null) {
						LogService.e(logTag, "Recording actions failure");
						// The error alert is skipped when the fragment is hidden or the activity
						// is already finishing, but the fragment is still told about the failure.
						if ((requestingFragment != null &&((Fragment)requestingFragment).isVisible()) && !DVRSeriesManagerActivity.this.isFinishing()) {
							Utils.showAlert(DVRSeriesManagerActivity.this,
									intent.getStringExtra("errorMsg"));
						}
						requestingFragment.updateStateOnFailure();
					}else {
						LogService.e(logTag, "Stale failure notification received");

					}

					break;
				default:
					LogService.d(logTag, "Some un handled notification");
					break;
				}
			}

		}
	};


	/**
	 * Maps a layout id or a pseudo-id to a fragment and its arguments, then replaces the
	 * container. An unmatched id, or a modify case with no existing recording, loads nothing, yet
	 * the title has already been reset to the settings title.
	 */
	public void loadContents(int fragmentId) {
		Fragment loadFragment = null;
		Bundle args = new Bundle();

		titleView.setText(getResources().getString(R.string.recording_title_settings));

		switch (fragmentId) {
		case  VIEW_EPISODES_SERIES:
			LogService.d(logTag, "Loading series manager view episodes fragment ");
			loadFragment = DVRSeriesManagerViewEpisodesFragment.newInstance();
			args.putString("externalSeriesRecordingId", scheduledDetail.getExternalSeriesRecordingId());
			break;
		case CONFLICT_ADD_SERIES_OF_ONE_TIME:
			LogService.d(logTag, "Loading conflict fragment for add series");
			String[] clashings = getClashingTitles();
			args.putSerializable("titles", clashings);
			args.putBoolean("modify", false);
			args.putBoolean("oneTime", false);
			loadFragment = DVRrecordingConflictFragment.newInstance();
			break;

		case CONFLICT_MODIFY_SERIES:
			LogService.d(logTag, "Loading conflict fragment for modify series");
			clashings = getClashingTitles();
			args.putSerializable("titles", clashings);
			args.putBoolean("modify", true);
			args.putBoolean("oneTime", false);
			loadFragment = DVRrecordingConflictFragment.newInstance();
			break;

		case CONFLICT_MODIFY_ONE_TIME:
			LogService.d(logTag, "Loading conflict fragment for modify one time");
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
		case COMPLETED_LAYOUT:
			LogService.d(logTag, "Loading completed recording fragment ");
			loadFragment = DVRrecordingCompletedFragment.newInstance();
			args.putSerializable("program",theSeries);
			break;

		case R.layout.fragment_dvr_settings_home:
			LogService.d(logTag, "Loading recording exist fragment ");
			loadFragment = DVRrecordingExistsFragment.newInstance();
			args.putSerializable("program",theSeries);
			args.putSerializable("isPartOfSeries", isPartOfSeries());
			args.putSerializable("canRecordEntireSeries", canRecordEntireSeries());
			break;

		// Copies the existing one-time recording's options into rOpts so the settings fragment
		// edits the current values instead of defaults.
		case MODIFY_SCHEDULED_ONETIME:
			RecordingDetail existingRec = getCurrentRecording();
			if(existingRec != null){
				rOpts = new SeriesOpts(existingRec.getRecordingOpts());
				loadFragment = DVRrecordingSettingsGenericFragment.newInstance();
				args.putSerializable("viewOption", RECORDING_SETTINGS_VIEW.ONLY_ONE_TIME);
				args.putBoolean("modify", true);
				args.putBoolean("disableStartTime", disableStartTime());
			}else{
				return;
			}
			break;

		// Same as the one-time case, but the options come from the series recording that the
		// current recording belongs to.
		case MODIFY_SCHEDULED_SERIES:
			RecordingDetail existingSeriesRec = null;
			if(getCurrentRecording() != null){
				existingSeriesRec = RecordingService.getSeriesRecordingFor(getCurrentRecording());
			}
			if(existingSeriesRec != null){
				rOpts = new SeriesOpts(existingSeriesRec.getRecordingOpts());
				loadFragment = DVRrecordingSettingsGenericFragment.newInstance();
				args.putSerializable("viewOption", RECORDING_SETTINGS_VIEW.ONLY_SERIES);
				args.putBoolean("modify", true);
				args.putBoolean("disableStartTime", disableStartTime());
			}else{
				return;
			}
			break;

		case R.layout.fragment_dvr_settings_view:
			LogService.d(logTag, "Loading view fragment ");
			// Adding always starts from default options, discarding any earlier edits to rOpts.
			rOpts = dataSource.getDefautSeriesOpts();
			loadFragment = DVRrecordingSettingsGenericFragment.newInstance();

			// oneTimeToSeries is a one-shot flag set by loadFragmentForAddSeriesOfOneTimeRecording
			// and cleared here, so only the next settings view shows series-only options.
			if (oneTimeToSeries) {
				args.putSerializable("viewOption", RECORDING_SETTINGS_VIEW.ONLY_SERIES);
				oneTimeToSeries = false;
			} else  {
				// The one-time/series switch is offered only when the program is not a movie and
				// has a series id; otherwise only one-time options appear.
				if (progType != GatewayDataType.GatewayDataType_MOVIE 
						&& theSeries.getSeriesId() != null) {
					args.putSerializable("viewOption", RECORDING_SETTINGS_VIEW.ONE_TIME_WITH_SWITCH);
				} else {
					args.putSerializable("viewOption", RECORDING_SETTINGS_VIEW.ONLY_ONE_TIME);
				}
			}
			break;

		case R.layout.fragment_modify_recording_only_delete:
			LogService.d(logTag, "Loading recording modify fragment");
			loadFragment = ModifyFragment.newInstance();
			args.putSerializable("isSeries", isSeriesClicked);
			break;

		case ADD_MOVIE_ADVANCED:
			LogService.d(logTag, "Loading movie fragment ");
			loadFragment = DVRrecordingMovieAdvancedSettingsFragment.newInstance();
			break;
		case ADD_PROGRAM_ADVANCED:
			LogService.d(logTag, "Loading program fragment ");
			args.putSerializable("series", theSeries.getSeriesId());
			loadFragment = DVRrecordingProgramAdvancedSettingsFragment.newInstance();
			break;
		case R.layout.fragment_dvr_settings_recording_conflict:
			LogService.d(logTag, "Loading conflict fragment ");
			clashings = getClashingTitles();
			args.putSerializable("titles", clashings);
			loadFragment = DVRrecordingConflictFragment.newInstance();
			break;
		case R.layout.fragment_dvr_series_manager:
			LogService.d(logTag, "Loading series manager fragment ");
			loadFragment = DVRSeriesManagerFragment.newInstance();
			args.putSerializable("series", theSeries);
			args.putInt("numberOfEpisodes", numberOfEpisodes);
			break;

		case R.layout.fragment_dvr_missed_rec:
			LogService.d(logTag, "Loading missed rec fragment ");
			// Once set, modifyRecording always sends a one-time modification, even when the
			// options are unchanged.
			isMissedRecording = true;
			loadFragment = DVRrecordingMissedFragment.newInstance();
			RecordingDetail rec = getCurrentRecording();
			if (RecordingService.isBumpedRecording(rec)) {
				args.putSerializable("isBumped", true);
			} else {
				args.putSerializable("isBumped", false);
			}
			args.putSerializable("isPartOfSeries", isPartOfSeries());
			args.putSerializable("canRecordEntireSeries", canRecordEntireSeries());
			break;
		}

		if (loadFragment != null) {

			loadFragment.setArguments(args);
			FragmentManager fragmentManager = getFragmentManager();
			boolean addToBackStack = false;
			// The fragment manager is checked before the replace, so on the first load (no tagged
			// fragment yet) the transaction is committed without a back stack entry.
			if (fragmentManager.findFragmentByTag(FRAGTAG) != null) {
				addToBackStack = true;
			}
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_right_fragment, R.anim.slide_out_left_fragment, R.anim.slide_in_left_fragment, R.anim.slide_out_right_fragment);


			transaction.replace(
					R.id.activity_dvr_container, loadFragment, FRAGTAG);
			if (addToBackStack)
				transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	/**
	 * Conflicts are checked against the scheduled recording when one exists, otherwise against the
	 * program itself.
	 */
	private List<RecordingDetail> detectConflicts() {
		List<RecordingDetail> currentConflicts = getCurrentRecording() != null ?
				RecordingService.detectConflictingRecordings(getCurrentRecording())
				: RecordingService.detectConflictingRecordings(theSeries);
		return currentConflicts;
	}

	/**
	 * Assumes at least two conflicts, which every caller ensures with size() > 1. Example:
	 * conflicts A and B for series S give {A, B, S}, and index 2 is the series slot that
	 * deleteClashingRecording treats as "keep existing".
	 */
	private String[] getClashingTitles() {
		clashingRecordings = detectConflicts();
		String[] clashings = { clashingRecordings.get(0).getProgram()
				.getTitle(),
				clashingRecordings.get(1).getProgram().getTitle(),
				theSeries.getTitle() };
		return clashings;
	}

	/**
	 * Lazily looks up the recording for the program and caches it in scheduledDetail; a found
	 * value is never refreshed.
	 */
	private RecordingDetail getCurrentRecording() {
		if(scheduledDetail == null){
			scheduledDetail = RecordingService.getRecordingFor(theSeries);
		}
		return scheduledDetail;
	}

	/**
	 * Disables editing the start time once the padded start has been reached. Example: start at
	 * 20:00, now 19:55, offset 10 minutes gives 5 min − 10 min = −5 min, so the result is true.
	 */
	private boolean disableStartTime() {
		boolean disable = false;
		if (getCurrentRecording() != null && numberOfEpisodes != 0) {
			long diff = scheduledDetail.getStartTime().getTime()
					- DateTimeUtility.utcNow().getTime()
					- (scheduledDetail.getStartOffsetMinutes() * 60 * 1000);
			return diff <= 0;
		}
		return disable;
	}

	/**
	 * True only when the current recording has a matching series recording and its own type equals
	 * SERIES, compared ignoring case.
	 */
	private boolean isPartOfSeries() {
		boolean isPartOfSeries = false;
		if(theSeries != null){
			RecordingDetail recordingDetail = getCurrentRecording();
			RecordingDetail seriesRecordingDetail = null;
			if(recordingDetail != null) {
				seriesRecordingDetail = RecordingService.getSeriesRecordingFor(recordingDetail);
			}


			if (recordingDetail!=null && seriesRecordingDetail != null && recordingDetail.getRecordingType() != null) {
				if (recordingDetail.getRecordingType().equalsIgnoreCase(RecordingTypes.SERIES.name())) {
					isPartOfSeries = true;
				}
			}
		}
		return isPartOfSeries;
	}

	private boolean canRecordEntireSeries() {
		boolean canRecordEntireSeries = false;

		/* A recording that is already of series type can't be
		 * turned into an entire series recording again
		 */
		boolean isAlreadyOfSeriesType = false;
		RecordingDetail recordingDetail = getCurrentRecording();
		if (recordingDetail!=null && recordingDetail.getRecordingType() != null) {
			if (recordingDetail.getRecordingType().equalsIgnoreCase(RecordingTypes.SERIES.name())) {
				isAlreadyOfSeriesType = true;
			}
		}
		// Entire-series recording is offered only for TV programs with a non-empty series id that
		// are not already recorded as a series.
		if (progType == GatewayDataType.GatewayDataType_TV && !Utils.isEmpty(theSeries.getSeriesId()) && !isAlreadyOfSeriesType) {
			canRecordEntireSeries = true;
		}
		return canRecordEntireSeries;
	}

	/**
	 * Weak references let detached fragments be collected; the list only grows, and
	 * getActiveFragments filters out cleared and removing entries.
	 */
	ArrayList<WeakReference<IRecordingFragment>> fragList = new ArrayList<WeakReference<IRecordingFragment>>();

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Throws exception for alert dialog, ignore that case
		if (fragment instanceof SlidingMenuList || 
				fragment instanceof AlertFragment)
			return;
		// Every other attached fragment is cast to IRecordingFragment, so attaching any other
		// fragment type throws ClassCastException; the menu and alert fragments are excluded for
		// that reason.
		fragList.add(new WeakReference<IRecordingFragment>((IRecordingFragment) fragment));
	}

	/**
	 * Chooses the first screen for a path. Adding shows the conflict screen when two or more
	 * recordings clash, and viewing shows the missed screen for bumped or skipped recordings.
	 */
	public void decideFragment(UIPaths path) {
		switch (path) {
		case ADD_RECORDING:
			if (detectConflicts().size() > 1) {
				loadContents(R.layout.fragment_dvr_settings_recording_conflict);
			} else {
				loadContents(R.layout.fragment_dvr_settings_view);
			}
			break;
		case VIEW_RECORDING:
			if (RecordingService.isBumpedRecording(getCurrentRecording())
					|| RecordingService.isSkippedRecording(getCurrentRecording())) {
				loadContents(R.layout.fragment_dvr_missed_rec);
			} else {
				loadContents(R.layout.fragment_dvr_settings_home);
			}
			break;
		case EDIT_RECORDING:
			loadContents(ADD_PROGRAM_ADVANCED);
			break;
		case COMPLETED_RECORDING:
			loadContents(COMPLETED_LAYOUT);
			break;
		}
	}

	private List<IRecordingFragment> getActiveFragments() {
		ArrayList<IRecordingFragment> ret = new ArrayList<IRecordingFragment>();
		for (WeakReference<IRecordingFragment> ref : fragList) {

			IRecordingFragment f = ref.get();

			if (f != null && !((Fragment) f).isRemoving()) {
				ret.add(f);
			}
		}
		return ret;
	}

	/**
	 * Returns the first live fragment whose request id matches, or null when none matches.
	 */
	private IRecordingFragment getFragmentForRequest(int req_id) {
		for (IRecordingFragment fragment : getActiveFragments()) {
			if (fragment.getRequestId() == req_id) {
				return fragment;
			}
		}

		return null;
	}

	/**
	 * Clears the loader's background before showing it, so it covers the content without its own
	 * backdrop.
	 */
	public void showLoader() {
		findViewById(R.id.loader).setBackground(null);
		findViewById(R.id.loader).setVisibility(View.VISIBLE);

	}

	public void hideLoader() {
		findViewById(R.id.loader).setVisibility(View.GONE);
	}

	static private int temp_id = -1;

	/**
	 * Returns a random id from 0 to 299, redrawing until it differs from the previous one. The
	 * static field means only consecutive ids across all instances are guaranteed to differ.
	 */
	@Override
	public int genRequestId() {
		Random randomGenerator = new Random(); 
		int old_id = temp_id;
		int id = randomGenerator.nextInt(300);;
		while(temp_id == id) {
			id = randomGenerator.nextInt(300);
		}
		temp_id = id;
		return temp_id;
	}

	boolean oneTimeToSeries = false;
	boolean isMissedRecording = false;

	@Override
	public void addRecording(RecordingOpts opts, boolean isSeries, int req_id) {
		currentRequestId = req_id;
		if (opts == null) {
			opts = rOpts;
		}
		if (detectConflicts().size() > 1) {
			loadContents(R.layout.fragment_dvr_settings_recording_conflict);
		} else {
			showLoader();
			if (isSeries) {
				RecordingService.addSeriesRecording(theSeries, opts, currentRequestId);
			} else {
				RecordingService.addOneTimeRecording(theSeries, opts, currentRequestId, scheduledDetail);
			}
		}

	}

	@Override
	public void deleteRecording(boolean isSeries, RecordingType rType, int req_id) {
		currentRequestId = req_id;
		switch (rType){
		case RecordingType_Scheduled:
		case RecordingType_Series:
			deleteExistingRecording(isSeries);
			break;
		case RecordingType_Completed:
			deleteCompletedRecording(isSeries);
			break;
		default:
			break;
		}

	}


	public void deleteExistingRecording(boolean isSeries) {

		showLoader();
		String type = "scheduled";
		if (isSeries) {
			type = "series";
		}
		//Check Recording API status
		if (RecordingService.deleteExistingRecording(theSeries, currentRequestId, type, getCurrentRecording())==-1) {
			DVRSeriesManagerActivity.this.finish();
		}
	}

	public void deleteCompletedRecording(boolean isSeries) {
		// Series deletes are ignored here; only the single completed recording in completedDetail
		// is deleted.
		if (!isSeries) { // Delete Completed always Individual
			showLoader();
			String type = "completed";
			//Check Recording API status
			if (RecordingService.deleteExistingRecording(completedDetail, this.currentRequestId, type) == -1) {
				DVRSeriesManagerActivity.this.finish();
			}
		}
	}

	@Override
	public void deleteClashingRecording(int index, int req_id) {
		currentRequestId = req_id;
		showLoader();
		String type = "scheduled";
		// Index 2 is the series slot from getClashingTitles, meaning the user kept the existing
		// recordings, so the activity closes.
		if (index == 2) {
			finish();
		} else {
			//Check Recording API status
			if(RecordingService.deleteExistingRecording(
					clashingRecordings.get(index), currentRequestId, type) == -1) {
				// On an immediate −1 the loader is dropped and the add path runs again, which
				// re-detects conflicts and picks the next screen.
				hideLoader();
				decideFragment(UIPaths.ADD_RECORDING);
			}
		}
	}

	@Override
	public void modifyRecording(boolean modifySeries, int req_id) {
		currentRequestId = req_id;
		if (detectConflicts().size() > 1) {
			if (modifySeries) {
				loadContents(CONFLICT_MODIFY_SERIES);
			} else {
				loadContents(CONFLICT_MODIFY_ONE_TIME);
			}
			return;
		}

		showLoader();
		RecordingDetail recDetail = null;
		if (modifySeries) {
			if (getCurrentRecording() != null) {
				recDetail = RecordingService.getSeriesRecordingFor(getCurrentRecording());
			}
			if (recDetail== null || !recDetail.getRecordingOpts().equals(rOpts)) {
				RecordingService.modifySeriesRecording(recDetail, theSeries.getSeriesId(), rOpts, currentRequestId);
			} else {
				finish();
			}
		} else {
			recDetail = getCurrentRecording();

			if (isMissedRecording || recDetail == null || !recDetail.getRecordingOpts().equals(rOpts)) {
				RecordingService.modifyOneTimeRecording(recDetail, rOpts, currentRequestId);
			} else {
				finish();
			}
		}
	}

	//here willRecord will be false always
	@Override
	public void modifyOneTimeWithWillRecordFalse(int req_id) {
		currentRequestId = req_id;
		showLoader();
		// The lookup passes false, and the edited rOpts are applied to that recording; the result
		// arrives through the broadcast receiver.
		RecordingDetail recDetail =  RecordingService.getRecordingFor(theSeries, false);
		RecordingService.modifyOneTimeRecording(recDetail, rOpts, currentRequestId);
	}

	@Override
	public void loadFragmentForEditRecordingAfterSchedule(boolean isSeries) {
		this.isSeriesClicked = isSeries;
		loadContents(R.layout.fragment_modify_recording_only_delete);
	}

	@Override
	public void loadFragmentForEditRecordingBeforeSchedule() {
		decideFragment(UIPaths.EDIT_RECORDING);
	}

	@Override
	public void loadFragmentForEditRecordingBeforeSchedule(
			RecordingOption option, boolean isSeriesClicked) {
		// The option and the series flag are stored before loading because the
		// EDIT_RECORDING_OPTION case reads optionToEdit from the field.
		optionToEdit = option;
		this.isSeriesClicked = isSeriesClicked;
		loadContents(EDIT_RECORDING_OPTION);

	}

	@Override
	public void loadFragmentForAddRecording(boolean detectConflict) {
		if (detectConflict) {
			decideFragment(UIPaths.ADD_RECORDING);
		} else {
			loadContents(R.layout.fragment_dvr_settings_view);
		}
	}

	@Override
	public void loadFragmentForAddSeriesOfOneTimeRecording() {
		if (detectConflicts().size() > 1) {
			loadContents(CONFLICT_ADD_SERIES_OF_ONE_TIME);
		} else {
			// The flag must be set before loadContents so that the settings view opens in
			// series-only mode.
			oneTimeToSeries = true;
			loadContents(R.layout.fragment_dvr_settings_view);
		}

	}

	@Override
	public void loadFragmentForModifyRecording(boolean modifySeries) {
		if (modifySeries) {
			if (detectConflicts().size() > 1) {
				loadContents(CONFLICT_MODIFY_SERIES);
			} else {
				loadContents(MODIFY_SCHEDULED_SERIES);
			}
		} else {
			if (detectConflicts().size() > 1) {
				loadContents(CONFLICT_MODIFY_ONE_TIME);
			} else {
				loadContents(MODIFY_SCHEDULED_ONETIME);
			}
		}
	}

	@Override
	public void loadFragmentForViewEpisodes() {
		loadContents(VIEW_EPISODES_SERIES);

	}

	@Override
	public void setTabBarTitle(int titleId) {
		titleView.setText(getResources().getString(titleId));

	}

	@Override
	public RecordingStringidObjectvalueTuple getRecordingOptionValue(
			RecordingOption option) {
		// Reads from rOpts, so the values follow whichever options loadContents last installed.
		return dataSource.getRecordingOptionTuple(rOpts, option);
	}

	@Override
	public void updateRecordingOption(RecordingOption option,
			RecordingStringidObjectvalueTuple valueMap) {
		dataSource.updateRecordingOptionObject(rOpts, option, valueMap);

	}

	@Override
	public RecordingOptionsData getDataSource() {
		return dataSource;
	}

	@Override
	public boolean isExistingRecordingWithWillRecordFalse() {
		return RecordingService.getRecordingFor(theSeries, false) != null;
	}

	@Override
	public void onAlertDismiss() {
		// Acts only after a conflict fragment's success alert. The flag is cleared first, so a
		// later dismissal does nothing, and the fragment is found through the id saved from that
		// broadcast.
		if (decideFragmentOnAlertDismiss) {
			decideFragmentOnAlertDismiss = false;
		} else {
			return;
		}
		IRecordingFragment requestingFragment = getFragmentForRequest(fragmentReqId);
		if (requestingFragment != null && requestingFragment instanceof DVRrecordingConflictFragment){
			((DVRrecordingConflictFragment)requestingFragment).doContinue();
		} else {
			return;
		}
	}

}
