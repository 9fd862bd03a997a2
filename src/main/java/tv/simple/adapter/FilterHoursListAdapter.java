/*
 * List adapter for hour rows, each a triplet of hour text, am/pm text and the row's date. A date
 * header shows on the first row and at each midnight. Every bind reports the row's day of month to
 * an optional scroll listener, so the caller can follow which day is being drawn.
 */
package tv.simple.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.caldavex.helpers.cache.ViewCache;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.view.ViewHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.javatuples.Triplet;

import tv.simple.R;

public class FilterHoursListAdapter extends ArrayAdapter<Triplet<String, String, Date>>
{
	private final int mLayoutId;
	private final List<Triplet<String, String, Date>> mHoursList;
	private onScrollHoursListener mScrollHoursListener;

	public FilterHoursListAdapter(Context context, int resource, List<Triplet<String, String, Date>> objects)
	{
		super(context, resource, objects);
		mLayoutId = resource;
		mHoursList = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if(null == convertView)
		{
			// Inflated without a parent; the holder with its view cache is stored in the tag so
			// recycled rows skip repeated lookups.
			convertView = ViewHelpers.getLayoutInflater().inflate(mLayoutId, null);
			holder = new ViewHolder();
			holder.cache = new ViewCache(convertView);
			if(null != convertView)
			{
				convertView.setTag(holder);
			}
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		Triplet<String, String, Date> hour = mHoursList.get(position);

		holder.date = hour.getValue2();
		Calendar cal = Calendar.getInstance();
		cal.setTime(holder.date);

		setupDateDisplay(holder, cal, 0 == position);
		if(null != mScrollHoursListener)
		{
			// Fires on every bind, so the listener sees whichever row was bound last.
			mScrollHoursListener.atDay(cal.get(Calendar.DAY_OF_MONTH));
		}

		((TextView) holder.cache.getView(R.id.hour_hour)).setText(hour.getValue0());
		((TextView) holder.cache.getView(R.id.hour_ampm)).setText(hour.getValue1());

		return convertView;
	}

	private void setupDateDisplay(ViewHolder holder, Calendar cal, boolean forceDisplay)
	{
		TextView date = (TextView) holder.cache.getView(R.id.date);

		// For example, a row at 00:00 shows its date and a row at 01:00 does not, unless it is the
		// first row.
		if(forceDisplay || (cal.get(Calendar.HOUR_OF_DAY) == 0 && (cal.get(Calendar.MINUTE) == 0)))
		{
			date.setText(getDateText(cal));
			date.setVisibility(View.VISIBLE);
		}
		else
		{
			date.setVisibility(View.GONE);
		}
	}

	private String getDateText(Calendar cal)
	{
		// The month-day pattern comes from a string resource, and the ordinal suffix is appended
		// before upper-casing, so the result ends in ST, ND, RD or TH.
		String date = (new SimpleDateFormat(Helpers.getStringValue(R.string.date_format_month_day)).format(cal.getTime()) +
			getDayOfMonthSuffix(cal.get(Calendar.DAY_OF_MONTH))).toUpperCase();
		return date;
	}

	// English ordinal suffix for a day of the month
	String getDayOfMonthSuffix(final int n)
	{
		String suffix;

		// Eleven to thirteen take th despite their last digit; otherwise the last digit decides,
		// so 22 gives nd, 23 gives rd and 30 gives th.
		if((n >= 11) && (n <= 13))
		{
			suffix = "th";
		}
		else
		{
			switch(n % 10)
			{
				case 1:
					suffix = "st";
					break;
				case 2:
					suffix = "nd";
					break;
				case 3:
					suffix = "rd";
					break;
				default:
					suffix = "th";
					break;
			}
		}

		return suffix;
	}

	public FilterHoursListAdapter setScrollHoursListener(onScrollHoursListener listener)
	{
		mScrollHoursListener = listener;
		return FilterHoursListAdapter.this;
	}

	public class ViewHolder
	{
		ViewCache cache;
		public Date date;
	}

	public interface onScrollHoursListener
	{
		void atDay(int dayOfMonth);
	}
}
