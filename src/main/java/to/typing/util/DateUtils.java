package to.typing.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

import to.typing.R;

public class DateUtils {
	

	public static String getDateStringFromDate(Context context, Date date,
			boolean withToday) {
		String finalDateString = null;
		// The "today" wording is used only when withToday is set and the date falls on the current
		// local day. Otherwise the weekday is shown.
		if (withToday && isToday(date)) {
			finalDateString = context.getResources().getString(
					R.string.dateToday,
					DateFormat.format(", k:mm", date));
		} else {
			finalDateString = DateFormat.format("EE, k:mm", date).toString();
		}
		return finalDateString;
	}
	
	/**
	 * Tells if the date is equals today
	 * @param date
	 * @return
	 */
	public static boolean isToday(Date date) {
		return isSameDay(date, Calendar.getInstance().getTime());
	}

	/**
	 * Checks if two dates are on the same day ignoring time.
	 * </p>
	 * 28 Mar 2002 13:45 and 28 Mar 2002 06:01 would return true. 28 Mar 2002
	 * 13:45 and 12 Mar 2002 13:45 would return false.
	 * 
	 * @param date1
	 *            the first date, not altered, not null
	 * @param date2
	 *            the second date, not altered, not null
	 * @return true if they represent the same day
	 * @throws IllegalArgumentException
	 *             if either date is <code>null</code>
	 */
	public static boolean isSameDay(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return isSameDay(cal1, cal2);
	}

	/**
	 * Checks if two calendars represent the same day ignoring time.
	 * </p>
	 * 28 Mar 2002 13:45 and 28 Mar 2002 06:01 would return true. 28 Mar 2002
	 * 13:45 and 12 Mar 2002 13:45 would return false.
	 * 
	 * @param cal1
	 *            the first calendar, not altered, not null
	 * @param cal2
	 *            the second calendar, not altered, not null
	 * @return true if they represent the same day
	 * @throws IllegalArgumentException
	 *             if either calendar is <code>null</code>
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		// ERA and YEAR are compared as well, since DAY_OF_YEAR alone repeats every year. Both
		// calendars use the default time zone.
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
				&& cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) 
				&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}
	
	public static long howManyMilliSecondsSinceEpoch(long timeInMillis) {
		// Absolute distance from now in milliseconds, so past and future times both give a
		// positive value.
		return Math.abs(System.currentTimeMillis() - timeInMillis);
	}
	
	/*
	 * Compares agoTime against the current time 
	 * and returns a String with how long ago it was.
	 * 
	 * agoTime: Unix timestamp in seconds. 
	 * 
	 * 
	 */
	public static String howLongAgo(Context context, long agoTime) 
	{
		String dateString = null;
		
		// date now in secs
		long nowTime = new Date().getTime() / 1000;
	
		// seconds between now and agoTime
		long diff = Math.max(0, nowTime - agoTime);
		
		// Future times were clamped to 0 above, so they read as "now".
		if (diff < 60) 
		{
			dateString = context.getString(R.string.date_now);
		} 
		else if (diff < 60 * 60) 
		{
			// minutes
			long minutes = (long) (diff / 60);
			
			dateString = minutes == 1 ? context.getString(R.string.date_minute_ago,
					minutes) : 
					context.getString(R.string.date_minutes_ago, minutes);
		} 
		else if (diff < 24 * 60 * 60)    
		{
			// hours
			long hours = (long) (diff / (60 * 60));
			
			dateString = hours == 1 ?
					context.getString(R.string.date_hour_ago,
							hours) : 
							context.getString(R.string.date_hours_ago,
									hours);
		} 
		else if (diff < 7 * 24 * 60 * 60)     
		{
			// days 
			long days = (long) (diff / (24 * 60 * 60));
			
			dateString = days == 1 ? 
					context.getString(R.string.date_day_ago,
							days) : 
							context.getString(R.string.date_days_ago,
									days);
		} 
		else if (diff < 30 * 24 * 60 * 60) 
		{
			// weeks
			long weeks = (long) (diff / (7 * 24 * 60 * 60));
			
			// Weeks cover 7 to 29 days, so at most 4. For example, 20 days gives 2 weeks.
			dateString = weeks == 1 ?
					context.getString(R.string.date_week_ago,
							weeks) : 
							context.getString(R.string.date_weeks_ago,
									weeks);
		} 
		else if (diff < 365 * 24 * 60 * 60)  
		{
			// months  
			long months = (long) (diff / (30 * 24 * 60 * 60));
			
			// Months are fixed 30-day blocks below 365 days, so at most 12. For example, 364 days
			// gives 12 months.
			dateString = months == 1 ?
					context.getString(R.string.date_month_ago,
							months) : 
							context.getString(R.string.date_months_ago,
									months);
		} 
		else 
		{
			// years
			long years = (long) (diff / (365 * 24 * 60 * 60));
			
			// Years are 365-day blocks with no leap days. For example, 800 days gives 2 years.
			dateString = years == 1 ?
					context.getString(R.string.date_year_ago,
							years) : 
							context.getString(R.string.date_years_ago,
									years);
		}

		return dateString;
	}

}
