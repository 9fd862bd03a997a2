/*
 * Builds query parameters for paged, time-ranged requests: a page range, a trange value made of
 * two segment indexes and a start time, and an optional order key. The page size falls back to a
 * default of 40, and the page range is derived from it, so changing the size rewrites the range's
 * end. Time segments are 30 minutes wide and are anchored at a start date rounded down to the half
 * hour. Subclasses append their own parameters to getParams and drop null entries with
 * getNotNullParams. A validity flag is cleared by invalidate and set again by a paging reset or a
 * new time-range base.
 */
package tv.simple.worker.filter;

import android.util.Pair;

import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

import tv.simple.config.Constants;
import tv.simple.ui.fragment.TitleBarFragment;

public abstract class Filter implements TitleBarFragment.DisplayData, Serializable {

    protected static final String PAGE_PARAM_NAME ="page";
	protected static final String TRANGE_PARAM_NAME = "trange";
	private static final String TAG = "QS-FILTER";

	/**
	 * This is an instance field, so a subclass field with the same name hides it only in the
	 * subclass's own code; the null fallbacks in this class still use 40.
	 */
	protected final Integer DEFAULT_PAGE_SIZE = 40;
	protected boolean mIsValid = true;
	
	private Integer mCustomPageSize;

	private String 	mOrderBy;
	private IntegerPair mPageRange;
	
	private Date mStartDate;

	private IntegerPair mTRange;
	
	public class IntegerPair implements Serializable {
        public Integer first;
		public Integer second;

		public IntegerPair(Integer firstIn, Integer secondIn) {
			first = firstIn; second = secondIn;
		}
	}
	
	public Filter() {
		resetPaging();
	}
	
	public void setOrderBy(Constants.ORDER_BY orderBy) {
		mOrderBy = orderBy.toString();
	}

	public Filter setPageSize(Integer customPageSize) {
        Log.d(TAG, "--- set page size ---");
        // Stores the size first, then recomputes the page range from its current first page.
        setPageSizeForNextPage(customPageSize);
		onPageSizeChanged();
		
		return this;
	}

	public Filter setPageSizeForNextPage(Integer customPageSize) {
		if (customPageSize == null) {
			mCustomPageSize = DEFAULT_PAGE_SIZE;
		} else {
			mCustomPageSize = customPageSize;
		}
		
		return this;
	}
	
	public int getPageSize() {
		if (mCustomPageSize == null) {
			mCustomPageSize = DEFAULT_PAGE_SIZE;
			onPageSizeChanged();
		}
		return mCustomPageSize;
	}
	
	public void invalidate() {
        Log.d(TAG, "Filter invalidated");
        mIsValid = false;
    }

	public boolean isValid() {
		return mIsValid;
	}
	
	protected ArrayList<Pair<String, String>> getNotNullParams(List<Pair<String, String>> params) {
		ArrayList<Pair<String, String>> outParams = new ArrayList<Pair<String, String>>();

		for (Pair<String, String> param : params) {
			if (param != null) {
				outParams.add(param);
			}
		}
		
		return outParams;
	}



	/**
	 * Entries are null for unset values; subclasses filter them out with getNotNullParams.
	 */
	public ArrayList<Pair<String, String>> getParams() {
		ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add( getTRangeParam() );
		params.add( getPageParam() );
		params.add( getOrderByParam() );
		
		return params;
	}

	private Pair<String, String> getOrderByParam() {
		return mOrderBy == null ? null : new Pair<String, String>("orderby", mOrderBy);
	}


	public Pair<String, String> getPageParam() {
		return mPageRange == null ? null :
				new Pair<String, String>(PAGE_PARAM_NAME, mPageRange.first + "-" + mPageRange.second);
	}
	
	public int getFirstPageNumber() {
	    return mPageRange.first;
	}
	
	public int getLastPageNumber() {
		return mPageRange.second;
	}

	public Filter incrementPageSet() {
        // The next range starts right after the current end and spans the page size: with a size
        // of 40, pages 1-40 become 41-81.
        int newFirstPage  = mPageRange.second + 1;
		int newSecondPage = newFirstPage + getPageSize();
		Log.d(TAG, "inc"+ newFirstPage + " - " + newSecondPage);
		mPageRange = new IntegerPair(newFirstPage, newSecondPage);
		return this;
	}

	public Filter resetPaging() {
        Log.d(TAG, "--- reset paging ---");
        mIsValid = true;
        // With no custom size yet, getPageSize sets 40 and calls onPageSizeChanged, which
        // re-enters this method and briefly sets 1-41. This outer assignment then overwrites that,
        // leaving pages 1-40.
        mPageRange = new IntegerPair(1, getPageSize() );
		return this;
	}

	public void onPageSizeChanged() {
		if (mPageRange == null) {
			resetPaging();
		}
		// The end is the first page plus the size, so a first page of 1 with a size of 20 gives
		// 1-21.
		mPageRange = new IntegerPair(mPageRange.first, mPageRange.first + getPageSize());
	}

	private Date getStartDate() {
		if (mStartDate == null) {
			mStartDate = roundDate(new Date());
		}
		return mStartDate;
	}
	
	public static Date roundDate(Date date) {
		Calendar roundedDate = Calendar.getInstance();
		roundedDate.setTime( date );
		// Rounds down to the half hour in the default time zone and zeroes seconds and
		// milliseconds: 10:47:12 becomes 10:30:00, and 10:12 becomes 10:00.
		roundedDate.set(Calendar.MINUTE, roundedDate.get(Calendar.MINUTE) < 30 ? 0 : 30);
		roundedDate.set(Calendar.SECOND, 0);
		roundedDate.set(Calendar.MILLISECOND, 0);
		
		return roundedDate.getTime();
	}

	public Filter setTRange(int start, int end) {
		mTRange = new IntegerPair(start, end);
		
		return this;
	}

	public Filter setTRange(Date startDate, int numSegments) {
		return setTRange(startDate, 0, numSegments);
	}
	
	public Filter setTRange(Date startDate, int start, int end) {
		// A new base time marks the filter valid again, and the start is always stored rounded.
		mIsValid   = true;
		mStartDate = roundDate(startDate);

		return setTRange(start, end);
	}

	public IntegerPair getTRange() {
		return mTRange;
	}

	public Date getTRangeBaseTime() {
		return mStartDate;
	}
	
	public Filter removeFirstSegment() {
		Calendar startDate = Calendar.getInstance();
		startDate.setTime(mStartDate);
		// Adding 35 minutes and then rounding moves the base forward one 30-minute segment: 10:00
		// becomes 10:35, which rounds to 10:30. The time range and the page range then each lose
		// one from their end.
		startDate.add(Calendar.MINUTE, 35);
		mStartDate = roundDate(startDate.getTime());
		
		mTRange    = new IntegerPair(mTRange.first, mTRange.second - 1);
		mPageRange = new IntegerPair(mPageRange.first, mPageRange.second - 1);
		
		return this;
	}
	
	public Filter incrementTRange(int rangesToFetch) {
		Calendar startDate = Calendar.getInstance();
		startDate.setTime(getStartDate());

		// With no time range set, the offset is taken as one segment.
		if ( mTRange == null ) {
			this.setTRange( 0,1 );
		}

		// Moves the base past the current range end, then restarts the range at 0: a base of 10:00
		// with range 0-4 becomes a base of 12:00 with range 0 to rangesToFetch.
		startDate.add(Calendar.MINUTE, mTRange.second * 30);
		this.setTRange(startDate.getTime(), rangesToFetch);

		return this;
	}

	/**
	 * When no base was given, getStartDate sets it lazily to the current time, rounded.
	 */
	public Pair<String, String> getTRangeParam() {
		return mTRange == null ? null :
			   getTRangeParam(new Pair<Integer, Integer>(mTRange.first, mTRange.second), getStartDate());
	}

	public Pair<String, String> getTRangeParam(Pair<Integer, Integer> tRange, Date startDate) {
		// The value is first:second:timestamp, for example 0:4 followed by the base time formatted
		// as yyyyMMddHHmmss.
		String trangeValue = String.valueOf(tRange.first) + ":" + String.valueOf(tRange.second) + ":" + getTRangeFormattedDate(startDate);

		return new Pair<String, String>(TRANGE_PARAM_NAME, trangeValue);
	}

	private String getTRangeFormattedDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Helpers.getLocale());
		format.setTimeZone(new SimpleTimeZone(2, "UTC"));
		
		return format.format(date);
	}

	@Override
	public Date getDisplayDate() {
		return mStartDate;
	}

	@Override
	public String getDisplayLabel() {
		return "";
	}

}
