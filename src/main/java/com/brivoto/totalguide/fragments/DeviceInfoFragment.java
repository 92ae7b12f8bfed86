/*
 * Shows and edits one device's settings: its name, whether it is the default device, a link to its
 * channel lineup, its recording disk usage and a delete action. onCreateView reads the device from
 * the arguments and hides the controls the user's MSO does not allow. It wires clicks to
 * RequestService calls, whose replies come back through DeviceInfoResponseHandler on the UI
 * thread. A name save runs first and, on success, hands over to handleIfChangeInDefaultStatus,
 * which updates UserProfileService and then either returns to the previous screen or restarts
 * SettingsActivity. The disk space bar loops a loading animation in DiskSpaceAnimationListener
 * until the disk space reply or its error sets the listener's state, and then draws the final bar.
 */
package com.brivoto.totalguide.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.brivoto.totalguide.ChannelLineupActivity;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.SettingsActivity;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.GlobalServiceDetailsHolder;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;
import com.brivoto.totalguide.utils.ValidationUtil;

import java.lang.ref.WeakReference;

public class DeviceInfoFragment extends Fragment {

	private EditText device_name;
	/**
	 * The device being edited. onResume replaces it with the matching instance from the profile's
	 * set, while each response handler keeps the instance that was current when the handler was
	 * built.
	 */
	private DeviceDetailModel device;
	private RelativeLayout channel_line_up_container;
	private TextView channel_line_up;
	private RadioButton defaultOn;
	private RadioButton defaultOff;
	private View save_changes;
	private View del_device;
	private View separator_del_device;
	private View diskSpace;
	private View defaultSettings;
	private View loader;
	private View diskSpaceContainer;
	private TextView diskSpaceMessage;
	private View diskSpaceFull;
	private View diskSpaceEmpty;
	private TextView diskSpaceFullText;
	private TextView diskSpaceEmptyText;
	/**
	 * Created only when the device can schedule recordings. The disk space reply and error paths
	 * dereference it, and that request is only sent after it has been created.
	 */
	private DiskSpaceAnimationListener diskSpaceAnimationListener;

	/**
	 * Sets no arguments, so the caller must supply a Bundle with a DeviceDetailModel under
	 * "deviceObject" before the view is created, because onCreateView reads it without a null
	 * check.
	 */
	public static Fragment newInstance() {
		DeviceInfoFragment mFragment = new DeviceInfoFragment();
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View fragmentView = inflater.inflate(
				R.layout.fragment_device_info,
				container, false);

		Bundle args = getArguments();
		// A missing Bundle or key makes the log line below throw, because device would be null.
		device = (DeviceDetailModel) args.getSerializable("deviceObject");
		
		LogService.d("SETTINGS", "Obtained device object:"
				+ device.getDeviceName());
		device_name = (EditText) fragmentView
				.findViewById(R.id.edit_device_name);
		channel_line_up_container = (RelativeLayout) fragmentView
				.findViewById(R.id.channelLineUp_container);
		channel_line_up = (TextView) fragmentView
				.findViewById(R.id.channel_line_up);
		defaultOn = (RadioButton) fragmentView.findViewById(R.id.state_on);
		defaultOff = (RadioButton) fragmentView.findViewById(R.id.state_off);
		int radioGroupPaddingLeft = RecordingService.getRadioGroupPaddingBasedOnOSVersion();
		defaultOn.setPadding(radioGroupPaddingLeft, 0, 0, 0);
		defaultOff.setPadding(radioGroupPaddingLeft, 0, 0, 0);
		// For disk space information
		diskSpaceContainer = fragmentView
				.findViewById(R.id.settings_diskspace_container);
		diskSpaceMessage = (TextView) fragmentView
				.findViewById(R.id.settings_diskspace_message);
		diskSpace = fragmentView
				.findViewById(R.id.settings_diskspace);
		diskSpaceFull = fragmentView
				.findViewById(R.id.settings_diskspace_full);
		diskSpaceEmpty = fragmentView
				.findViewById(R.id.settings_diskspace_empty);
		diskSpaceFullText = (TextView) fragmentView
				.findViewById(R.id.settings_available_space_text1);
		diskSpaceEmptyText = (TextView) fragmentView
				.findViewById(R.id.settings_available_space_text2);
		// only if there is more than one device
		defaultSettings = fragmentView.findViewById(R.id.default_device_settings);
		save_changes = fragmentView.findViewById(R.id.save_changes);
		// shown only if the MSO supports adding devices
		separator_del_device = fragmentView
				.findViewById(R.id.seperatar_devices_del);
		del_device = fragmentView
				.findViewById(R.id.settings_devices_del);
		loader = fragmentView
				.findViewById(R.id.loader);
		loader.setBackground(null);
		device_name.setText(device.getDeviceName());
		String msoId = UserProfileService.getAuthenticatedUserInfo()
				.getMsoInfo().getMsoIdentifier();
		// When the MSO forbids renaming, removing the key listener stops typing and turning off
		// touch focus stops the field from taking focus, so the text stays visible but read-only.
		// The edit icon is hidden to match.
		if (!SupportedMSOHelper.getInstance().canEditDeviceNameForMSO(msoId)) {
			device_name.setKeyListener(null);
			device_name.setFocusableInTouchMode(false);
			fragmentView.findViewById(R.id.edit_icon)
					.setVisibility(View.GONE);
		} else {
			device_name.setFocusableInTouchMode(true);
		}
		// The default radio starts checked only for the profile's current device.
		// handleIfChangeInDefaultStatus later compares this radio against the same current device
		// to detect a change.
		if (device.equals(UserProfileService.getCurrentDeviceDetailModel())) {
			defaultOn.toggle();
		}

		if (SupportedMSOHelper.getInstance().canChangeChannelLineupForMSO(msoId)) {
			fragmentView.findViewById(R.id.channel_line_up_next_arrow)
					.setVisibility(View.VISIBLE);
			// Opens the lineup picker for this device. The lineup picked there shows on return
			// because onResume reloads the device from the profile.
			channel_line_up_container.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intentChannelLineupPicker = new Intent(getActivity(),
							ChannelLineupActivity.class);
					intentChannelLineupPicker.putExtra("MSOInfo",
							UserProfileService.getAuthenticatedUserInfo().getMsoInfo());
					intentChannelLineupPicker.putExtra("isLoggedIn",
							true);
					intentChannelLineupPicker.putExtra(
							"fromDeviceInfo", true);
					intentChannelLineupPicker.putExtra("deviceInfo",
							device);
					getActivity().startActivity(intentChannelLineupPicker);
				}
			});


		}

		// With exactly one device there is no other device to make default, so the default section
		// is hidden. If the name is also locked, nothing on the screen can change, so Save is
		// hidden as well.
		if (UserProfileService.getDeviceDetailModelSet() != null
				&& UserProfileService.getDeviceDetailModelSet().size() == 1) {
			defaultSettings.setVisibility(View.GONE);
			if (!SupportedMSOHelper.getInstance().canEditDeviceNameForMSO(msoId)) {
				save_changes.setVisibility(View.GONE);
			}
		}

		// The delete row and its separator are tied to the MSO's add-device support.
		if (!SupportedMSOHelper.getInstance().isAddingDeviceSupportedForMSO(msoId)) {
			del_device.setVisibility(View.GONE);
			separator_del_device.setVisibility(View.GONE);
		}

		// Disk space information
		if (device.isCanScheduleRecordings()) {
			diskSpaceAnimationListener = new DiskSpaceAnimationListener();
			diskSpaceAnimationListener.startDiskSpaceAnimation();
			RequestService.getDiskSpace(new DeviceInfoResponseHandler(this),
					device.getDeviceProfileId());
		} else {
			diskSpaceContainer.setVisibility(View.GONE);
		}

		// Listeners are attached only to controls left visible by the checks above, so those
		// visibility decisions must stay before this point.
		if(save_changes.getVisibility() == View.VISIBLE) {
			save_changes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The name is compared after trimming, so a change that only adds surrounding
					// spaces counts as no change and goes straight to the default-status check.
					String displayedText = device_name.getText().toString().trim();
					if (!device.getDeviceName().equals(displayedText)) {
						if (ValidationUtil.deviceNameValidation(displayedText)) {
							showLoader();
							// The handler gets the new name, so that on success it can rename the
							// profile's copy of the device and then continue with
							// handleIfChangeInDefaultStatus.
							RequestService.updateDeviceName(new DeviceInfoResponseHandler(DeviceInfoFragment.this, displayedText),
									device.getDeviceProfileId(), displayedText);
						} else {
							Utils.showAlert(getActivity(), getActivity()
									.getResources().getString(
											R.string.invalid_device_name_error));
						}
					} else {
						handleIfChangeInDefaultStatus();
					}
				}
			});
		}
		if (del_device.getVisibility() == View.VISIBLE) {
			del_device.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					deleteDevice();
				}
			});
		}

		return fragmentView;

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Keeps the soft keyboard hidden whenever the screen comes back, even though the name
		// field may be focusable.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Refresh the device from the user profile so that the shown
		// channel lineup is up to date
		for (DeviceDetailModel dev : UserProfileService
				.getDeviceDetailModelSet()) {
			// Matched by equals, so the profile's instance, which may carry a newly chosen lineup,
			// replaces the field. A device with no lineup gets null text, which a TextView shows
			// as empty.
			if (dev.equals(device)) {
				device = dev;
				String channelLineupStr = null;
				if (device.getChannelLineUpInfo() != null) {
					channelLineupStr = device.getChannelLineUpInfo()
							.getServiceName();
				}
				channel_line_up.setText(channelLineupStr);
				break;
			}
		}
	}

	/**
	 * If fetchServiceDetailsCalled is true, the settings screen is restarted
	 * with a cleared stack. Else the user is simply navigated back.
	 * <p>
	 * This method gets called from 
	 * <ul>
	 * 	<li> device name change and default status change</li>
	 * 	<li> when clicked on save without changing anything</li>
	 * 	<li> when device is removed</li>
	 * </ul>
	 *
	 *
	 * @param fetchServiceDetailsCalled true if fetchServiceDetails API call is made successfully
	 */
	private void updateUIOnSaveChangesOrDeleteDeviceSuccess(boolean fetchServiceDetailsCalled) {
		// true leads to a full restart of SettingsActivity so it reloads the changed profile.
		// false simply steps back one screen.
		if (fetchServiceDetailsCalled) {
			clearStackAndStartSettings();
		} else {
			onBackPressed();
		}
	}


	public void onBackPressed() {
		// A reply may arrive after the activity is gone or closing. In that case nothing is done.
		if (getActivity() != null && !getActivity().isFinishing()) {
			getActivity().onBackPressed();
		}
	}

	public void clearStackAndStartSettings() {

		if (getActivity() != null && !getActivity().isFinishing()) {
			Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
			settingsIntent.putExtra("restartBackActivity", true);
			// Start it without a transition animation
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Clear stack and run activity at the top
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The current activity is finished before SettingsActivity is started with CLEAR_TOP
			// and NO_ANIMATION, and overridePendingTransition then applies the slide animations in
			// its place.
			getActivity().finish();
			// Start settings activity
			startActivity(settingsIntent);
			// Left - Right transition
			getActivity().overridePendingTransition(R.anim.slide_out_left,
					R.anim.slide_out_right);
		}
	}

	private void showAlertForInvalidCLU() {
		// The device has no channel lineup.
		Utils.showDialog(
				getActivity(),
				getResources().getString(R.string.settings_alert_null_device_clu),
				getResources().getString(R.string.ok),
				new Utils.CustomDialogInterface() {
					public void onDismiss() {
						// After the user dismisses the alert, the screen steps back without a
						// restart, because the default device was left unchanged.
						updateUIOnSaveChangesOrDeleteDeviceSuccess(false);
					}
				});
	}

	/**
	 * Compares the radio state with the profile's current device. Turning the radio off for the
	 * current device hands the default role to whatever the profile makes current once this device
	 * is removed. Turning it on for another device makes that device current. If neither applies,
	 * the screen just steps back.
	 */
	private void handleIfChangeInDefaultStatus() {
		boolean defaultStatusChanged = false;
		if (UserProfileService.getCurrentDeviceDetailModel().equals(
				(device))
				&& !defaultOn.isChecked()) {
			// if there is change in default status
			UserProfileService.removeDeviceDetailModel(device);
			DeviceDetailModel selectedDevice = UserProfileService
					.getCurrentDeviceDetailModel();
			UserProfileService.addDeviceDetailModel(device);
			defaultStatusChanged = true;
			if (selectedDevice.getChannelLineUpInfo() == null) {
				// The new default device has no channel lineup, keep this one.
				UserProfileService.setCurrentDeviceDetailModel(device);
				showAlertForInvalidCLU();
				return;
			}
		} else if (!UserProfileService.getCurrentDeviceDetailModel().equals(
				(device))
				&& defaultOn.isChecked()) {
			// A device without a channel lineup is never made default. The user sees an alert
			// instead.
			if (device.getChannelLineUpInfo() == null) {
				// The device has no channel lineup.
				showAlertForInvalidCLU();
				return;
			} else {
				UserProfileService.setCurrentDeviceDetailModel((device));
				defaultStatusChanged = true;
			}
		}

		if (defaultStatusChanged) {
			// When the default changed, the cache is invalidated. An empty service id prompts an
			// app restart. Otherwise service details are fetched and recordings are synced for the
			// new default device.
			MainApplication.invalidateCache();
			if (Utils.isEmpty(UserProfileService.getServiceId())) {
				// Prompt for an app restart and do not proceed
				Utils.showRelaunchDialog();
			} else {
                // Call fetch service details to sync recording data
                GlobalServiceDetailsHolder.ServiceBlockerHandler handler = new GlobalServiceDetailsHolder.ServiceBlockerHandler() {
                    @Override
                    public void onComplete() {
                        if (DeviceInfoFragment.this != null && DeviceInfoFragment.this.isVisible()
								&& getActivity() != null && ! getActivity().isFinishing()) {
                            updateUIOnSaveChangesOrDeleteDeviceSuccess(true);
                        }
                    }
                };
                GlobalServiceDetailsHolder.getInstance().fetchServiceDetail();
                RecordingService.syncRecordings();
			}
		} else {
			updateUIOnSaveChangesOrDeleteDeviceSuccess(false);
		}

	}

	private void deleteDevice() {

		// Returning true from onTouchEvent without calling super skips the Dialog's own touch
		// handling, such as cancelling on a touch outside, so only the two buttons close it.
		final Dialog dialog = new Dialog(getActivity()) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Consume all touch events.
				return true;
			}
		};

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_confirm);
		final TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
		final TextView deleteBtn = (TextView) dialog.findViewById(R.id.dialog_action);
		final TextView message = (TextView) dialog.findViewById(R.id.message);
		deleteBtn.setText(getResources().getString(R.string.delete));
		message.setText(getResources().getString(R.string.DELETE_DIALOG_MESSAGE));
		final View topbar = (View) dialog.findViewById(R.id.listTopBar);
		topbar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
		final View bottombar = (View) dialog.findViewById(R.id.listBottomBar);
		bottombar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
		dialog.show();

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loader disables the inputs until the unregister reply arrives. The handler
				// removes the device from the profile on success, or shows an error alert.
				dialog.dismiss();
				showLoader();
				RequestService.unregisterDevice(new DeviceInfoResponseHandler(
						DeviceInfoFragment.this), device.getDeviceProfileId(),
						device.getDeviceId());
			}
		});
	}

	public void showLoader() {
		modifyClickable(false);
		loader.setVisibility(View.VISIBLE);
	}

	public void hideLoader() {
		modifyClickable(true);
		loader.setVisibility(View.INVISIBLE);
	}

	/**
	 * Disables every input while a rename or delete request is pending, so a second request cannot
	 * start before the first reply. hideLoader enables them again in both the success and the
	 * error paths.
	 */
	private void modifyClickable(boolean isClickable) {
		device_name.setEnabled(isClickable);
		channel_line_up_container.setEnabled(isClickable);
		defaultOn.setEnabled(isClickable);
		defaultOff.setEnabled(isClickable);
		save_changes.setEnabled(isClickable);
		del_device.setEnabled(isClickable);
	}

	/**
	 * Handles the responses of the disk space, update device name and
	 * unregister device API calls
	 */

	public static class DeviceInfoResponseHandler implements ResponseHandler {

		/**
		 * A weak reference, so a pending request does not keep the fragment alive. The profile
		 * updates below still run without the fragment, and only the UI steps are skipped.
		 */
		WeakReference<DeviceInfoFragment> frag;
		/**
		 * Captured from the fragment at construction, so the fragment must be non-null when the
		 * handler is built.
		 */
		DeviceDetailModel device;
		/**
		 * null for the disk space and delete requests. For a rename it holds the trimmed name the
		 * user entered.
		 */
		String newDeviceName = null;

		public DeviceInfoResponseHandler(final DeviceInfoFragment fragment) {
			this.frag = new WeakReference<>(fragment);
			device = frag.get().device;
		}

		public DeviceInfoResponseHandler(final DeviceInfoFragment fragment, String newDeviceName) {
			this.frag = new WeakReference<>(fragment);
			device = frag.get().device;
			this.newDeviceName = newDeviceName;
		}

		@Override
		public void onComplete(BaseResponse result) {

			Utils.postToUIThread(new Runnable() {

				@Override
				public void run() {
					// The request type, one of the R.integer ids, decides which of the three
					// replies this is. Any status other than 200 goes to onError.
					int type = result.getRequest().getRequestType();
					switch (type) {
					case R.integer.request_diskspace: {
						if (result.getStatus() == 200) {
							JsonNode dataNode = result.getData();
							LogService.d(
									"SETTINGS",
									"Diskspace:\nUrl: "
											+ result.getRequest().getUrlStr()
											+ "\nResponse:\n" + dataNode);
							Float percentInt = null;
							try {
								// toString gives the node's JSON text. A number such as 37.5
								// parses, while a quoted text value keeps its quotes and fails
								// parseFloat, which sends it to onError like a missing value.
								String percent = dataNode.findPath(
										"percentDiskSpaceUsed")
										.toString();

								try {
									percentInt = Float.parseFloat(percent);
									// Values outside 0 to 100 are treated as errors, so the
									// animation listener only ever receives a percentage it can
									// draw.
									if (!((percentInt >= 0) && (percentInt <= 100))) {
										onError(result);
										return;
									}
								} catch (Exception e) {
									// Response does not contain proper
									// diskspace information
									e.printStackTrace();
									onError(result);
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
								onError(result);
								return;
							}
							DeviceInfoFragment fragment = frag.get();
							if (fragment != null && !fragment.isHidden() && !fragment.isDetached() &&
									fragment.getActivity() != null) {
								// Only stores the value. The bar is redrawn when the current
								// loading animation cycle ends.
								fragment.diskSpaceAnimationListener.setDiskSpaceContent(percentInt);
							}
						} else {
							onError(result);

						}
					}
						break;
					case R.integer.update_device_name:
						if (result.getStatus() == 200) {
							LogService.d("SETTINGS","Device name successfully updated.");
							if(newDeviceName != null) {
								boolean wasDefault = false;
								// The default flag is read before removal, because removing the
								// current device can make the profile pick another one as current.
								if (UserProfileService.getCurrentDeviceDetailModel().equals(device)) {
									wasDefault = true;
								}
								// The device is taken out of the profile's set before the rename
								// and added back after. Clearing the fetch time makes the device
								// list reload with the new name.
								UserProfileService.removeDeviceDetailModel(device);
								UserProfileService.getCurrentDeviceDetailModel();
								device.setDeviceName(newDeviceName);
								UserProfileService.addDeviceDetailModel(device);
								/*
								* Clearing fetch time so that when the device name changes in edit screen, device list
								* will update itself w.r.t latest changes
								*/
								UserProfileService.clearFetchTimeForUserData("deviceDetailModelSet");
								if (wasDefault) {
									UserProfileService.setCurrentDeviceDetailModel(device);
								}
							}
							DeviceInfoFragment fragment = frag.get();
							if (fragment != null && !fragment.isHidden() && !fragment.isDetached() &&
									fragment.getActivity() != null) {
								fragment.hideLoader();
								// After a successful rename, the default radio is handled next, so
								// one Save applies both changes in order.
								fragment.handleIfChangeInDefaultStatus();
							}
						} else {
							onError(result);
						}
						break;
					case R.integer.unregister_device:
						if (result.getStatus() == 200) {
							// Deleting the default device forces a cache reset and a service
							// detail fetch, like a default switch. Deleting any other device just
							// steps back.
							boolean wasDefault = false;
							if ((UserProfileService.getCurrentDeviceDetailModel()!=null) && device.equals(UserProfileService
									.getCurrentDeviceDetailModel())) {
								wasDefault = true;
							}
							UserProfileService.removeDeviceDetailModel(device);
							/*
							* Clearing fetch time so that when the device is removed, device list
							* will update itself w.r.t latest changes
							*/
							UserProfileService.clearFetchTimeForUserData("deviceDetailModelSet");

							final DeviceInfoFragment fragmentInstance = frag.get();
							// delay navigation to settings screen until we
							// sync with server
							if (wasDefault) {
								MainApplication.invalidateCache();
								if (Utils.isEmpty(UserProfileService.getServiceId())) {
									// Prompt for an app restart and do not proceed
									Utils.showRelaunchDialog();
								} else {
                                    GlobalServiceDetailsHolder.ServiceBlockerHandler handler = new GlobalServiceDetailsHolder.ServiceBlockerHandler() {

                                        @Override
                                        public void onComplete() {
                                            if (fragmentInstance != null && fragmentInstance.isVisible() &&
													fragmentInstance.getActivity() != null && !fragmentInstance.getActivity().isFinishing()) {
                                                fragmentInstance.updateUIOnSaveChangesOrDeleteDeviceSuccess(true);
                                            }
                                        }
                                    };
                                    GlobalServiceDetailsHolder.getInstance().fetchServiceDetail();
                                    RecordingService.syncRecordings();
									// The loader is hidden here once the fetch and sync have been
									// started, and only if the fragment is still on screen.
									if (fragmentInstance != null && fragmentInstance.isVisible() &&
											fragmentInstance.getActivity() != null && !fragmentInstance.getActivity().isFinishing()) {
                                        fragmentInstance.hideLoader();
                                    }
								}
								
							} else {
								if (fragmentInstance != null && fragmentInstance.isVisible() &&
										fragmentInstance.getActivity() != null && !fragmentInstance.getActivity().isFinishing()) {
									fragmentInstance.updateUIOnSaveChangesOrDeleteDeviceSuccess(false);
								}
							}

						} else {
							onError(result);
						}
					}
				}
			});
		}

		@Override
		public void onError(BaseResponse result) {
			// The type is read before posting, so the posted block only needs the captured value.
			final int type = result.getRequest().getRequestType();

			Utils.postToUIThread(new Runnable() {

				@Override
				public void run() {
					DeviceInfoFragment fragment = frag.get();
					if (fragment != null && !fragment.isHidden() && !fragment.isDetached() &&
							fragment.getActivity() != null) {
						switch (type) {

						//Handle error in diskSpace Call
						case R.integer.request_diskspace: {
							// Marks the animation as ending with no value, so the next animation
							// end shows the disk space error message.
							fragment.diskSpaceAnimationListener.onError();
						}
						break;
						//Handle error in update device name call
						case R.integer.update_device_name:
							fragment.hideLoader();
							LogService.d(
									"SETTINGS",
									"Device name could not be updated.");
							Utils.showAlert(
									fragment.getActivity(),
									fragment.getResources().getString(
											R.string.ERROR_UPDATE_DEVICE));
							break;
						//Handle error in delete Call
						case R.integer.unregister_device:
							frag.get().hideLoader();
							Utils.showAlert(
									fragment.getActivity(),
									fragment.getResources().getString(
											R.string.ERROR_DELETE_DEVICE));
						}
					}
				}
			});
		}
	}

	/**
	 * Drives the disk bar as a loop. Each animation end restarts the animation until a percentage
	 * arrives. The next end then sets the bar proportions and flags lastAnimation, and the end
	 * after that shows the text or, if onError set the flag with no value, the error.
	 */
	private class DiskSpaceAnimationListener implements Animation.AnimationListener {
		private boolean lastAnimation = false;
		private Float diskSpacePercentFull;

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(final Animation animation) {
			// Posted to the view, so the layout changes and the animation restart happen after the
			// current animation callback returns.
			diskSpaceFull.post(new Runnable() {
				@Override
				public void run() {
					if (lastAnimation) {
						if (diskSpacePercentFull != null) {
							setDiskSpaceInformation();
						} else {
							diskSpace.setVisibility(View.INVISIBLE);
							diskSpaceMessage.setTextColor(MainApplication.getContext().getResources().getColor(R.color.diskspace_error));
							diskSpaceMessage.setText(MainApplication.getContext().getResources().getString(R.string.settings_diskspace_error));
						}
					}
					else
					{
						if (diskSpacePercentFull != null) {
							// Example: 30.4 rounds to 30, giving the full view a weight of 0.70
							// and the empty view a weight of 0.30 inside their LinearLayout.
							Integer percent = Math.round(diskSpacePercentFull);
							LinearLayout.LayoutParams paramFull = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.MATCH_PARENT, (float) (100 - percent) / 100);
							LinearLayout.LayoutParams paramEmpty = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
									(float) percent / 100);

							diskSpaceFull.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
							diskSpaceFull.setLayoutParams(paramFull);
							diskSpaceEmpty.setLayoutParams(paramEmpty);
							lastAnimation = true;
						}
						// The same Animation object is restarted, so this listener receives its
						// end again.
						diskSpaceFull.startAnimation(animation);
					}
				}
			});
		}

		private void setDiskSpaceInformation() {
			diskSpaceMessage.setVisibility(View.INVISIBLE);
			// Example: 57.6 rounds to 58, giving "58%" used and "42%" free. Because 58 is at least
			// 42, the text goes on the full side. At 41 it would go on the empty side.
			Integer percent = Math.round(diskSpacePercentFull);
			// Logic to place the text on screen
			String text = " " + percent + "% " + getResources().getString(R.string.used) + ", " + (100 - percent)
					+ "% " + getResources().getString(R.string.free) + " ";
			// if at least 42% is used, the text is put on the used part of
			// the bar, else on the free part.
			if (percent >= 42) {
				diskSpaceFullText.setText(text);
				diskSpaceFullText.setVisibility(View.VISIBLE);
				diskSpaceEmptyText.setVisibility(View.INVISIBLE);
			} else {
				diskSpaceEmptyText.setText(text);
				diskSpaceFullText.setVisibility(View.INVISIBLE);
				diskSpaceEmptyText.setVisibility(View.VISIBLE);
			}
		}

		public void setDiskSpaceContent (Float percentF) {
			this.diskSpacePercentFull = percentF;
		}

		/**
		 * Leaves diskSpacePercentFull null, which the next animation end reads as the failure
		 * case.
		 */
		public void onError() {
			lastAnimation = true;
		}

		public void startDiskSpaceAnimation() {
			// The full part starts grey during loading. It turns navy once a percentage arrives.
			diskSpaceFull.setBackgroundColor(ThemeService.getColor(R.color.grey_shade1));
			Animation loadAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_diskspace);
			loadAnimation.setAnimationListener(this);
			diskSpaceFull.startAnimation(loadAnimation);
		}
	}

}
