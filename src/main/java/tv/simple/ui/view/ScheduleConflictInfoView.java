/*
 * Shows one scheduled program in a conflict list: thumbnail, group title, season and episode line,
 * and air date with channel. Only the constructor taking a ScheduleConflictInfo inflates the
 * layout and creates the view cache. setConflictInfo stores the info and fills all four parts, and
 * does nothing when the info is null.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.caldavex.helpers.cache.ViewCache;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.view.ViewHelpers;

import tv.simple.R;
import tv.simple.model.AirDate;
import tv.simple.model.ScheduleConflictInfo;
import tv.simple.utilities.VolleyImageLoader;

public class ScheduleConflictInfoView extends RelativeLayout {
    /**
     * Looks up this layout's child views; only the info constructor creates it, so the attribute
     * constructors leave it null.
     */
    private ViewCache mViewCache;
    private ScheduleConflictInfo mScheduleConflictInfo;

    public ScheduleConflictInfoView(Context context, ScheduleConflictInfo scheduleConflictInfo) {
        super(context);
        mViewCache = new ViewCache(this);
        ViewHelpers.getLayoutInflater().inflate(R.layout.view_schedule_conflict_info, this);
        setConflictInfo(scheduleConflictInfo);
    }

    public ScheduleConflictInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduleConflictInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setConflictInfo(ScheduleConflictInfo conflictInfo) {
        mScheduleConflictInfo = conflictInfo;
        setupView();
    }

    private void setupView() {
        // A null info leaves the inflated layout untouched.
        if (mScheduleConflictInfo != null) {
            setupThumbnail();
            setupEpisodeTitle();
            setupSeasonEpisodeDisplay();
            setupAirDateAndSource();
        }
    }

    private void setupAirDateAndSource() {
        // AirDate picks among the general date format and the today and tomorrow formats.
        String dateString = new AirDate(mScheduleConflictInfo.DateTime)
                .toDisplayString(R.string.display_date_format, R.string.today_time_format, R.string.tomorrow_time_format);
        // The format takes the date string first and the channel name second.
        String fullString = String.format(Helpers.getStringValue(R.string.air_time_source_format), dateString, mScheduleConflictInfo.ChannelName);
        ((TextView)mViewCache.getView(R.id.air_date_source)).setText(fullString);
    }

    private void setupSeasonEpisodeDisplay() {
        // The line is filled only when both season number and sequence are present; otherwise the
        // view is hidden.
        if (mScheduleConflictInfo.EpisodeSeasonNo != null && mScheduleConflictInfo.EpisodeSeasonSequence != null) {
            String format = Helpers.getStringValue(R.string.season_episode_format);
            ((TextView)mViewCache.getView(R.id.season_episode)).
                    setText(String.format(format, mScheduleConflictInfo.EpisodeSeasonNo, mScheduleConflictInfo.EpisodeSeasonSequence));
        } else {
            mViewCache.getView(R.id.season_episode).setVisibility(GONE);
        }
    }

    private void setupEpisodeTitle() {
        ((TextView)mViewCache.getView(R.id.episode_title)).setText(mScheduleConflictInfo.GroupTitle);
    }

    /**
     * The image URL depends on the thumbnail's width, which is only known after layout, so the
     * request waits for a layout change.
     */
    private void setupThumbnail() {
        final NetworkImageView thumbnail = (NetworkImageView)mViewCache.getView(R.id.thumbnail);
        ViewHelpers.runRunnableOnLayoutChange(thumbnail, new Runnable() {
            @Override
            public void run() {
                // Picks an image URL sized for the measured width and loads it with a new
                // VolleyImageLoader.
                thumbnail.setImageUrl(mScheduleConflictInfo.getImageForUrlSize(thumbnail.getWidth()), new VolleyImageLoader());
            }
        });
    }
}
