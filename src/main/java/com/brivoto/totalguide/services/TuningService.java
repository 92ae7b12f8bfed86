package com.brivoto.totalguide.services;

import android.app.Activity;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.ChannelUniqueIdentifierInfo;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.utils.GlobalServiceDetailsHolder;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;

/**
 * Used for tuning. This will prevent duplicate tuning to the same channel, and
 * if a channel is tuned and a second request for tuning comes, then the
 * original request will be canceled. An alert will be shown for the tune
 * result. Client does not need to worry about the view object once tune
 * request has been sent.
 */
public class TuningService {

	/**
	 * Used for logging purposes.
	 */
	private static final String logTag = "TUNINGSERVICE";

	/**
	 * Holds the request id of the last tune request.
	 */
	private static int requestId = -1;
	
	/**
	 * Last channel that was tuned to.
	 */
	private static String lastChannelNo = null;
	
	/**
	 * Last source that was tuned to.
	 */
	private static Integer lastSourceId = null;

	/**
	 * A new instance is created per request. Both onComplete and onError end in showTuneAlert,
	 * which resets the tuning state.
	 */
	private static class TuningResponseHandler implements ResponseHandler {
		@Override
		public void onComplete(BaseResponse result) {
			// Responses of other request types are ignored and leave the tuning state unchanged.
			if (result.getRequest().getRequestType() == R.integer.request_channel_tune) {
				// Any status other than 200 is reported through onError.
				if (result.getStatus().intValue() != 200) {
					onError(result);
					return;
				}

				LogService.d(logTag, "Tuning to channel successful.");
				
				String message = MainApplication.getContext().getResources().getString(R.string.tuning_success);
				// userData is cast to String here. The ChannelUniqueIdentifierInfo overload always
				// passes the channel name.
				String channelName = (String)result.getRequest().getUserData();
				message = message + " " + channelName;
				showTuneAlert(message);
			}
		}

		@Override
		public void onError(BaseResponse result) {
			LogService.e(logTag, "Error while tuning to channel. Status: " + result.getStatus());
			String message = MainApplication.getContext().getResources().getString(R.string.tuning_error_generic);
			String channelName = (String)result.getRequest().getUserData();
			message = message + " " + channelName + ".";
			Integer error = result.getStatus();
			// Known status codes replace the generic message entirely, so those texts omit the
			// channel name. Codes 500406 and 500407 share one message.
			switch (error.intValue()) {
			case 500405:
				message = MainApplication.getContext().getResources().getString(R.string.tuning_error_tuner_busy);
				break;
			case 500406:
				message = MainApplication.getContext().getResources().getString(R.string.tuning_error_no_channel);
				break;
			case 500407:
				message = MainApplication.getContext().getResources().getString(R.string.tuning_error_no_channel);
				break;
			case 500409:
				message = MainApplication.getContext().getResources().getString(R.string.tuning_error_pc_blocked);
				break;
			case 500410:
				message = MainApplication.getContext().getResources().getString(R.string.tuning_error_device_off);
				break;
			}
			showTuneAlert(message);
		}
		
		private void showTuneAlert(final String message) {
			final Activity activity = MainApplication.getAnyActivityContext();
			if (activity != null && !activity.isFinishing()) {
				// The alert is posted to the UI thread. Nothing is shown if no activity is
				// available or it is finishing.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Utils.showAlert(activity, message);
						} catch(Exception err) {
							err.printStackTrace();
						}
					}
				});
			}
			// The state is reset even when no alert was shown, so the same channel can be tuned
			// again once any result arrives.
			TuningService.resetTuningState();
		}
	}

    public static void tuneToChannel(ChannelUniqueIdentifierInfo channelInfo, GatewayDataType type, String programInfoId, String channelName) {

        // A null name is filled in from the channel's call letters.
        if(channelName == null)
        {
            channelName = GlobalServiceDetailsHolder.getInstance().getChannel(channelInfo.getKey()).getCallLetters();
        }

        // For channel tunes, the call letters always replace the given name. Movies pass
        // programInfoId as programId and TV passes it as seriesId. Other types send no request.
        if (type == GatewayDataType.GatewayDataType_CHANNEL) {
            channelName = GlobalServiceDetailsHolder.getInstance().getChannel(channelInfo.getKey()).getCallLetters();
            tuneToChannel(channelInfo.getChannelNo(), channelInfo.getChannelSourceId(), null, null, channelName);
        } else if (type == GatewayDataType.GatewayDataType_MOVIE) {
            tuneToChannel(channelInfo.getChannelNo(), channelInfo.getChannelSourceId(), programInfoId, null, channelName);
        } else if (type == GatewayDataType.GatewayDataType_TV) {
            tuneToChannel(channelInfo.getChannelNo(), channelInfo.getChannelSourceId(), null, programInfoId, channelName);
        }
    }

	/**
	 * Initiates a channel tune request.
	 * 
	 * @param channelNo
	 *            channel number
	 * @param sourceId
	 *            source
	 * @param programId
	 *            optional
	 * @param seriesId
	 *            optional
	 * @param userData
	 *            client's data associated with the call.
	 */
	public static void tuneToChannel(String channelNo, int sourceId,
			String programId, String seriesId, Object userData) {
		String deviceProfileId = null;
		if (UserProfileService.getCurrentDeviceDetailModel() != null) {
			deviceProfileId = UserProfileService.getCurrentDeviceDetailModel()
					.getDeviceProfileId();
		}
		// With no device profile, no request is sent. Because && short-circuits, lastSourceId is
		// unboxed only after lastChannelNo matched, which happens only when an earlier tune set
		// both.
		if (deviceProfileId == null
				|| (channelNo.equals(lastChannelNo) && sourceId == lastSourceId.intValue())) {
			return;
		}

		// A pending earlier request is cancelled so only the latest tune reports back.
		if (requestId != -1) {
			RequestService.cancelDataRequestById(requestId);
		}

		requestId = RequestService.tuneToChannel(new TuningResponseHandler(),
				deviceProfileId, channelNo, sourceId, programId, seriesId,
				userData);
		
		// Recorded after sending, so a repeat of the same channel and source is dropped until
		// resetTuningState runs.
		lastChannelNo = channelNo;
        lastSourceId = sourceId;
	}
	
	public static void resetTuningState() {
		requestId = -1;
		lastChannelNo = null;
        lastSourceId = null;
	}

    /**
     *
     * @return true if the watch button should be visible
     */
    public static boolean showWatchButton()
    {
        boolean showWatchButton = SupportedMSOHelper.getInstance().showWatchButtonForMSO(SupportedMSOHelper.getInstance().getSelectedMSO().getMsoIdentifier());

        return showWatchButton;
    }
}
