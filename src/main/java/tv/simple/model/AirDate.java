package tv.simple.model;

import com.caldavex.helpers.utility.Helpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * An airing date shown as today, tomorrow or another day
 */
public class AirDate extends Date {

	public AirDate(Date date) {
		super(date.getTime());
	}

	/**
	 * @return the date formatted with the pattern (a string resource) for its day
	 */
	public String toDisplayString(int otherFormatRes, int todayFormatRes, int tomorrowFormatRes) {
		// Holds the current time in the default time zone. The date is checked against today
		// first, then tomorrow.
		Calendar day = Calendar.getInstance();
		int formatRes = otherFormatRes;
		if (isOnDay(day)) {
			formatRes = todayFormatRes;
		} else {
			// The added day carries into the next year, so the day after 31 December is 1 January.
			day.add(Calendar.DAY_OF_YEAR, 1);
			if (isOnDay(day)) {
				formatRes = tomorrowFormatRes;
			}
		}
		return new SimpleDateFormat(Helpers.getStringValue(formatRes), Helpers.getLocale()).format(this);
	}

	/**
	 * @return whether the date falls on the day of the calendar
	 */
	public boolean isOnDay(Calendar day) {
		Calendar date = Calendar.getInstance();
		date.setTime(this);
		// Both year and day of year must match, so the same date in another year is not the same
		// day.
		return date.get(Calendar.YEAR) == day.get(Calendar.YEAR) && date.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
	}
}
