/*
 * Date-and-time picker overlay with two parts: a horizontal strip of 18 day cells that starts two
 * days before today, and a vertical list of half-hour slots from now through 13 days ahead.
 * Tapping an enabled day scrolls the list to that day's first slots. Scrolling the list reports
 * the current day back through atDay, and the strip highlights and scrolls to follow. Two
 * SparseArrays keyed by day of month tie the views together, one mapping day to list position and
 * one mapping day to strip cell. Choosing a slot closes the overlay and asks the Focus activity to
 * load that half-hour segment.
 */
package tv.simple.ui.fragment.focus;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caldavex.helpers.cache.ViewCache;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.view.TextViewHelpers;
import com.caldavex.helpers.view.ViewHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.javatuples.Triplet;

import tv.simple.R;
import tv.simple.adapter.FilterHoursListAdapter;
import tv.simple.model.Category;
import tv.simple.ui.activity.Focus;

public class FilterFocusFragment extends FocusActivityOverlayFragment<Category> implements View.OnClickListener, FilterHoursListAdapter.onScrollHoursListener, AdapterView.OnItemClickListener {
    private static final String TAG = "FILTER";
    private final String AM = Helpers.getStringValue(R.string.am);
    private final String PM = Helpers.getStringValue(R.string.pm);

    private int testCount = 0;
    /**
     * Day of month currently highlighted; no day has the number 0, so the first updateDatesUi call
     * always highlights.
     */
    private int mCurrentlyHighlightedDay = 0;
    /**
     * Maps day of month to the list index of that day's first :30 entry; filled by loadHours.
     */
    private final SparseIntArray mScrollHourPosition = new SparseIntArray();
    /**
     * Maps day of month to its cell in the date strip; filled by loadDates. SparseArray keeps its
     * keys sorted by day number.
     */
    private final SparseArray<View> mScrollDatePosition = new SparseArray<View>();

    public FilterFocusFragment() {
        super(null);
    }

    public FilterFocusFragment(Category data) {
        super(data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "test is: " + testCount++);

        createScreenOverlayView();
        // Inflated against the activity content root for its layout params but not attached there.
        // The view stays invisible until first layout because positionFragment needs the arrow's
        // measured height, which is zero before layout.
        mRootView = inflater.inflate(R.layout.fragment_date_filter, getActivityRootView(), false);
        mViewCache = new ViewCache(mRootView);

        loadDates(inflater)
                .loadHours();
        mRootView.setVisibility(View.INVISIBLE);

        ViewHelpers.runRunnableOnLayoutChange(mRootView, new Runnable() {
            @Override
            public void run() {
                positionFragment(R.id.title_bar);
                mRootView.setVisibility(View.VISIBLE);
            }
        });

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        positionFragment(R.id.title_bar);
    }

    @Override
    public void onClick(View date) {
        // The day is highlighted first, then the list jumps; a day with no entry in
        // mScrollHourPosition yields index 0.
        updateDatesUi(date);

        ((ListView) mViewCache.getView(R.id.filter_vertical_scroll))
                .setSelection(mScrollHourPosition.get(getDayOfMonth(date)));
    }

    private int getDayOfMonth(View date) {
        DateHolder dateHolder = (DateHolder) ViewHelpers.getTag(date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateHolder.timestamp);

        return cal.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public void atDay(int day) {
        updateDatesUi(mScrollDatePosition.get(day));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The hour row's ViewHolder carries the slot's start time.
        Date date = ((FilterHoursListAdapter.ViewHolder) view.getTag()).date;
        // The activity is read before onOverlayClicked, which hides the overlay and triggers a
        // back press that may detach this fragment.
        Focus activity = (Focus) getActivity();
        onOverlayClicked(view);
        activity.loadNewHalfHourSegment(date);
    }

    private FilterFocusFragment loadDates(LayoutInflater inflater) {
        Calendar now = Calendar.getInstance();
        // Starting two days back puts two past days at the head of the strip. With i counting from
        // 0, i of 2 is today and i of 15 is the last selectable day; i of 16 and 17 are trailing
        // disabled cells.
        now.add(Calendar.DAY_OF_MONTH, -2);

        LinearLayout horizontalScrollHolder = (LinearLayout) mViewCache.getView(R.id.filter_date_linear);
        int numDates = 18;

        for (int i = 0; i < numDates; i++) {
            int dayNum = now.get(Calendar.DAY_OF_MONTH);
            int dayWeek = now.get(Calendar.DAY_OF_WEEK);
            Date timestamp = now.getTime();
            LinearLayout date = (LinearLayout) inflater.inflate(R.layout.view_filter_date, (ViewGroup) mRootView, false);
            if (date != null) {
                ViewCache viewCache = new ViewCache(date);

                // Every cell, enabled or not, is registered here so updateDatesUi can find
                // neighbouring cells to scroll to.
                mScrollDatePosition.put(dayNum, date);

                DateHolder dateHolder = new DateHolder(viewCache, timestamp);
                ((TextView) viewCache.getView(R.id.filter_day_of_week)).setText(Helpers.getDayLetterOfWeek(dayWeek));
                TextView dayNumText = (TextView) viewCache.getView(R.id.filter_day_of_month);
                dayNumText.setText("" + dayNum);
                // Only today and the following 13 days are selectable
                if (i > 1 && i < 16) {
                    Log.d(TAG, "enabling: " + i);
                    // Only enabled cells get a DateHolder tag and a click listener, and
                    // getDayOfMonth relies on that tag.
                    date.setTag(dateHolder);
                    date.setOnClickListener(this);
                    dimDate(viewCache);
                } else {
                    Log.d(TAG, "disabling: " + i);
                    disableDate(viewCache);
                }

                horizontalScrollHolder.addView(date);
            }

            now.add(Calendar.DAY_OF_MONTH, 1);
        }

        return this;
    }

    private FilterFocusFragment loadHours() {
        List<Triplet<String, String, Date>> hours = new ArrayList<Triplet<String, String, Date>>();
        Calendar now = Calendar.getInstance();
        Calendar futureStopDate = Calendar.getInstance();
        now.get(Calendar.HOUR_OF_DAY);
        int previousDay = 0;

        futureStopDate.add(Calendar.DATE, 13); // Load two weeks from now
        // The stop point is the last hour and minute of the 13th day after today, which matches
        // the last selectable day in the strip.
        futureStopDate.set(Calendar.HOUR_OF_DAY, futureStopDate.getActualMaximum(Calendar.HOUR_OF_DAY)); // END
        futureStopDate.set(Calendar.MINUTE, futureStopDate.getActualMaximum(Calendar.MINUTE)); // END

        // Load hours from now until two weeks from now
        while (now.before(futureStopDate)) {
            // Zeroing the minutes aligns the first slot to the start of the current hour; later
            // iterations already land on :00.
            now.set(Calendar.MINUTE, 0);
            int currentDay = now.get(Calendar.DAY_OF_MONTH);
            // Calendar.HOUR runs from 0 to 11, so midnight and noon are shown as 12.
            int hour = now.get(Calendar.HOUR);
            if (hour == 0) {
                hour = 12;
            }

            // On the hour
            hours.add(new Triplet<String, String, Date>(hour + ":00", now.get(Calendar.AM_PM) == Calendar.AM ? AM : PM, now.getTime()));
            // The AM/PM of the :30 entry is read after this step; it is still the same half of the
            // day as the hour, for example 11:30 stays AM.
            now.add(Calendar.MINUTE, 30);

            // Half hour
            hours.add(new Triplet<String, String, Date>(hour + ":30", now.get(Calendar.AM_PM) == Calendar.AM ? AM : PM, now.getTime()));
            // On the first pass for a day, the recorded index is the :30 entry just added. For
            // example, the very first hour stores size 2 minus 1, which is index 1.
            if (previousDay != currentDay) {
                previousDay = currentDay;
                mScrollHourPosition.put(currentDay, hours.size() - 1);
            }
            now.add(Calendar.MINUTE, 30);
        }

        // The adapter reports day changes through atDay as the list scrolls.
        FilterHoursListAdapter adapter = new FilterHoursListAdapter(getActivity(), R.layout.view_filter_hour, hours);
        adapter.setScrollHoursListener(this);
        ListView listView = ((ListView) mViewCache.getView(R.id.filter_vertical_scroll));
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        return this;
    }

    private FilterFocusFragment updateDatesUi(View date) {
        int dayOfMonth = getDayOfMonth(date);

        // Re-selecting the day that is already highlighted does nothing, which avoids a redundant
        // scroll.
        if (mCurrentlyHighlightedDay != dayOfMonth) {
            View previouslyHighlightedDate = mScrollDatePosition.get(mCurrentlyHighlightedDay);
            if (previouslyHighlightedDate != null) {
                DateHolder dateHolder = (DateHolder) ViewHelpers.getTag(previouslyHighlightedDate);
                dimDate(dateHolder.viewCache);
            }
            mCurrentlyHighlightedDay = dayOfMonth;

            // indexOfValue gives the cell's index in key order. Stepping back two and clamping at
            // 0 picks the cell to scroll to: index 5 scrolls to the cell at index 3, and index 1
            // scrolls to index 0.
            int position = mScrollDatePosition.indexOfValue(date);
            Log.d(TAG, "position is: " + position);

            position = Math.max(position - 2, 0);
            scrollTo(mScrollDatePosition.get(mScrollDatePosition.keyAt(position)));

            // Cells without a DateHolder tag, which are the disabled ones, are left unhighlighted.
            DateHolder dateHolder = (DateHolder) ViewHelpers.getTag(date);
            if (dateHolder != null) {
                highlightDate(dateHolder.viewCache);
            }
        }

        return this;
    }

    private FilterFocusFragment scrollTo(View date) {
        if (date != null) {
            HorizontalScrollView horizontalScrollHolder = (HorizontalScrollView) mViewCache.getView(R.id.filter_horizontal_scroll);
            // Scrolls so that the chosen cell's left edge meets the strip's left edge.
            horizontalScrollHolder.smoothScrollTo(date.getLeft(), 0);
        }

        return this;
    }

    /**
     * Look for an enabled but unselected day: background hidden and day number dark.
     */
    private FilterFocusFragment dimDate(ViewCache viewCache) {
        if (viewCache != null) {
            dimDateBg(viewCache);
            TextViewHelpers.setTextColor((TextView) viewCache.getView(R.id.filter_day_of_month), Helpers.getColor(R.color.very_dark));
        }

        return this;
    }

    /**
     * Disabled look: background hidden and both labels in the light foreground colour.
     */
    private FilterFocusFragment disableDate(ViewCache viewCache) {
        if (viewCache != null) {
            dimDateBg(viewCache);
            TextViewHelpers.setTextColor((TextView) viewCache.getView(R.id.filter_day_of_month), Helpers.getColor(R.color.light_fg));
            TextViewHelpers.setTextColor((TextView) viewCache.getView(R.id.filter_day_of_week), Helpers.getColor(R.color.light_fg));
        }

        return this;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private FilterFocusFragment dimDateBg(ViewCache viewCache) {
        if (viewCache != null) {
            // setAlpha(float) is available from Honeycomb; older releases use the int form, which
            // ranges from 0 to 255.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ((ImageView) viewCache.getView(R.id.filter_rounded_bg)).setAlpha(0.0f);
            } else {
                ((ImageView) viewCache.getView(R.id.filter_rounded_bg)).setAlpha(0);
            }
        }

        return this;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private FilterFocusFragment highlightDate(ViewCache viewCache) {
        if (viewCache != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ((ImageView) viewCache.getView(R.id.filter_rounded_bg)).setAlpha(1.0f);
            } else {
                ((ImageView) viewCache.getView(R.id.filter_rounded_bg)).setAlpha(250);
            }
            TextViewHelpers.setTextColor((TextView) viewCache.getView(R.id.filter_day_of_month), Helpers.getColor(R.color.filter_date_bg));
        }

        return this;
    }

    @Override
    protected String getStorageKey() {
        // The log tag doubles as this fragment's storage key.
        return TAG;
    }

    /**
     * Tag on each enabled cell that pairs its views with the cell's timestamp, from which
     * getDayOfMonth derives the day key.
     */
    private class DateHolder {
        public final ViewCache viewCache;
        public final Date timestamp;

        private DateHolder(ViewCache viewCache, Date timestamp) {
            this.viewCache = viewCache;
            this.timestamp = timestamp;
        }
    }
}
