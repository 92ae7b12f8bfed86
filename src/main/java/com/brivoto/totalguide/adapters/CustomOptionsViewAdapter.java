/*
 * Manages a per-row options overlay for a list: a click builds a CustomOptionsView from a new
 * CustomOptionsState, attaches it to the clicked row and toggles it open, and a later click or a
 * closed toggle tears it down through clear() and hideView(). For movie and TV rows it also starts
 * a program-detail request through ProgramHandlerWrapper. Its result sets selectedProgram, marks
 * the channel tunable if the program is airing now, and may chain a FutureAiringHandler request
 * that enables the record button. Both handlers hold the adapter weakly and are cancelled by
 * clear(). onGetView re-attaches the open overlay when the list recycles the row at the stored
 * position.
 */
package com.brivoto.totalguide.adapters;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.brivoto.totalguide.DVRrecordingActivity;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.FutureAiringResponseHandler;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.handlers.ProgramDetailsHandler;
import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.ui.CustomOptionsView;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Date;

public class CustomOptionsViewAdapter implements CustomOptionsView.OptionsAdapter {
	private static String logtag = "CUSTOMOPTIONSVIEW";
	
	/**
	 * Non-null while an overlay is open or opening; onClick uses it to decide between closing and
	 * opening.
	 */
	protected CustomOptionsView.CustomOptionsState optionsState;
	protected CustomOptionsView optionsView;
	/**
	 * Id given to every overlay view so stale copies can be found and removed from recycled rows;
	 * resource starts equal to it and is the value handed to CustomOptionsView, replaceable
	 * through setResourceId.
	 */
	private int optionsViewId;
	private int resource;
	private boolean fromLeft = false;
	private boolean highlight = true;
	/**
	 * When false, the next onClick is dropped and only re-enables clicks; set false while opening
	 * or toggling closed.
	 */
	private boolean isEnabled = true;

	protected Program selectedProgram = null;

	private ProgramHandlerWrapper progDetailFetcher = null;
	/**
	 * 0 after clear(); set to 1 once recording is allowed, then pushed to the record button by
	 * updateRecordingStateInOptionView.
	 */
	protected int recordingState = 0;

	public CustomOptionsViewAdapter(int optionsViewId) {
		this.optionsViewId = optionsViewId;
		resource = optionsViewId;
	}

	public CustomOptionsViewAdapter(int optionsViewId, boolean fromLeft) {
		this.optionsViewId = optionsViewId;
		resource = optionsViewId;
		this.fromLeft = fromLeft;
	}

	public void setResourceId(int resource) {
		this.resource = resource;
	}

	public boolean isHighlight() {
		return highlight;
	}

	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}

	public CustomOptionsView.CustomOptionsState getOptionsState() {
		return optionsState;
	}

	/**
	 * Re-evaluates the record drawable and redraws; does nothing when no overlay is open.
	 */
	public void updateFavInOptionsView() {
		if (optionsView != null) {
			refreshRecordingDrawable();
			optionsView.refresh();
		}
	}

	/**
	 * Hides the options view if there is one.
	 * @return false if no options view was present
	 */
	public boolean hideView() {
		boolean result = true;
		// State is cleared first so any pending detail or airing request is cancelled before the
		// view goes away.
		clear();
		if(optionsView != null) {
			if(optionsView.getParent() != null) {
				// Clicks stay disabled until viewToggled or the next dropped click turns them back
				// on.
				isEnabled = false;
				optionsView.toggleView();
				optionsView = null;
			} else {
				isEnabled = true;
				optionsView = null;
			}
		} else {
			isEnabled = true;
			
			result = false; 
		}
		return result;
	}

	/**
	 * Same teardown as hideView, but hides without toggling and re-enables clicks at once.
	 */
	public boolean hideViewWithoutToggle() {
		boolean result = true;
		clear();
		isEnabled = true;
		if (optionsView != null) {
			if (optionsView.getParent() != null) {
				optionsView.hideView();
			}
			optionsView = null;
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Sets the tunable channel only when now lies strictly between start and end: with start
	 * 20:00, end 21:00 and now 20:30 the channel is set, but exactly 20:00 is not, since after()
	 * is strict.
	 */
	protected synchronized void updateTuningOnDetailCall() {
		//Make sure the program is still currently airing / set a state on options so the playback
		//button knows to show/hide itself
		if(optionsState != null && selectedProgram != null && selectedProgram.getChannel() != null && selectedProgram.getChannelSourceId() != null) {
			
			Date curDateUTC = DateTimeUtility.utcNow();
			Date airingDateUTC = null;
			Date airingEndDateUTC = null;
			
			try {
				airingDateUTC = selectedProgram.getStartTimeD();
				airingEndDateUTC = selectedProgram.getEndTimeD();
			} catch(Exception e) { 
				e.printStackTrace();
			}
			if(airingDateUTC != null && airingEndDateUTC != null
					&& curDateUTC.after(airingDateUTC) && curDateUTC.before(airingEndDateUTC)) {
					
				optionsState.setChannel(selectedProgram.getChannel(), selectedProgram.getChannelSourceId());
				if(optionsView != null) {
					optionsView.setOptionsState(optionsState);
					// The refresh runs 350 ms later and re-checks optionsView, which may have been
					// hidden meanwhile.
					optionsView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(optionsView != null) {
								optionsView.refresh();
							}
						}
					}, 350);
				}
				
			}
		}
		
	}

	/**
	 * Chooses one of three drawables: the default when there is no program or no recording, bumped
	 * when the recording is bumped or skipped, otherwise scheduled.
	 */
	protected void refreshRecordingDrawable() { 
		int drawableId = R.id.options_rec;
		if(selectedProgram != null) {
			Program program = selectedProgram;
			if(RecordingService.doesRecordingExistsFor(program)) {
				if(RecordingService.isProgramBumpedOrSkipped(program)) {
					drawableId = R.id.options_rec_bumped;
				} else {
					drawableId = R.id.options_rec_scheduled;
				}
			}
		}
		
		if(optionsView != null) {
			optionsView.setStateDrawable(R.id.options_rec, drawableId);
		}
	}

	protected void updateRecordingStateInOptionView() {
		
		DeviceDetailModel currDevice = UserProfileService.getCurrentDeviceDetailModel();
		// Runs when a program is known or when no device is configured; with a device but no
		// program nothing changes. With no device the canRecord check is skipped.
		if(selectedProgram != null || currDevice == null) {
			
			boolean result;
			if (currDevice == null){
				result = true;
			} else {
				result = checkIfCanRecordProgram();
			}
			if(result) {
				if(optionsView != null) {
					optionsView.setState(R.id.options_rec, recordingState);
					optionsView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(optionsView != null) {
								optionsView.refresh();
							}
						}
					}, 350);
					
					LogService.d(logtag, "Recording button should now be enabled.");
					
				}
			}
		}
	}

	public boolean checkIfCanRecordProgram(){
		return RecordingService.canRecordProgram(selectedProgram);
	}
	
	/**
	 * Modify the Ui of existing view to point at a different time slot
	 * @param newTimeSlot
	 */
	public void modifyTimeSlot(int newTimeSlot) {
		if(optionsState != null) {
			optionsState.setTimeSlot(newTimeSlot);
			if(optionsView != null) {
				
				optionsView.setOptionsState(optionsState);
			}
		}
	}

	/**
	 * Convenience overload passing time slot 0 and a null start date.
	 */
	public synchronized void onClick(AdapterView<?> parent, View view, int position, 
			String fullDescUrl, String channelOrTitle, String id, GatewayDataType gwType) {
		onClick(parent, view, position, fullDescUrl, channelOrTitle, id, 0, null, gwType);
	}

	public void doProgramDetailFetch(String detailUrl, GatewayDataType gwType) {
		// Other gateway types start no request and leave progDetailFetcher unchanged.
		if (gwType == GatewayDataType.GatewayDataType_MOVIE || gwType == GatewayDataType.GatewayDataType_TV) {
			progDetailFetcher = new ProgramHandlerWrapper(this, detailUrl);
		}
	}
	/**
	 * This is the main click handler method for the options view
	 * @param parent
	 * @param view
	 * @param position
	 * @param fullDescUrl
	 * @param channelOrTitle
	 * @param id
	 * @param timeSlot
	 * @param startDate
	 * @param gwType
	 */
	public synchronized void onClick(AdapterView<?> parent, View view, int position, 
			String fullDescUrl, String channelOrTitle, String id, int timeSlot, Date startDate, GatewayDataType gwType) {
		// Drops a click that arrives while disabled and re-arms for the next one.
		if(!isEnabled) {
			isEnabled = true;
			return;
		}
		
		isEnabled = false;
		// A second click on an open overlay closes it instead of opening another.
		if (optionsState != null) {
			hideView();
		} else {
			// Strips overlays left in other rows of the parent before building a new one.
			removeViews(parent);
			
			optionsState = new CustomOptionsView.CustomOptionsState(position, fullDescUrl, id, channelOrTitle, timeSlot, startDate, gwType);
			optionsView = new CustomOptionsView(view.getContext(), resource, fromLeft, highlight, optionsState);
			// The id lets onGetView and removeViews find this view in recycled rows.
			optionsView.setId(optionsViewId);
			optionsView.setAdapter(this);

			doProgramDetailFetch(fullDescUrl, gwType);
			//Without a configured device, set up the recording button right away; clicking it prompts for a device
			if((gwType == GatewayDataType.GatewayDataType_MOVIE
					|| gwType == GatewayDataType.GatewayDataType_TV) && UserProfileService.getCurrentDeviceDetailModel() == null){
				refreshRecordingDrawable();
				// Set before updateRecordingStateInOptionView, which applies it without a
				// canRecord check when no device exists.
				recordingState = 1;
				updateRecordingStateInOptionView();
			}
			try {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				if(fromLeft) {
				
					// Shifts the overlay right by the channel column width so it starts beside
					// that column.
					layoutParams.leftMargin += (int)MainApplication.getContext().getResources().getDimension(R.dimen.grid_channel_width);
				}
				
				((ViewGroup) view).addView(optionsView, layoutParams);
				optionsView.toggleView();
			} catch(Exception e) { e.printStackTrace(); 
				// On failure clicks are re-enabled, but optionsState remains set, so the next
				// click goes to hideView.
				isEnabled = true;
			}
		}

	}

	/**
	 * Re-attaches the options view to the row at its position, if it is open
	 * @param position
	 * @param view
	 */
	public synchronized void onGetView(int position, View view) {
		// The overlay is always removed from the recycled row first, so it cannot show at a wrong
		// position, then re-added only if this row holds the open position.
		if (view != null) {
			try {
				View prevOptionsView = view.findViewById(optionsViewId);
				if(prevOptionsView != null) {
					((ViewGroup)view).removeView(prevOptionsView);
				}
			} catch(Exception e) { 
				e.printStackTrace();
			}
	
			if (optionsState != null && optionsState.getPosition() == position && view != null) {
				updateRecordingStateInOptionView();
				try {
					// Skips addView when the overlay already has a parent, since Android throws
					// for a view attached twice.
					if(optionsView.getParent() == null) {
						((ViewGroup) view).addView(optionsView);
					}
		
					optionsView.showView();
				} catch(Exception e) { 
					e.printStackTrace();
				}
			} 
		}
	}

	/**
	 * Looks inside each direct child row for the overlay id; any exception is logged and
	 * swallowed.
	 */
	private void removeViews(View parentView) {
		ViewGroup root = (ViewGroup) parentView;
		if(root != null) {
			try {	
				for (int i = 0; i < root.getChildCount(); i++) {
		
					View child = root.getChildAt(i);
		
					if (child instanceof ViewGroup) {
						View prevOptionsView = (View)((ViewGroup)child).findViewById(optionsViewId);
						((ViewGroup)child).removeView(prevOptionsView);
					}
				}	
			} catch(Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Resets state and cancels requests but does not detach the view; callers pair it with
	 * hideView.
	 */
	public void clear() {
		optionsState = null;
		selectedProgram = null;
		if (progDetailFetcher != null) {
			progDetailFetcher.cancelRequest();
		}
		recordingState = 0;
	}
	
	//Button click handler for options view
	@Override
	public void buttonClicked(View view, int id) {
		// Record button: without a device a dialog asks for one; otherwise the DVR screen opens in
		// view mode if a recording exists, or in add mode otherwise.
		switch (id) {
		
			case R.id.options_rec:
				// Launch DVR capability
				if (UserProfileService.getCurrentDeviceDetailModel() == null) {
					MainApplication.showNoDeviceDialog(view.getContext());
				} else if (optionsState != null) {
					Intent dvrintent = new Intent(view.getContext(), DVRrecordingActivity.class);
					dvrintent.putExtra(DVRrecordingActivity.Serializables.PROGRAM.name(), selectedProgram);
					if (RecordingService.doesRecordingExistsFor(selectedProgram)) {
						dvrintent.putExtra(DVRrecordingActivity.Serializables.INITPATH.name(), DVRrecordingActivity.UIPaths.VIEW_RECORDING);
					} else {
						dvrintent.putExtra(DVRrecordingActivity.Serializables.INITPATH.name(), DVRrecordingActivity.UIPaths.ADD_RECORDING);
					}
					dvrintent.putExtra(DVRrecordingActivity.Serializables.PROG_TYPE.name(), optionsState.getGatewayType());
					view.getContext().startActivity(dvrintent);
				}
				break;
		}
	}

	/**
	 * After view is toggled, check to see if we should clean up
	 */
	@Override
	public void viewToggled(boolean isOpen) {
		// Only a close triggers cleanup; either direction re-enables clicks.
		if(!isOpen) {
			clear();
			hideView();
		}
		isEnabled = true;
	}


	/**
	 * Starts the detail request in its constructor; reqId stays -1 when no detail request is
	 * pending.
	 */
	public static class ProgramHandlerWrapper implements ItemDataHandler<Program> {
		protected WeakReference<CustomOptionsViewAdapter> adapter = new WeakReference<CustomOptionsViewAdapter>(null);
		private FutureAiringHandler airingFetcher = null;
		private int reqId = -1;
		public ProgramHandlerWrapper(CustomOptionsViewAdapter adap, String detailUrl) {
			adapter = new WeakReference<CustomOptionsViewAdapter>(adap);
			reqId = RequestService.getProgramFromDetailsUrl(new ProgramDetailsHandler(this), detailUrl, null);
	
		}

		/**
		 * When both requests exist, the result is true only if both cancellations succeed.
		 */
		public boolean cancelRequest() {
			boolean result = false;
			// reqId is -1 when no detail request is in flight. In that case only a pending airing
			// request is cancelled.
			if(reqId != -1) {
				result = RequestService.cancelDataRequestById(reqId);
				if(airingFetcher != null) {
					result&=airingFetcher.cancelRequest();
				}
			} else if(airingFetcher != null) {
				result = airingFetcher.cancelRequest();
			}
			return result;
		}

		@Override
		public void setItem(final Program item, Object userData) {
			reqId = -1;
			Utils.postToUIThread(new Runnable() {
				@Override
				public void run() {
					CustomOptionsViewAdapter adap = adapter.get();
					if(adap != null) {
						adap.selectedProgram = item;
						adap.updateTuningOnDetailCall();
						if(Utils.resolveIdConflict(adap.selectedProgram)) {
							updateRecordingState(adap.selectedProgram);
						}
					}
				}
			});
		}

		/**
		 * Replaces any previous airing fetcher; the adapter reference may already be null.
		 */
		public void updateRecordingState(Program item) {
			airingFetcher = new FutureAiringHandler(adapter.get(), item);
		}

		@Override
		public void onError(BaseResponse result) {
			reqId = -1;
		}
	}

	/**
	 * Requests airings by program id; on success the returned program is not used, only the record
	 * state is set to 1 and applied.
	 */
	private static class FutureAiringHandler implements ItemDataHandler<Program> {
		private WeakReference<CustomOptionsViewAdapter> adapter = new WeakReference<CustomOptionsViewAdapter>(null);
		private int reqId = -1;
		public FutureAiringHandler(CustomOptionsViewAdapter adap, Program p) {
			adapter = new WeakReference<CustomOptionsViewAdapter>(adap);
			reqId = RequestService.getProgramAiring(new FutureAiringResponseHandler(this), p.getId(),p.getId(),false);
		}

		public boolean cancelRequest() {
			// Returns false without a call when no request is pending.
			return reqId != -1 ? RequestService.cancelDataRequestById(reqId) : false;
		}

		@Override
		public void setItem(Program future, Object userData) {
			reqId = -1;
			CustomOptionsViewAdapter adap = adapter.get();
			if(adap != null) {
				adap.refreshRecordingDrawable();
				adap.recordingState = 1;
				adap.updateRecordingStateInOptionView();
			}
		}
		

		@Override
		public void onError(BaseResponse response) {
			reqId = -1;
		}
	}
}
