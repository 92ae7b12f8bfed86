/*
 * Builds a full-screen day and time picker that adds itself to the hosting Activity's content as
 * soon as it is constructed. Two lists show days counted from a start date and 30-minute time
 * slots, each padded with a blank first and last row, so a checked row's position is its
 * zero-based index plus one. Once a scroll settles, a listener checks the row covering the list's
 * middle and snaps the list to a whole row. Tapping the checked row, the now button or the
 * primetime button reports day and slot offsets through DatePickerAdapter and then removes the
 * picker, while tapping the overlay only removes it.
 */
package com.brivoto.totalguide.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.utils.DateTimeUtility;

import java.util.Date;

public class CustomDatePicker extends RelativeLayout
{
	private View      datePickerBox;
	private ListView  dayList;
	private ListView  timeList;
	private ImageView dayNext;
	private ImageView dayPrevious;
	private ImageView timeNext;
	private ImageView timePrevious;
	private View      listBar;
	private View      now;
	private View      primetime;
	private View      overlay;
	private int      dateIndex;
	private int      timeIndex;
	/**
	 * Sixteen day rows, of which the first and last are blank padding, which leaves 14 selectable
	 * days.
	 */
	private final int dayCount = 16;

	/**
	 * Start date in channel-lineup time, used to build the day rows and passed to the callback;
	 * startDateUTC keeps the unconverted value for the now button's offset.
	 */
	private Date startDate;

	private Date pageDate;
	private Date startDateUTC;
	private Date pageDateUTC;

	private DatePickerAdapter adapter;

	/**
	 * Receives the lineup-time start date with zero-based day and slot offsets from it; isNow is
	 * true only when the now button made the choice.
	 */
	public interface DatePickerAdapter
	{
		public void onDateSelected(Date startDate, int nowDayPosition, int nowTimePosition, boolean isNow);
	}

	public CustomDatePicker(Context context)
	{
		super(context);
		dateIndex = 0;
		timeIndex = 0;
		initContainer();
	}

	public CustomDatePicker(Context context, Date startdate, int ldateIndex, int ltimeIndex, DatePickerAdapter ladapter)
	{
		super(context);
		this.startDateUTC = startdate;
		this.startDate = DateTimeUtility.convertUTCDateToChannelLineUpDate(startdate);
		dateIndex = ldateIndex;
		timeIndex = ltimeIndex;
		// The offset is built in minutes from whole days plus 30 minutes per slot, so day 1, slot
		// 4 gives 1440 + 120 = 1560 minutes, or 93,600,000 ms after startDate.
		int time = dateIndex * 24 * 60 + timeIndex * 30;
		time = time * 60 * 1000;
		pageDate = new Date(startDate.getTime() + time);
		this.pageDateUTC = DateTimeUtility.convertChannelLineUpToUTC(this.pageDate);
		adapter = ladapter;
		initContainer();
	}

	public CustomDatePicker(Context context, Date startDate, Date pageDate, DatePickerAdapter adapter)
	{
		super(context);
		this.pageDateUTC = pageDate;
		this.startDateUTC = startDate;
		this.startDate = DateTimeUtility.convertUTCDateToChannelLineUpDate(startDate);
		this.pageDate = DateTimeUtility.convertUTCDateToChannelLineUpDate(this.pageDateUTC);
		// Whole days between the two converted dates, truncated toward zero, so dates 36 hours
		// apart give day index 1.
		dateIndex = (int) ((this.pageDate.getTime() - this.startDate.getTime()) / (86400000L));
		timeIndex = DateTimeUtility.getTimeSlotIndex(this.pageDate);
		this.adapter = adapter;

		initContainer();

	}

	/**
	 * Inflates the layout into this view, wires every button, list and listener, and finally adds
	 * the picker to the Activity content, so the context given to any constructor must be an
	 * Activity or the cast fails.
	 */
	private void initContainer()
	{
		// Only the no-date constructor arrives here with a null start date, so the day list then
		// begins at the current moment.
		if (startDate == null)
		{
			startDateUTC = DateTimeUtility.utcNow();
			startDate = DateTimeUtility.convertUTCDateToChannelLineUpDate(startDateUTC);
		}

		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ui_datepicker, this, true);
		dayList = (ListView) findViewById(R.id.dayList);
		timeList = (ListView) findViewById(R.id.timeList);
		dayNext = (ImageView) findViewById(R.id.dayNext);
		dayPrevious = (ImageView) findViewById(R.id.dayPrevious);
		timeNext = (ImageView) findViewById(R.id.timeNext);
		timePrevious = (ImageView) findViewById(R.id.timePrevious);
		now = findViewById(R.id.now);
		primetime = findViewById(R.id.primetime);
		overlay = findViewById(R.id.datePickerOverlay);
		datePickerBox = findViewById(R.id.datePickerBox);
		listBar = findViewById(R.id.listBottomBar);
		listBar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));

		final String[] mainTimeItems =
			getResources().getStringArray(R.array.time_intervals);
		// With a blank row at each end, every real slot's position is its index plus one, and the
		// first real slot can be the checked row beneath a blank top row.
		String[] timeItems = new String[mainTimeItems.length + 2];
		timeItems[0] = "";
		timeItems[timeItems.length - 1] = "";
		System.arraycopy(mainTimeItems, 0, timeItems, 1, mainTimeItems.length);
		TimePickerAdapter timeAdapter =
			new TimePickerAdapter(getContext(), R.layout.list_row_datepicker_time, R.id.listText,
				timeItems);
		timeList.setAdapter(timeAdapter);

		final DayPickerAdapter dayAdapter = new DayPickerAdapter();
		dayList.setAdapter(dayAdapter);

		// Puts row dateIndex at the top and checks dateIndex + 1, which is the real day at that
		// index; the time list repeats this layout.
		dayList.setSelection(dateIndex);
		dayList.setItemChecked(dateIndex + 1, true);
		timeList.setSelection(timeIndex);
		timeList.setItemChecked(timeIndex + 1, true);

		dayList.setOnScrollListener(new DatePickerScrollListener());
		timeList.setOnScrollListener(new DatePickerScrollListener());

		timePrevious.setImageDrawable(ThemeService.getPressedButtonDrawable(R.drawable.arrow_up_on_datepicker));
		timeNext.setImageDrawable(ThemeService.getPressedButtonDrawable(R.drawable.arrow_down_on_datepicker));
		dayPrevious.setImageDrawable(ThemeService.getPressedButtonDrawable(R.drawable.arrow_up_on_datepicker));
		dayNext.setImageDrawable(ThemeService.getPressedButtonDrawable(R.drawable.arrow_down_on_datepicker));

		timeNext.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				final int position = timeList.getCheckedItemPosition();
				// The scroll is posted so that it starts after the click has been handled.
				// Bringing checked position p to the top repeats the initial layout one row later,
				// so row p + 1 takes the checked row's place and the scroll listener checks it
				// once the list settles.
				view.post(new Runnable()
				{
					@Override
					public void run()
					{
						timeList.smoothScrollToPositionFromTop(position, 0, 350);
					}
				});
			}
		});

		timePrevious.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				final int position = timeList.getCheckedItemPosition();
				view.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Putting p - 2 at the top moves the list back by one row, leaving p - 1
						// in the checked row's place.
						timeList.smoothScrollToPositionFromTop(position - 2, 0, 350);
					}
				});
			}
		});

		dayNext.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				final int position = dayList.getCheckedItemPosition();
				view.post(new Runnable()
				{
					@Override
					public void run()
					{
						dayList.smoothScrollToPositionFromTop(position, 0, 350);
					}
				});
			}
		});

		dayPrevious.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				final int position = dayList.getCheckedItemPosition();
				view.post(new Runnable()
				{
					@Override
					public void run()
					{
						dayList.smoothScrollToPositionFromTop(position - 2, 0, 350);
					}
				});
			}
		});

		// swallow clicks on the box so they do not reach the overlay
		datePickerBox.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
			}
		});

		overlay.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Tapping outside the box closes the picker without reporting a selection.
				remove();
			}
		});

		dayList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> listView, final View view, final int position, final long id)
			{
				// Item clicks arrive only for the checked row, because both adapters enable just
				// that position.
				dateSelected();
				remove();
			}
		});

		timeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> listView, final View view, final int position, final long id)
			{
				dateSelected();
				remove();
			}
		});

		now.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// Both instants are in UTC, so the offset uses the unconverted start date rather
				// than the lineup-converted one.
				final long timeDifference = (DateTimeUtility.utcNow().getTime() - CustomDatePicker.this.startDateUTC.getTime()) ;
				// The time position counts 30-minute slots within the day. For example, 26 hours
				// gives day 1 and slot 4.
				int nowDayPosition = (int) timeDifference / 86400000; //24 * 60 * 60 * 1000;
				int nowTimePosition = (int) (timeDifference % 86400000) / (1000 * 30 * 60); 
				if (adapter != null)
				{
					adapter.onDateSelected(startDate, nowDayPosition, nowTimePosition, true);
				}
				remove();
			}
		});

		primetime.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				if (adapter != null)
				{
					// Reports the checked day with the fixed slot 40, which is 40 × 30 = 1200
					// minutes into that day under the slot scheme used above.
					adapter.onDateSelected(startDate,
						dayList.getCheckedItemPosition() - 1, 40, false);
				}
				remove();
			}
		});

		((Activity) getContext()).addContentView(this,
			new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

	}

	/**
	 * Hides the view and detaches it from its parent. Any exception, such as a null parent on a
	 * second call, is caught and ignored, so a repeated call has no further effect.
	 */
	public void remove()
	{
		try
		{
			setVisibility(View.GONE);
			final ViewGroup parent = (ViewGroup) getParent();
			parent.removeView(this);
		}
		catch (Exception ex)
		{
		}
	}

	private void dateSelected()
	{
		if (adapter != null)
		{
			// Subtracts one from each checked position to skip the blank leading row, so checked
			// day position 3 with slot position 5 reports day 2, slot 4.
			adapter.onDateSelected(startDate, dayList.getCheckedItemPosition() - 1,
				timeList.getCheckedItemPosition()
					- 1, false);
		}
	}

	private class DayPickerAdapter extends BaseAdapter
	{
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isEnabled(final int position)
		{
			// Only the checked row can be clicked; any other row must first be scrolled into the
			// checked spot.
			return position == dayList.getCheckedItemPosition();
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount()
		{
			// add additional days for the empty space on the left and right side
			// of the list
			return dayCount;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Date getItem(final int position)
		{
			// the first and last items are empty views, so days are offset by one
			if (position == 0 || position == getCount() - 1)
			{
				return null;
			}
			final Date date = new Date();
			// Real rows start at position 1, so position 3 is startDate plus two days.
			final long milliseconds = startDate.getTime() + (position - 1) * 1000 * 60 * 60 * 24;
			date.setTime(milliseconds);
			return date;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(final int position)
		{
			return position;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			View itemView = convertView;
			ViewHolder holder;
			final Date date = getItem(position);

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row keeps its ViewHolder in the tag, which avoids repeating the view
			// lookups.
			if (convertView == null)
			{
				itemView = inflater.inflate(R.layout.list_row_datepicker_day, parent, false);
				holder = new ViewHolder();
				holder.txtDay = (TextView) itemView.findViewById(R.id.txtDay);
				holder.txtDate = (TextView) itemView.findViewById(R.id.txtDate);
				itemView.setTag(holder);

			}
			else
			{
				holder = (ViewHolder) itemView.getTag();
			}

			if (date != null)
			{
				holder.txtDay.setText(DateTimeUtility.getDayOfWeek(date, "EEEE"));
				holder.txtDate.setText(DateTimeUtility.getDayOfMonth(date, "d"));
			}
			else
			{
				// Padding rows are blanked so that a recycled view does not keep showing an
				// earlier date.
				holder.txtDay.setText("");
				holder.txtDate.setText("");
			}
			return itemView;
		}

		private class ViewHolder
		{
			TextView txtDate;
			TextView txtDay;
		}
	}

	private class TimePickerAdapter extends ArrayAdapter<String>
	{

		public TimePickerAdapter(final Context context, final int resource, final int textViewResourceId, final String[] objects)
		{
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isEnabled(final int position)
		{
			return position == timeList.getCheckedItemPosition();
		}

	}

	private class DatePickerScrollListener implements AbsListView.OnScrollListener
	{
		/**
		 * How many pixels a row's top must sit above the list's vertical centre for that row to be
		 * checked.
		 */
		private final int marginY = 30;
		/**
		 * Set before a snap is posted and cleared when that snap runs, so a second idle event in
		 * between queues no extra snap; each list has its own listener and flag.
		 */
		private boolean   autoScroll;

		@Override
		public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
		{
		}

		@Override
		public void onScrollStateChanged(final AbsListView view, final int scrollState)
		{
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{
				Integer fvisibleItem = view.getFirstVisiblePosition();
				AbsListView list = view;
				View firstChild = view.getChildAt(0);
				for (int index = 0; index < view.getChildCount(); index++)
				{
					View itemView = view.getChildAt(index);
					// A row is checked when its top sits at least marginY above the centre and its
					// bottom lies below it. In a 300-pixel list, a row spanning 100 to 200
					// qualifies because 100 < 120 and 200 > 150.
					if (itemView.getY() < view.getHeight() / 2 - marginY
						&& itemView.getY() + itemView.getHeight() > view.getHeight() / 2)
					{
						view.setItemChecked(fvisibleItem + index, true);
					}
				}

				if (!autoScroll)
				{
					if (firstChild != null)
					{
						// The fraction of the first visible row scrolled above the top. A
						// 100-pixel row whose top is at -60 gives 0.6, so the list snaps forward
						// to the next row; otherwise it snaps back to align this row.
						float percentVisible = (-1 * (float) firstChild.getTop() / firstChild.getHeight());
						autoScroll = true;
						if (percentVisible > 0.5)
						{
							view.post(new Runnable()
							{
								@Override
								public void run()
								{
									list.smoothScrollToPositionFromTop(fvisibleItem + 1, 0, 350);
									autoScroll = false;
								}
							});
						}
						else
						{
							view.post(new Runnable()
							{
								@Override
								public void run()
								{
									list.smoothScrollToPositionFromTop(fvisibleItem, 0, 350);
									autoScroll = false;
								}
							});
						}
					}
				}
			}
		}
	}

}
