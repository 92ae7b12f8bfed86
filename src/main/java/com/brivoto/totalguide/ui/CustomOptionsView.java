/*
 * Shows a sliding panel of option buttons (favorite, info, record, watch, grid) for one guide item
 * described by a CustomOptionsState. Construction inflates a layout and removes the record and
 * watch buttons when their services hide them. It then calls refresh, which works out each
 * button's state from the item and the user profile and binds its drawable and click handler. A
 * click flips the button between enabled and selected, runs the matching action in buttonClicked,
 * then notifies the OptionsAdapter. toggleView slides the panel in or out, and onAnimationEnd
 * removes it from its parent once it is closed. The toggle path and the click path share the
 * isButtonClickEnabled gate, so only one action runs at a time.
 */
package com.brivoto.totalguide.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoto.totalguide.ChannelActivity;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.ProgramActivity;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Channel;
import com.brivoto.totalguide.models.ChannelUniqueIdentifierInfo;
import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.services.MyFavoriteChannelService;
import com.brivoto.totalguide.services.MyFavoritesService;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.services.TuningService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.GlobalServiceDetailsHolder;

import java.util.Date;
import java.util.HashMap;

public class CustomOptionsView extends RelativeLayout implements Animation.AnimationListener {

	/**
	 * Values stored in buttonStates; refresh turns DISABLED into a disabled view, ENABLED into an
	 * enabled but not activated view, and SELECTED into an enabled and activated view.
	 */
	public static final int ENABLED = 1;
	public static final int DISABLED = 0;
	public static final int SELECTED = 2;
	private ViewGroup buttonContainer;
	/**
	 * Field initializers run after super(context), so getContext is already usable here.
	 */
	private LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
	/**
	 * isOpen is the target state of the last toggle, directionLeft picks the left or right slide
	 * animations, and highlight decides whether highLight touches the parent row.
	 */
	private boolean isOpen = false, directionLeft = false, highlight = true;
	private OptionsAdapter mAdapter;
	/**
	 * Cleared by toggleView and by every accepted click, then set again by onAnimationEnd or by
	 * the branch of buttonClicked that ran.
	 */
	private boolean isButtonClickEnabled = true;
	private CustomOptionsState optionsState;
	/**
	 * Keys are button view ids and values are DISABLED, ENABLED or SELECTED; every child of the
	 * container needs an entry, because refresh and the click handler switch on the unboxed value.
	 */
	private HashMap<Integer, Integer> buttonStates;
	/**
	 * Maps each button id to the key passed to ThemeService.getOptionsDrawable; each id starts
	 * mapped to itself and setStateDrawable can replace it.
	 */
	private HashMap<Integer, Integer> buttonDrawables;

	/**
	 * Describes the item the panel acts on; for channel items it also holds a channel identifier
	 * derived at construction.
	 */
	public static class CustomOptionsState {
		private int position;
		private String detailUrl;
		private String title;
		private GatewayDataType gatewayType;
		private String id;
		private ChannelUniqueIdentifierInfo channel;
		private int timeSlot;
		private Date startDate;

		/**
		 * For a channel item with an id, the id is parsed as the integer source id and the title
		 * is used as the channel number; a non-numeric id throws NumberFormatException.
		 */
		public CustomOptionsState(int position, String detailUrl, String id, String title,
				int timeSlot, Date startDate, GatewayDataType type) {
			setPosition(position);
			setTitle(title);
			setDetailUrl(detailUrl);
			setId(id);
			setGatewayType(type);
			setTimeSlot(timeSlot);
			setStartDate(startDate);
			if (getGatewayType() == GatewayDataType.GatewayDataType_CHANNEL && id != null) {
				setChannel(title, Integer.valueOf(id));
			}
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public String getDetailUrl() {
			return detailUrl;
		}

		public void setDetailUrl(String detailUrl) {
			this.detailUrl = detailUrl;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public GatewayDataType getGatewayType() {
			return gatewayType;
		}

		public void setGatewayType(GatewayDataType gatewayType) {
			this.gatewayType = gatewayType;
		}

		public ChannelUniqueIdentifierInfo getChannel() {
			return channel;
		}

		/**
		 * The identifier combines the source id, the profile's current service id and the channel
		 * number string.
		 */
		public void setChannel(String channelNo, int sourceId) {
			this.channel = new ChannelUniqueIdentifierInfo(sourceId,
					UserProfileService.getServiceId(), channelNo);
		}

		public int getTimeSlot() {
			return timeSlot;
		}

		public void setTimeSlot(int timeSlot) {
			this.timeSlot = timeSlot;
		}

		public Date getStartDate() {
			return startDate;
		}

		public void setStartDate(Date startDate) {
			this.startDate = startDate;
		}

	}

	/**
	 * The state is assigned before initStates because initContainer ends in refresh, which reads
	 * it.
	 */
	public CustomOptionsView(Context context, int resource, boolean fromLeft, boolean highlight, CustomOptionsState state) {
		super(context);
		this.optionsState = state;
		initStates(resource, fromLeft, highlight);
	}

	/**
	 * @return the optionsState
	 */
	public CustomOptionsState getOptionsState() {
		return optionsState;
	}

	/**
	 * @param optionsState
	 *            the optionsState to set
	 */
	public void setOptionsState(CustomOptionsState optionsState) {
		// Only swaps the reference; call refresh to recompute the buttons for the new item.
		this.optionsState = optionsState;
	}

	/**
	 * Initialize the options view states
	 * 
	 * @param resource
	 *            resource id of the custom view
	 * @param fromLeft
	 *            whether the view slides in and out from the left side.
	 */
	@SuppressLint("UseSparseArrays")
	public void initStates(int resource, boolean fromLeft, boolean highlight) {
		// Initialize the state of options view buttons.
		buttonStates = new HashMap<Integer, Integer>();
		// Every button starts disabled, and refreshStates then enables or selects the ones that
		// apply.
		buttonStates.put(R.id.options_favorite, DISABLED);
		buttonStates.put(R.id.options_info, DISABLED);
		buttonStates.put(R.id.options_rec, DISABLED);
		buttonStates.put(R.id.options_watch, DISABLED);
		buttonStates.put(R.id.options_grid, DISABLED);

		// Initialize the button's drawables.
		buttonDrawables = new HashMap<Integer, Integer>();
		buttonDrawables.put(R.id.options_favorite, R.id.options_favorite);
		buttonDrawables.put(R.id.options_info, R.id.options_info);
		buttonDrawables.put(R.id.options_rec, R.id.options_rec);
		buttonDrawables.put(R.id.options_watch, R.id.options_watch);
		buttonDrawables.put(R.id.options_grid, R.id.options_grid);

		this.directionLeft = fromLeft;
		this.highlight = highlight;
		initContainer(resource);
	}

	/**
	 * Removes the first child with the given id and leaves the container unchanged when none
	 * matches; any exception is printed and swallowed.
	 */
	public void removeHiddenViewFromContainer(int id) {
		try {
			// Looked up here because initContainer calls this before refresh has assigned the
			// container.
			buttonContainer = (ViewGroup) findViewById(R.id.options_view_container);
			for (int i = 0; i < this.buttonContainer.getChildCount(); i++) {
				View itemView = this.buttonContainer.getChildAt(i);
				Integer bType = itemView.getId();
				if (bType == id) {
					this.buttonContainer.removeViewAt(i);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initContainer(int resource) {
		inflater.inflate(resource, this, true);

		// Hidden buttons are removed before refresh, so they never get a state, a drawable or a
		// click handler.
		if (RecordingService.showRecordButton() == false)
			removeHiddenViewFromContainer(R.id.options_rec);
		if (TuningService.showWatchButton() == false)
			removeHiddenViewFromContainer(R.id.options_watch);

		refresh();
	}

	/**
	 * Refreshes the states of the buttons on options view. Selected items have
	 * activated drawables.
	 */
	private void refreshStates() {
		// The type must be non-null, since the switch below on a null enum throws.
		GatewayDataType type = optionsState.getGatewayType();
		String id = optionsState.getId();
		DeviceDetailModel currDevice = UserProfileService.getCurrentDeviceDetailModel();
		// With no current device, watch is enabled anyway so that tapping it reaches the no-device
		// dialog in buttonClicked.
		if (currDevice == null) {
			setState(R.id.options_watch, ENABLED);
		}

		// Grid needs only a channel, but watch also needs a device that reports it can tune.
		if (optionsState.getChannel() != null) {
			setState(R.id.options_grid, ENABLED);
			if (TuningService.showWatchButton() && currDevice != null
					&& currDevice.isCanTune()) {
				setState(R.id.options_watch, ENABLED);
			}
		}

		// Info needs a detail URL and a type other than NONE.
		if (optionsState.getDetailUrl() != null && type != GatewayDataType.GatewayDataType_NONE) {
			setState(R.id.options_info, ENABLED);
		}

		switch (type) {
		// Movies, TV series and celebrities each check their own favorites list: a hit selects the
		// button, any other non-null id enables it, and a null id leaves it disabled.
		case GatewayDataType_MOVIE:
			boolean isProgramFavorite = (id != null) ? UserProfileService.getFavPrograms().contains(
					id) : false;

			if (isProgramFavorite) {
				setState(R.id.options_favorite, SELECTED);
			} else if (id != null && type != GatewayDataType.GatewayDataType_NONE) {
				setState(R.id.options_favorite, ENABLED);
			}

			break;
		case GatewayDataType_TV:
			boolean isSeriesFavorite = (id != null) ? UserProfileService.getFavTVSeries().contains(
					id) : false;

			if (isSeriesFavorite) {
				setState(R.id.options_favorite, SELECTED);
			} else {
				if (id != null && type != GatewayDataType.GatewayDataType_NONE) {
					setState(R.id.options_favorite, ENABLED);
				}
			}

			break;
		case GatewayDataType_CELEBRITY:
			boolean isCelebFavorite = (id != null) ? UserProfileService.getFavCelebrities().contains(
					id) : false;

			if (isCelebFavorite) {
				setState(R.id.options_favorite, SELECTED);
			} else if (id != null && type != GatewayDataType.GatewayDataType_NONE) {
				setState(R.id.options_favorite, ENABLED);
			}

			break;
		// Channels are matched by the identifier built in CustomOptionsState, and a channel that
		// cannot be favorited forces the button disabled even when it is already in the list.
		case GatewayDataType_CHANNEL:
			boolean isChannelFavorite = UserProfileService.getFavChannels().contains(
					optionsState.getChannel());
			Channel channel = GlobalServiceDetailsHolder.getInstance()
					.getChannel(optionsState.getChannel().getKey());
			if (channel.canBeFavorited()) {
				if (isChannelFavorite) {
					setState(R.id.options_favorite, SELECTED);
				} else {
					setState(R.id.options_favorite, ENABLED);
				}
			} else {
				setState(R.id.options_favorite, DISABLED);
			}
			break;
		case GatewayDataType_NONE:
		default:
			// Other types with an id can be added to favorites; NONE cannot.
			if (id != null && type != GatewayDataType.GatewayDataType_NONE) {
				setState(R.id.options_favorite, ENABLED);
			}
		}
	}

	/**
	 * Set the states of the items and their corresponding drawables, than
	 * attaches the click listeners to buttons.
	 */
	public void refresh() {
		// States are recomputed first so the loop below applies current values.
		refreshStates();
		buttonContainer = (ViewGroup) findViewById(R.id.options_view_container);
		buttonContainer.setBackgroundColor(getResources().getColor(R.color.white));

		for (int i = 0; i < this.buttonContainer.getChildCount(); i++) {

			final View itemView = this.buttonContainer.getChildAt(i);
			Integer bType = itemView.getId();
			// The drawable key for this button, by default its own id.
			Integer drawableId = buttonDrawables.get(bType);
			((ImageView) itemView).setImageDrawable(ThemeService.getOptionsDrawable(drawableId));

			// The enabled and activated changes are posted to the view's queue, so they take
			// effect after this call returns, in the order refreshes were made.
			switch (buttonStates.get(bType)) {
			case DISABLED:
				itemView.post(new Runnable() {
					@Override
					public void run() {
						itemView.setEnabled(false);
						itemView.setActivated(false);
						itemView.invalidate();
						return;
					}
				});

				break;
			case ENABLED:
				itemView.post(new Runnable() {
					@Override
					public void run() {
						itemView.setEnabled(true);
						itemView.setActivated(false);
						itemView.invalidate();
						return;
					}
				});

				break;
			case SELECTED:
				itemView.post(new Runnable() {
					@Override
					public void run() {
						itemView.setEnabled(true);
						itemView.setActivated(true);
						itemView.invalidate();
						return;
					}
				});

				break;

			}
			// Every refresh installs a new listener, which replaces the one bound by the previous
			// refresh.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clicks are gated so a second tap is ignored until the first action finishes.
					// Each branch of buttonClicked sets the flag again itself: favorite, and watch
					// with no channel, at once, the others after a 350 or 1000 ms delay.
					if (isButtonClickEnabled) {
						isButtonClickEnabled = false;

						Integer bType = view.getId();
						// The toggle happens before buttonClicked so that the favorite branch
						// reads the new state: tapping an enabled favorite makes it SELECTED and
						// sends true. A DISABLED state is left as it is.
						switch (buttonStates.get(bType)) {
						case SELECTED:
							view.setActivated(false);
							setState(bType, ENABLED);
							break;
						case ENABLED:
							view.setActivated(true);
							setState(bType, SELECTED);
							break;
						}

						try {
							buttonClicked(bType);
							// The adapter is notified after the action; if no adapter is set, the
							// exception is caught and printed here.
							mAdapter.buttonClicked(view, bType);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	/**
	 * Initialize the options view toggle.
	 */
	public void toggleView() {
		// Clicks stay blocked until onAnimationEnd.
		this.isButtonClickEnabled = false;

		// Made visible and brought to front before animating so the slide-in can be seen; when
		// closing, hideView hides it only after the animation ends.
		this.bringToFront();
		setVisibility(VISIBLE);

		Animation toggleAnimation;
		// isOpen flips as the animation starts, so onAnimationStart and onAnimationEnd both see
		// the state being moved to.
		if (isOpen) {
			if (directionLeft)
				toggleAnimation = AnimationUtils.loadAnimation(getContext(),
						R.anim.slide_out_left_options);
			else
				toggleAnimation = AnimationUtils.loadAnimation(getContext(),
						R.anim.slide_out_right_options);
			isOpen = false;
		} else {
			if (directionLeft)
				toggleAnimation = AnimationUtils.loadAnimation(getContext(),
						R.anim.slide_in_left_options);
			else
				toggleAnimation = AnimationUtils.loadAnimation(getContext(),
						R.anim.slide_in_right_options);
			isOpen = true;
		}

		toggleAnimation.setAnimationListener(this);
		// The animation runs on the button container, while this view listens for its events.
		buttonContainer.startAnimation(toggleAnimation);
	}

	/**
	 * Makes sure the options view is shown completely.
	 */
	public void showView() {
		// Marks the panel open and accepts clicks again without animating or changing visibility.
		this.bringToFront();
		isOpen = true;
		isButtonClickEnabled = true;
	}

	/**
	 * Hide the options view.
	 */
	public void hideView() {
		// GONE hides the panel at once, and the removal is posted to the parent's queue so it runs
		// after this call.
		try {
			setVisibility(GONE);
			final ViewGroup parent = ((ViewGroup) getParent());
			parent.post(new Runnable() {
				@Override
				public void run() {
					parent.removeView(CustomOptionsView.this);
				}
			});
		} catch (Exception e) {
			// Ignored; the view may have no parent.
		}

	}

	/**
	 * Highlight the corresponding view.
	 * 
	 * @param selected
	 */
	public void highLight(boolean selected) {
		// ViewGroup.setSelected passes the state to all children, this panel included, so the
		// panel is deselected again at the end. Direct TextView children are set explicitly, and
		// failures such as a missing parent are ignored.
		if (highlight) {
			try {
				ViewGroup view = (ViewGroup) getParent();
				view.setSelected(selected);

				for (int i = 0; i < view.getChildCount(); i++) {
					View v = view.getChildAt(i);
					if (v instanceof TextView) {
						v.setSelected(selected);
					}
				}
			} catch (Exception e) {
			}

			setSelected(false);
		}
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		// Reopens the click gate closed by toggleView.
		isButtonClickEnabled = true;
		// A closing animation has finished, so the panel is detached.
		if (!isOpen) {
			hideView();
		}
		if (mAdapter != null) {
			mAdapter.viewToggled(isOpen);
		}
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
		// Receives the new target state: opening highlights the parent row and closing clears it.
		highLight(isOpen);
	}

	/**
	 * An interface that is used to manage slide states after button click is
	 * performed and view state is changed.
	 * 
	 */
	public interface OptionsAdapter {
		/**
		 * Called after each slide animation ends, with the resulting open state.
		 */
		public void viewToggled(boolean isOpened);

		/**
		 * Called after buttonClicked, with the clicked view and its id.
		 */
		public void buttonClicked(View view, int index);
	}

	/**
	 * Sets the drawable used for a button on the options view.
	 * 
	 * @param type
	 *            option type
	 * @param drawableId
	 *            drawable id of the button
	 */
	public void setStateDrawable(Integer type, Integer drawableId) {
		// Takes effect on the next refresh.
		buttonDrawables.put(type, drawableId);
	}

	/**
	 * Sets the state of a button on the options view
	 * 
	 * @param type
	 *            option type, Ex: favorite, info, record, watch, grid
	 * @param state
	 *            state of the menu option Disabled, Enabled, Selected
	 */
	public void setState(Integer type, Integer state) {
		// Takes effect on the next refresh, where refreshStates may overwrite it.
		buttonStates.put(type, state);
	}

	/**
	 * Returns the OptionsAdapter for that CustomOptionsView
	 * 
	 * @return the mAdapter
	 */
	public OptionsAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Sets the OptionsAdapter to the CustomOptionsView.
	 * 
	 * @param mAdapter
	 *            the mAdapter to set
	 */
	public void setAdapter(OptionsAdapter mAdapter) {
		this.mAdapter = mAdapter;
	}

	/**
	 * Method to capsulate the options view button on click tasks.
	 * 
	 * @param type
	 *            option type
	 */
	public void buttonClicked(int type) {
		// Set to whether the favorite is SELECTED after the click handler's toggle, and passed to
		// the favorites service.
		boolean flag = false;

		switch (type) {

		case R.id.options_favorite:

			if (buttonStates.get(R.id.options_favorite) == SELECTED) {
				flag = true;
			} else {
				flag = false;
			}

			if (optionsState.getGatewayType() == GatewayDataType.GatewayDataType_CHANNEL) {
				ChannelUniqueIdentifierInfo channel = optionsState.getChannel();
				MyFavoriteChannelService.updateFavoriteItem(channel, flag);
			} else {
				MyFavoritesService.updateFavoriteItem(optionsState.getId(),
						optionsState.getGatewayType(), flag);
			}

			// Favorite reopens the gate at once and does not refresh, since the click handler
			// already set the view's activated state.
			isButtonClickEnabled = true;
			break;

		case R.id.options_info:

			// Info opens the program screen with the detail URL, tab 0, the title and the type's
			// value, then refreshes after 1000 ms.
			Intent intent = new Intent(getContext(), ProgramActivity.class);
			intent.putExtra("Program", optionsState.getDetailUrl());
			intent.putExtra("TabIndex", 0);
			intent.putExtra("Title", optionsState.getTitle());
			intent.putExtra("Type", optionsState.getGatewayType().getValue());

			getContext().startActivity(intent);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					isButtonClickEnabled = true;
					refresh();
				}
			}, 1000);
			break;

		case R.id.options_rec:
			// Record only resets its button to ENABLED after 1000 ms, undoing the selection made
			// by the click handler, and then refreshes.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					isButtonClickEnabled = true;
					setState(R.id.options_rec, ENABLED);
					refresh();
				}
			}, 1000);
			break;

		case R.id.options_watch:

			// With no device, the no-device dialog is shown; with a channel, the channel is tuned;
			// with neither, only the gate is reopened.
			if (UserProfileService.getCurrentDeviceDetailModel() == null) {
				MainApplication.showNoDeviceDialog(getContext());

				postDelayed(new Runnable() {
					@Override
					public void run() {
						isButtonClickEnabled = true;
						refresh();
					}
				}, 350);
			} else if (optionsState.getChannel() != null) {
				TuningService.tuneToChannel(optionsState.getChannel(), optionsState.getGatewayType(),
						optionsState.getId(), optionsState.getTitle());

				postDelayed(new Runnable() {
					@Override
					public void run() {
						isButtonClickEnabled = true;
						refresh();
					}
				}, 350);
			} else {
				isButtonClickEnabled = true;
			}

			break;

		case R.id.options_grid:
			// Without a channel, no screen is started and no refresh is scheduled.
			if (optionsState.getChannel() != null) {
				Intent gridIntent = new Intent(getContext(), ChannelActivity.class);
				gridIntent.putExtra("Channel", optionsState.getChannel().getKey());
				gridIntent.putExtra("Time", optionsState.getTimeSlot());
				gridIntent.putExtra("startDate", optionsState.getStartDate());

				getContext().startActivity(gridIntent);

				postDelayed(new Runnable() {
					@Override
					public void run() {
						isButtonClickEnabled = true;
						refresh();
					}
				}, 1000);
			}
			break;

		}
	}
}
