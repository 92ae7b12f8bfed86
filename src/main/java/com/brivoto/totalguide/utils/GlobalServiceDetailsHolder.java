/*
 * Keeps one shared holder for the time zones and channels that the service details request
 * returns. fetchServiceDetail opens a blocking activity over the current top activity, then
 * makeServiceDetailsRequest marks the call in progress and sends it. ServiceDetailsHandler parses
 * the response, stores the time zones and the filtered channels, and posts a success or failure
 * local broadcast on the UI thread while updating serviceDetailsCallState. A failure sets
 * refetchServiceDetails, and the next request passes that flag on. ServiceBlockerHandler listens
 * once for the blocker-released broadcast and then calls its overridable onComplete.
 */
package com.brivoto.totalguide.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.ServiceDetailsBlockActivity;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.Channel;
import com.brivoto.totalguide.models.TimeZone;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class that holds service details data.
 * Fills itself from the response data of the service details request.
 */

@SuppressLint("UseSparseArrays")
public class GlobalServiceDetailsHolder {

	/**
	 * Created lazily by getInstance and dropped by destroy.
	 */
	private static GlobalServiceDetailsHolder instance;
	private List<TimeZone> timeZones;
	/**
	 * Keyed by Channel.getKey(), and this class only ever adds entries to it; a later channel with
	 * the same key replaces the earlier one.
	 */
	private HashMap<String,Channel> channels = new HashMap<String, Channel>();

	/**
	 * Set to true if the last service details call failed
	 */
	private boolean refetchServiceDetails = false;
	
	public ServiceDetailsState serviceDetailsCallState = ServiceDetailsState.STATE_UNKNOWN;
	/**
	 * Intent actions for LocalBroadcastManager: the handler sends the completed and failed
	 * actions, and ServiceBlockerHandler listens for the released one.
	 */
	public static final String serviceBlockerReleased = "service_blocker_released";
	public static final String serviceDetailsCallCompleted = "service_details_call_completed";
	public static final String serviceDetailsCallFailed = "service_details_call_failed";
	public static final String loginCallsCompleted = "login_calls_completed";
	
	public static enum ServiceDetailsState {
		STATE_UNKNOWN, 
		STATE_IN_PROGRESS, 
		STATE_COMPLETED_SUCCESSFULLY,
		STATE_COMPLETED_WITH_FAILURE;
	}

	public ServiceDetailsState getServiceDetailsState() {
		return serviceDetailsCallState;
	}

	/**
	 * Private constructor to avoid instantiation from anywhere except
	 * within this class.
	 */
	private GlobalServiceDetailsHolder() {
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized GlobalServiceDetailsHolder getInstance() {
		if(instance == null){
			instance = new GlobalServiceDetailsHolder();
		}
		return instance;
	}

	/**
	 * The blocking screen is shown only when a top activity exists, but the request is sent either
	 * way and RequestService's return value is passed back.
	 */
	public int fetchServiceDetail() {
		Activity topActivity = MainApplication.getAnyActivityContext();
		if(topActivity != null) {
			Intent intent = new Intent(MainApplication.getContext(), ServiceDetailsBlockActivity.class);
			topActivity.startActivity(intent);
		}
		return makeServiceDetailsRequest();
	}
	
	public int makeServiceDetailsRequest() {
		// Set before sending, so anything that checks the state during the request sees it as in
		// progress.
		serviceDetailsCallState = ServiceDetailsState.STATE_IN_PROGRESS;
		return RequestService.getServiceDetails(new ServiceDetailsHandler(), refetchServiceDetails);
	}

	private static class ServiceDetailsHandler implements ResponseHandler {

		@Override
		public void onComplete(BaseResponse result) {
			// Collects every failure path (non-200 status, no time zones, no channels, or any
			// exception), so onError runs once at the end.
			boolean error = false;
			if (result.getStatus() == 200) {

				ObjectMapper mapper = new ObjectMapper();
				JsonNode dataNode = result.getData();

				try {

					//Time Zone
					JsonNode arrTimeZones = dataNode.get("TimeZones");
					List<TimeZone> timeZonesList = DateTimeUtility.parseJsonTimeZoneInfoArray(arrTimeZones);
					// A missing or empty time zone list counts as failure, and the channels are
					// then never parsed.
					if(timeZonesList == null || timeZonesList.size() == 0) {
						error = true; 
					}

					//Channels
					if(!error) {
						// findPath searches the whole tree for the first Channels field, not only
						// the top level.
						List<Channel> channelList = mapper.readValue(dataNode.findPath("Channels").toString(),
								new TypeReference<ArrayList<Channel>>() {});

						if(channelList.size() == 0) {
							error = true; 
						} else {	
							String serviceId = dataNode.findPath("ServiceId").asText();
							// Stored only when both lists are non-empty, so a failed response
							// leaves the earlier data in place.
							GlobalServiceDetailsHolder.getInstance().setTimeZones(timeZonesList);
							GlobalServiceDetailsHolder.getInstance().processChannelsList(channelList, serviceId);
							// The serial number of the request that produced this response reaches
							// UserProfileService only when the posted runnable runs.
							completedNotification(result.getRequest().getSN());
							GlobalServiceDetailsHolder.getInstance().refetchServiceDetails = false;
						}
					}

				}catch(Exception e) {
					// Exceptions such as a non-numeric ServiceId or channel number inside
					// processChannelsList end up here and are reported as a failed call.
					e.printStackTrace();
					error = true;
				}
			}
			else {
				error = true;

			}
			if(error) {
				onError(result);
			}
		}

		@Override
		public void onError(BaseResponse result) {

			// Set right away rather than in the posted runnable, so a retry made before the
			// broadcast arrives already passes true to RequestService.
			GlobalServiceDetailsHolder.getInstance().refetchServiceDetails = true;

			/* Notify the local receivers that the service details call has failed */
			Utils.postToUIThread( new Runnable() {
				public void run() {
					// The state changes on the UI thread just before the broadcast, so receivers
					// that read it see the failure state.
					GlobalServiceDetailsHolder.getInstance().serviceDetailsCallState = ServiceDetailsState.STATE_COMPLETED_WITH_FAILURE;
					Intent intent = new Intent(serviceDetailsCallFailed);
					LocalBroadcastManager.getInstance(MainApplication.getContext()).sendBroadcast(intent);
				}
			});
		}

		private void completedNotification(final int rid) {
			/* Notify the local receivers that the service details call has completed successfully */
			Utils.postToUIThread( new Runnable() {
				public void run() {
					GlobalServiceDetailsHolder.getInstance().serviceDetailsCallState = ServiceDetailsState.STATE_COMPLETED_SUCCESSFULLY;
					Intent intent = new Intent(serviceDetailsCallCompleted);
					LocalBroadcastManager.getInstance(MainApplication.getContext()).sendBroadcast(intent);            
					UserProfileService.setGlobalDetailsCallFinished(rid);
				}
			});
		}
	}

	/**
	 * Callers override onComplete, and constructing an instance registers the receiver.
	 */
	public static class ServiceBlockerHandler {
		public ServiceBlockerHandler() {
			LocalBroadcastManager.getInstance(MainApplication.getContext()).registerReceiver(ServiceDetailsBlockerReleasedReceiver,
					new IntentFilter(serviceBlockerReleased));
		}

		private BroadcastReceiver ServiceDetailsBlockerReleasedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregistering first means each instance reacts to at most one release broadcast.
				LocalBroadcastManager.getInstance(MainApplication.getContext()).unregisterReceiver(this);
				try {
					onComplete();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		public void onComplete() { }
	}

	/**
	 * Converts List of channels to a HashMap keyed by channel key.
	 * Also filters out undesirable channels for some ServiceIds.
	 * @param serviceId - ServiceId of interest, delivered as string
	 */
	private void processChannelsList(List<Channel> channelList, String serviceId) {
		// Stays 0 when serviceId is null, which matches neither filtered id, so every channel is
		// kept.
		int serviceIdInt = 0;

		if(serviceId != null) {
			serviceIdInt = Integer.parseInt(serviceId);			
		}

		int channelNum;
		for (Channel channel : channelList) {
			// For this id, for example, channel 125 or 600 is skipped while channel 200 is stored.
			if(serviceIdInt == 71100) {
				// skip the excluded channel numbers
				channelNum = Integer.parseInt(channel.getChannelNo());
				if(!((channelNum >= 121 && channelNum <= 134) || //100's
						(channelNum >= 341 && channelNum <= 342)|| //300's
						(channelNum == 333) ||
						(channelNum >= 500))) {
					channels.put(channel.getKey(), channel);
				}
			}

			else if(serviceIdInt == 69410) {
				// skip the excluded channel numbers
				channelNum = Integer.parseInt(channel.getChannelNo());
				// For this id, for example, channel 611 is skipped while channel 603 is stored.
				if(!((channelNum >= 600 && channelNum <= 602) || (channelNum >= 610 && channelNum <= 612 ) ||
						channelNum == 1610 )){
					channels.put(channel.getKey(), channel);
				}
			} else {
				//Add all the channels 
				channels.put(channel.getKey(), channel);
			}
		}
	}

	public Channel getChannel(String key) {
		return channels.get(key);
	}

	public HashMap<String,Channel> getChannels() {
		// Returns the live map, so changes made by a caller affect the holder itself.
		return channels;
	}

	public List<TimeZone> getTimeZones() {
		return timeZones;
	}

	public void setTimeZones(List<TimeZone> timeZones) {
		this.timeZones = timeZones;
	}

	/**
	 * Clears only the static reference, so the next getInstance builds a new holder with no
	 * channels or time zones.
	 */
	public void destroy() {
		instance = null;
	}
}
