package com.caldavex.helpers.utility;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.concurrent.TimeUnit;

/**
 * Duration class that splits an amount of seconds into days, hours, minutes
 * and seconds
 */
public class Duration {

	// Duration times
	private int mDays;
	private long mHours;
	private long mMinutes;
	private long mSeconds;

	/**
	 * Duration constructor
	 * 
	 * @param seconds
	 *            : Amount of seconds to construct from
	 */
	@TargetApi(9)
	private Duration(long seconds) {
		// Use conversion from api if available
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			// Each unit subtracts the next larger whole unit, e.g. 90061 s gives 1 day, 1 h, 1
			// min, 1 s.
			mDays = (int) TimeUnit.DAYS.convert(seconds, TimeUnit.SECONDS);
			mHours = TimeUnit.HOURS.convert(seconds, TimeUnit.SECONDS) - (mDays * 24);
			mMinutes = TimeUnit.MINUTES.convert(seconds, TimeUnit.SECONDS)
					- (TimeUnit.HOURS.convert(seconds, TimeUnit.SECONDS) * 60);
			mSeconds = TimeUnit.SECONDS.convert(seconds, TimeUnit.SECONDS)
					- (TimeUnit.MINUTES.convert(seconds, TimeUnit.SECONDS) * 60);

			// Fallback to multiplying by 1/60
		} else {
			// Same split done with float multiplication for devices where the TimeUnit path is not
			// taken.
			final float OVER_60 = 1 / 60f;
			mDays = (int) (seconds * OVER_60 * OVER_60 * (1 / 24f));
			mHours = (long) (seconds * OVER_60 * OVER_60) - (mDays * 24);
			mMinutes = (long) (seconds * OVER_60) - (long) ((seconds * OVER_60 * OVER_60) * 60);
			mSeconds = seconds - (long) ((seconds * OVER_60) * 60);
		}
	}

	/**
	 * Get values from seconds
	 * 
	 * @param seconds
	 *            : Time in seconds
	 * @return Duration instance
	 */
	public static Duration fromSeconds(int seconds) {
		// The int is widened to long, so any int value is accepted.
		return new Duration(seconds);
	}

	/**
	 * Access this duration's days
	 * 
	 * @return int
	 */
	public int getDays() {
		return mDays;
	}

	/**
	 * Access this duration's hours
	 * 
	 * @return long
	 */
	public long getHours() {
		return mHours;
	}

	/**
	 * Access this duration's minutes
	 * 
	 * @return long
	 */
	public long getMinutes() {
		return mMinutes;
	}

	/**
	 * Access this duration's seconds
	 * 
	 * @return long
	 */
	public long getSeconds() {
		return mSeconds;
	}

}
