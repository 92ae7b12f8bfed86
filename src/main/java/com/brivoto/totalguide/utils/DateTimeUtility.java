package com.brivoto.totalguide.utils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.ChannelLineup;
import com.brivoto.totalguide.services.UserProfileService;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds all functionality task related to Date
 * 
 */
public class DateTimeUtility {

	static final long ONE_MINUTE_IN_MILLIS = 60000;
	static Date dayWithLocale;
	static Date monthWithLocale;

	/**
	 * Any "Z" anywhere in the string counts as UTC; no other zone designator is recognised.
	 */
	public static boolean isDateStringInUTC(String dateString) {
		return dateString.contains("Z");
	}

	/**
	 * Converts date string to date format
	 * 
	 * @param date
	 * @return date
	 */
	public static Date convertStringToDate(String date) {
		Date utcDate = null;
		
		if (date.contains("T"))
		{
			// Swapping "T" for a space lets the single space-separated pattern parse both forms. A
			// trailing "Z" is left unread, because parse stops once the pattern is consumed.
			date = date.replace('T', ' ');
		}

		boolean dateStringIsInUTC = isDateStringInUTC(date);
		SimpleDateFormat sdf;
		if (dateStringIsInUTC) {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		} else {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		try {
			utcDate = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return utcDate;
	}

	/**
	 * Parses TimeZone info for TimeZone json data.
	 * 
	 * @param timeZoneJsonDataArray
	 * @return ArrayList<TimeZone> - ArrayList of time zone objects
	 */
	public static ArrayList<com.brivoto.totalguide.models.TimeZone> parseJsonTimeZoneInfoArray(JsonNode timeZoneJsonDataArray) {
		ArrayList<com.brivoto.totalguide.models.TimeZone> timeZoneArrayList = null;

		if (timeZoneJsonDataArray != null && timeZoneJsonDataArray.isArray()) 
		{

			// Initiate container - ArrayList
			timeZoneArrayList = new ArrayList<com.brivoto.totalguide.models.TimeZone>();

			for (JsonNode eachTimeZone : timeZoneJsonDataArray) {

				// Get start time
				String startDateTimeStringUTC = eachTimeZone.get("StartDateTime").textValue();

				// Get end time
				String endDateTimeStringUTC = eachTimeZone.get("EndDateTime").textValue();

				// Convert startDate String to Date
				Date startDateTimeUtc = DateTimeUtility.convertStringToDate(startDateTimeStringUTC);

				// Convert endDate String to Date
				Date endDateTimeUtc = DateTimeUtility.convertStringToDate(endDateTimeStringUTC);

				// Get Offset
				Integer offset = eachTimeZone.get("Offset").intValue();

				// Initiate TimeZone Object
				com.brivoto.totalguide.models.TimeZone timeZone = new com.brivoto.totalguide.models.TimeZone(startDateTimeUtc, endDateTimeUtc, offset);

				// Add time zone to array list
				timeZoneArrayList.add(timeZone);

			}

		} // if (timeZoneJsonDataArray != null && timeZoneJsonDataArray.isArray() )
		
		return timeZoneArrayList;
	}

	/**
	 * Converts a UTC date to channel line up date.
	 * 
	 * @param utcDate
	 * @return channel line up date
	 */
	public static Date convertUTCDateToChannelLineUpDate(Date utcDate) {
		
		Date newDate = null;
		
		List<com.brivoto.totalguide.models.TimeZone> timeZonesList;
		if (Constants.isGetTimeZoneInfoFromServiceDetails) {
			timeZonesList = GlobalServiceDetailsHolder.getInstance().getTimeZones();
		}
		else {
			ChannelLineup culModel = UserProfileService.getCurrentChannelLineUp();
			timeZonesList = culModel.getTimeZones();
		}

		// If we have time zone(s)
		if (timeZonesList != null && !timeZonesList.isEmpty()) {
			Date startDate, endDate;

			// Iterate through time zone(s), to find matching time zone
			for (com.brivoto.totalguide.models.TimeZone eachTimeZone : timeZonesList) 
			{

				startDate = eachTimeZone.getStartDate();
				endDate = eachTimeZone.getEndDate();

				// Convert UTC to local date
				long theTime = utcDate.getTime();

				// Add offset for convert local date
				newDate = new Date(theTime + ((eachTimeZone.getOffset() * ONE_MINUTE_IN_MILLIS)));
				
				if (utcDate.compareTo(startDate) >= 0 && utcDate.compareTo(endDate) < 0)
				{
					break;
				}
			} // for (TimeZone eachTimeZone : timeZonesList)
		} // if (timeZonesList != null && !timeZonesList.isEmpty() )

		return newDate;
	}

	/**
	 * Lets convertChannelLineUpToUTC report a second result, since Java passes booleans by value.
	 */
	private static class BooleanReference
	{
		public boolean isValid;
		public BooleanReference()
		{
			isValid = false;
		}
	}

	/**
	 * Converts a channel line up date to utc date.
	 * 
	 * @param channelLineUpDate
	 * @param isValid indicates the date provided is corresponding to a specific time zone
	 * @return utcDate
	 */
	public static Date convertChannelLineUpToUTC(Date channelLineUpDate, BooleanReference isValid) {
		
		isValid.isValid = false;
		
		Date newDate = null;
		
		List<com.brivoto.totalguide.models.TimeZone> timeZonesList;
		if (Constants.isGetTimeZoneInfoFromServiceDetails) {
			timeZonesList = GlobalServiceDetailsHolder.getInstance().getTimeZones();
		}
		else {
			ChannelLineup culModel = UserProfileService.getCurrentChannelLineUp();
			timeZonesList = culModel.getTimeZones();
		}
		
		// If we have time zone(s)
		if (timeZonesList != null && !timeZonesList.isEmpty()) {
			Date startDate, endDate;

			// Iterate through time zone(s), to find matching time zone
			for (com.brivoto.totalguide.models.TimeZone eachTimeZone : timeZonesList) 
			{

				startDate = eachTimeZone.getStartDate();
				endDate = eachTimeZone.getEndDate();

				// Convert channelLineUpDate to UTC
				long theTime = channelLineUpDate.getTime();

				// Subtract offset for convert to UTC time
				newDate = new Date(theTime - ((eachTimeZone.getOffset() * ONE_MINUTE_IN_MILLIS)));
				
				if (newDate.compareTo(startDate) >= 0 && newDate.compareTo(endDate) < 0)
				{
					isValid.isValid = true;
					break;
				}
			} // for (TimeZone eachTimeZone : timeZonesList)
		} // if (timeZonesList != null && !timeZonesList.isEmpty() )

		return newDate;
	}

	/**
	 * Converts a channel line up date to utc date.
	 * 
	 * @param channelLineUpDate
	 * @return utcDate
	 */
	public static Date convertChannelLineUpToUTC(Date channelLineUpDate) {
		return convertChannelLineUpToUTC(channelLineUpDate,  new BooleanReference());
	}

	/**
	 * Converts channel line up date to nearest UTC date.
	 * 
	 * @param channelLineUpDate
	 * @return Date
	 */
	public static Date convertChannelLineUpToNearestUTC(Date channelLineUpDate) {

		// The date is shifted alternately backwards and forwards in growing
		// 30 minute steps until it falls within one of the time zones.
		
		BooleanReference isValid = new BooleanReference();
		int iterate = 0;
		Date clDate = channelLineUpDate;
		Date date = convertChannelLineUpToUTC(clDate, isValid);
	
		// Loop till the date falls within a time zone and valid as per the returned isValid flag
		while (!isValid.isValid && date != null) {
			
			// Shifts are always taken from the original date, not accumulated. Iterations 0, 1, 2,
			// 3 give multipliers -1, +1, -2, +2, which are -30, +30, -60 and +60 minutes.
			int iterateValue = iterate % 2 == 0 ?  -1 : 1;
			iterateValue = iterateValue * ((iterate / 2) + 1);
	
			Date shiftedDate = new Date(channelLineUpDate.getTime() 
					+ (iterateValue * 30 * 60 * 1000));
			
			date = convertChannelLineUpToUTC(shiftedDate, isValid);

			iterate ++ ;
		}
	
		return date;
	}

	/**
	 * Get UTC Date as of Now rounded down to the last half hour
	 * 
	 * @return utcDate
	 */
	public static Date utcRoundedNow() {

		Date nowDate = utcNowWithoutOffset();
		Date nowDateWithOffset = new Date(nowDate.getTime()
				+ UserProfileService.getOffsetDeviceDateTimeUtc());

		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(nowDateWithOffset);
		int minutes = calendar.get(Calendar.MINUTE) >= 30 ? 30 : 0;
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTime();
	}

	/**
	 * Get UTC Date as of Now including offset value
	 * 
	 * @return utcDate
	 */
	public static Date utcNow() {
		Date nowDate = utcNowWithoutOffset();
		Date nowDateWithOffset = new Date(nowDate.getTime()
				+ UserProfileService.getOffsetDeviceDateTimeUtc());
		return nowDateWithOffset;
	}

	/**
	 * Return UTC Date String
	 * 
	 * @param date
	 * @return utcDate - String
	 */
	public static String getUTCDateString(Date date) {
		DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		dateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String dateStr = dateformat.format(date) + "Z";
		return dateStr;
	}

	/**
	 * Get current UTC Date without any specific offset
	 * 
	 * @return nowDate - Date
	 */
	public static Date utcNowWithoutOffset() {
		Date date = new Date();
		Date date1 = null;
		try {
		DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String dateStr = getUTCDateString(date);
		date1 = dateformat.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date1;
	}

	/**
	 * Returns time text for given UTC start date string and duration in
	 * minutes. The day part is "Airing now" if the program is currently on
	 * air, "Yesterday", "Today" (before 6 PM), "Tonight", "Tomorrow", the
	 * week day for the following days of the week, otherwise month and day.
	 * Unless airing now, the time is appended, in AM / PM format for English.
	 * 
	 * @param startDate
	 * @param durationStr
	 * @return String
	 */
	public static String getTimeInfo(String startDate, String durationStr) {
		String displayText = "";
		if (!Utils.isEmpty(startDate) && !Utils.isEmpty(durationStr))
		{
			Date date = DateTimeUtility.convertStringToDate(startDate);
			// A non-numeric duration throws NumberFormatException. An empty start or duration
			// returns "".
			int duration = Integer.valueOf(durationStr);	
			displayText = getTimeInfo (date, duration);
		}		
		return displayText;
	}

	/**
	 * Returns "" if startDate is null or any line-up conversion yields null. Duration is in
	 * minutes.
	 */
	public static String getTimeInfo(Date startDate, int duration) {

		// Init
		String displayText = "";

		if (startDate != null) {
			
			Date airingDateUTC = startDate;
			
			// Convert Airing UTC Date to Channel line up date
			Date airingDate = DateTimeUtility.convertUTCDateToChannelLineUpDate(airingDateUTC);

			if (airingDate != null) {
				
				Date prelimStartDate = DateTimeUtility
						.convertUTCDateToChannelLineUpDate(DateTimeUtility
								.utcRoundedNow());
				
				if (prelimStartDate != null)
				{
					// Get Current date at 12:00 AM
					Date dayStartDate = getDayStartDate(prelimStartDate);

					Date curDateUTC = DateTimeUtility.utcNow();
					
					Date curDate = DateTimeUtility
							.convertUTCDateToChannelLineUpDate(curDateUTC);
					
					if (curDate != null)
					{
		
						Calendar cal = Calendar.getInstance();
						cal.setTime(airingDateUTC);
				
						cal.add(Calendar.SECOND, duration * 60);
						Date airingEndDateUTC = cal.getTime();
						// Get time difference in seconds
						int differenceInTime = (int) ((airingDate.getTime() - dayStartDate.getTime()) / 1000);
						// Get number of days difference.
						// The start date is the proximal date as in above.
						int days = (int) Math.floor(differenceInTime / 86400D);
		
						// Get hours in 24hr format
						cal.setTime(airingDate);
						int hours = cal.get(Calendar.HOUR_OF_DAY);
						int mins = cal.get(Calendar.MINUTE);
						int  hoursIn24HrFormat = hours;
						int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);						
						
						// Get AM / PM
						String postFix = (hours >= 12) ? "PM" : "AM";
		
						// Convert 24hr format to 12 hour format
						hours = (hours == 0) ? 12 : (hours == 12) ? 12 : hours % 12;
		
						// Apply custom format  
						if (differenceInTime < 0 && days == -1) {
							// Compute yesterday now, if at very beginning of next day, account for now and yesterday too
							if (curDateUTC.after(airingDateUTC) && curDateUTC.before(airingEndDateUTC))
							{
								displayText = MainApplication.getContext().getResources().getString(R.string.text_airing_now);
							}
							else
							{
								displayText = MainApplication.getContext().getResources().getString(R.string.text_yesterday);
							}
						} 
						else if (days == 0) {
							// today or tonight
							if (curDateUTC.after(airingDateUTC) && curDateUTC.before(airingEndDateUTC))
							{
								displayText = MainApplication.getContext().getResources().getString(R.string.text_airing_now);
							}
							else {
								// "Tonight" starts at 18:00 line-up time.
								if (hoursIn24HrFormat < 18) {
									displayText = MainApplication.getContext().getResources().getString(R.string.text_today);
								} else {
									displayText = MainApplication.getContext().getResources().getString(R.string.text_tonight);
								}
							}
						} 
						else if (days == 1) {
							displayText = MainApplication.getContext().getResources().getString(R.string.text_tomorrow);
						} 
						else if (days < 7 && days > 0){
							displayText = getDayOfWeek(airingDate, "EEE");
						} else {
							
							// Covers day differences of 7 or more, and of less than -1. The result
							// is, for example, "JAN 05" in English.
							String month = getDayOfWeek (airingDate, "MMM");
							displayText = month + " " 
									+ String.format("%02d", dayOfMonth);
						}

						// The time is appended to every label except "Airing now". English uses
						// the 12-hour clock with AM/PM; other languages use 24 hours.
						if (displayText.compareTo(MainApplication.getContext().getResources().getString(R.string.text_airing_now)) != 0)
						{
							// append time display 
							if (UserProfileService.getCurrentLanguageCode().equalsIgnoreCase("en"))
							{		
								displayText += " " 
									+ String.valueOf(hours) + ":" 
									+ String.format("%02d", mins) 
									+ postFix;
							}
							else {
								displayText += " " 
										+ String.valueOf(hoursIn24HrFormat) + ":" 
										+ String.format("%02d", mins);
							}
						}
					}
				}
			}
		}
		return displayText;
	}

	/**
	 * Get current channel line up date
	 * 
	 * @return Date
	 */
	public static Date getNow() {
		return DateTimeUtility.convertUTCDateToChannelLineUpDate(DateTimeUtility.utcNow());
	}

	/**
	 * Formats the date with the given format, in upper case
	 * 
	 * @param Date
	 *            date
	 * @param String
	 *            format
	 * @return String
	 */
	public static String getDayOfWeek(Date date, String format) {
		DateFormat weekDay = new SimpleDateFormat(format, MainApplication.getLocale());
		String weekDayStr = weekDay.format(date).toUpperCase(MainApplication.getLocale());
		return weekDayStr;
	}

	/**
	 * Formats the date with the given format
	 * 
	 * @param Date
	 *            date
	 * @param String
	 *            format
	 * @return String
	 */
	public static String getDayOfMonth(Date date, String format) {
		DateFormat monthDay = new SimpleDateFormat(format, MainApplication.getLocale());
		String monthDayStr = monthDay.format(date);
		return monthDayStr;
	}

	/**
	 * Computes date string with "Z" appended
	 * 
	 * @param Date
	 *            date
	 * @return String
	 */
	public static String getDateString(Date date) {
		// No time zone is set here, unlike getUTCDateString, so the digits are the device-zone
		// wall clock.
		DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String dateStr = dateformat.format(date) + "Z";
		return dateStr;
	}

	public static String getDateStringWithTimeElement(Date date) {
		DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		String dateStr = dateformat.format(date) + "Z";
		return dateStr;
	}

	/**
	 * Compute Date start
	 * 
	 * @param Date
	 *            date
	 * @return start date
	 */
	public static Date getDayStartDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Computes hours and minutes from String minutes
	 * 
	 * @param String
	 *            minutes
	 * @return String
	 */
	public static String getHrMinFromMin(String minutes) {

		// 90 gives "1h 30m", 120 gives "2h " and 45 gives "45m ". 0 gives "0h ", because the min
		// == 0 branch is checked first. Single-unit results keep a trailing space.
		int minutesInt = Integer.parseInt(minutes);
		int hr = minutesInt / 60;
		int min = minutesInt % 60;
		String time = null;
		if (min == 0) {
			time = hr + "h ";
		} else if (hr == 0) {
			time = min + "m ";
		} else {
			time = hr + "h " + min + "m";
		}
		return time;
	}

	/**
	 * Add minutes to a given date
	 * 
	 * @param Date
	 *            date, Integer minutes
	 * @return Date
	 */
	public static Date addMinutes(Date date, Integer minutes) {
		long t = date.getTime();
		// Multiplying by the long constant keeps the arithmetic in long. A null minutes value
		// throws on unboxing.
		return new Date(t + (minutes * ONE_MINUTE_IN_MILLIS));
	}

	/**
	 * Returns date in requested string format
	 * 
	 * @param Date
	 *            date, String format
	 * @return String
	 */
	public static String getDateStringByFormat(Date date, String format) {
		String s;
		if (date == null)
			return "";
		SimpleDateFormat fmt = new SimpleDateFormat(format, MainApplication.getLocale());
		s = fmt.format(date);
		return s;
	}

	public static int getTimeSlotIndex(Date date) {
		int timeIndex;
		// 30-minute slot of the day in the device zone, 0 to 47. For example, 13:45 is 825
		// minutes, which is slot 27.
		timeIndex = getMinutes(date) / 30;
		return timeIndex;
	}

	// Returns the minutes elapsed since the start of the day
	public static Integer getMinutes(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		Integer hours = calendar.get(Calendar.HOUR_OF_DAY);
		Integer minutes = calendar.get(Calendar.MINUTE);
		return (hours * 60) + minutes;
	}

	public static Date getSlotDate(Date date) {
		Date startDate = getDayStartDate (date);
		// Whole hours since midnight, rounded down to a 4-hour block. For example, 14:20 gives 14,
		// which becomes 12, so the slot date is 12:00.
		long hours = (date.getTime() - startDate.getTime())/3600000;
		// Round down to a 4 hour block
		hours = hours - (hours % 4);
		// add the hours to the start of the day
		Date slotDate = new Date (startDate.getTime() + (hours * 60 * 60 * 1000));
	    return slotDate;
	}
	

	/**
	 * Jackson deserializer for date fields. Unparseable text becomes a null Date rather than an
	 * exception.
	 */
	public static class UTCDateDeserializer extends JsonDeserializer<Date> {

		@Override
		public Date deserialize(JsonParser jsonparser, DeserializationContext deserializationcontext) throws IOException,
				JsonParseException {

			String date = jsonparser.getText();

			return DateTimeUtility.convertStringToDate(date);

		
		}
		
	}


}
