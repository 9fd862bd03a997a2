package tv.simple.ui.fragment.epg;

import com.caldavex.helpers.utility.Helpers;

import tv.simple.R;

/**
 * Getting the dimensions of segments.
 * 
 */
public class SegmentDimensions {

    private double mSegmentWidth;
    private double mSegmentHeight;
    private double mMinuteWidth;
    private double mSecondWidth;

    public SegmentDimensions() {

        // One segment spans 30 minutes, so its width divided by 30 gives a minute and by 1800 (30
        // × 60) a second.
        mSegmentWidth = Helpers.getPixelsfromDimenstionValue(R.dimen.epg_segment_width);
        mMinuteWidth = mSegmentWidth / 30;
        // A 300 px segment gives 10 px per minute and about 0.167 px per second.
        mSecondWidth = mSegmentWidth / 1800;
        mSegmentHeight = Helpers.getPixelsfromDimenstionValue(R.dimen.epg_segment_height);
    }

    /**
     * @return Width of minute in pixels.
     */
    public double getWidthOfMinute() {
        return mMinuteWidth;
    }

    /**
     * @return Width of second in pixels.
     */

    public double getWidthOfSecond() {
        return mSecondWidth;
    }

    /**
     * @return Width of segment in pixels.
     */

    public double getWidth() {
        return mSegmentWidth;
    }

    /**
     * @return Height of segment in pixels.
     */

    public double getHeight() {
        return mSegmentHeight;
    }

}
