/*
 * Computes where a program block sits on the grid and which time slots and source row it covers.
 * Times are measured in seconds from the first timeline date (the zero time) and turned into
 * pixels through SegmentDimensions' width of a second. The row times the segment height gives the
 * top. The public constructors fill every final field eagerly from private getters, so the inputs
 * those getters read are stored first. A start before the zero time is clamped to left 0 and
 * shortens the block's width.
 */
package tv.simple.ui.fragment.epg;

import java.util.Date;
import java.util.List;

import tv.simple.model.Group;
import tv.simple.model.SourceList;

public class TitleBlockDimensions {

    private static final String TAG = "TITLE_BLOCK_DIMENSIONS";
    public final double width;
    public final double left;
    public final double top;
    public final double height;
    /**
     * Index of the time slot in which this title block starts.
     */
    public final int timeSlotIndex;
    public final int endTimeSlotIndex;
    public final int sourcesIndex;

    private SegmentDimensions mSegmentDimensions;
    private long mZeroTimeMs;
    private Date mNextAirDate;
    private int mRow;
    private int mDurationS;
    private Group mGroup;
    private SourceList mSources;
    /**
     * Set by getWidth, during construction, when the block starts before the zero time.
     */
    public boolean isStartTimeAdjusted = false;

    /**
     * Sets only the given values; the fields the getters use stay unset, so those getters are not
     * called on such an instance.
     */
    private TitleBlockDimensions(double top, double left, double width, double height, int timeSlotIndex, int endTimeSlotIndex, int sourcesIndex) {
        this.width = width;
        this.left = left;
        this.top = top;
        this.height = height;
        this.timeSlotIndex = timeSlotIndex;
        this.endTimeSlotIndex = endTimeSlotIndex;
        this.sourcesIndex = sourcesIndex;
    }

    public TitleBlockDimensions(int rowNumber, int startTimeIndex, int durationS, SegmentDimensions segmentDimensions, List<Date> timeLineSegments, SourceList sources) {
        mSegmentDimensions = segmentDimensions;
        mZeroTimeMs = timeLineSegments.get(0).getTime();

        mNextAirDate = timeLineSegments.get(startTimeIndex);
        mRow = rowNumber;
        mDurationS = durationS;
        mGroup = null;
        mSources = sources;

        width = getWidth();
        left = getLeftMargin();
        top = getTopMargin();
        height = getHeight();
        timeSlotIndex = getTimeSlotIndex();
        this.endTimeSlotIndex = getEndTimeSlotIndex();
        this.sourcesIndex = getSourcesIndex();
    }

    /**
     * The start comes from the group's first instance, or from NextAirDate if that is missing. The
     * row is the position in sources of the group's first source ID.
     */
    public TitleBlockDimensions(Group group, SegmentDimensions segmentDimensions, List<Date> timeLineSegments, SourceList sources) {

        mSegmentDimensions = segmentDimensions;
        mZeroTimeMs = timeLineSegments.get(0).getTime();
        mNextAirDate = getStartTime(group);
        mRow = sources.indexOf(sources.getById(group.SourceIds.get(0)));
        //use the duration of the first instance
        mDurationS = (int) group.Instances.get(0).Duration;
        mGroup = group;
        mSources = sources;

        width = getWidth();
        left = getLeftMargin();
        top = getTopMargin();
        height = getHeight();
        timeSlotIndex = getTimeSlotIndex();
        this.endTimeSlotIndex = getEndTimeSlotIndex();
        this.sourcesIndex = getSourcesIndex();
    }

    /**
     * Create a title block with fixed dimensions.
     *
     * @param top top side of the EPG segment block
     * @param left left offset of the EPG segment block
     * @param width width of the EPG segment block
     * @param height height of the EPG segment block
     */
    public TitleBlockDimensions(double top, double left, double width, double height) {
        // All three slot indexes are 0 for fixed-size blocks.
        this(top, left, width, height, 0, 0, 0);
    }

    /**
     * Converts the date to a slot index, and the delegated constructor then takes the timeline
     * date at that index as the start. The block therefore begins at the start of its slot, not at
     * the exact date.
     */
    public TitleBlockDimensions(int row, Date startDate, int durationS, SegmentDimensions segmentDimensions, List<Date> timeLineSegments, SourceList sources) {
        this(row, getTimeSlotIndex(startDate, timeLineSegments.get(0).getTime(), segmentDimensions), durationS, segmentDimensions, timeLineSegments, sources);
    }

    /**
     * For example, a block of 1800 s starting 600 s before the zero time gets a width for 1200 s.
     * The ms-to-s division truncates toward zero, so -1500 ms counts as -1 s.
     */
    private double getWidth() {
        //a start time before the zero time shortens the block by the time already passed
        long startAdjustment = Math.min(0, mNextAirDate.getTime() - mZeroTimeMs);

        if (0 > startAdjustment) {
            isStartTimeAdjusted = true;
        }

        long durationS = mDurationS + startAdjustment / 1000;
        return durationS * mSegmentDimensions.getWidthOfSecond();
    }

    private double getHeight() {
        return mSegmentDimensions.getHeight();
    }

    private double getLeftMargin() {
        return getLeftMargin(mNextAirDate, mZeroTimeMs, mSegmentDimensions);
    }

    private static double getLeftMargin(Date nextAirDate, long zeroTimeMs, SegmentDimensions segmentDimensions) {
        //if the start time is before 0, treat it as if it started at 0
        final long secondsFromZeroTime = Math.max(nextAirDate.getTime() - zeroTimeMs, 0) / 1000;
        return secondsFromZeroTime * segmentDimensions.getWidthOfSecond();
    }

    private double getTopMargin() {
        return mRow * mSegmentDimensions.getHeight();
    }

    private int getTimeSlotIndex() {
        return getTimeSlotIndex(mNextAirDate, mZeroTimeMs, mSegmentDimensions);
    }

    /**
     * Floors the left offset divided by the segment width. For example, with 0.1 px per second and
     * a 180 px segment, a start 2500 s after zero gives 250 px, 1.38, and so index 1.
     */
    private static int getTimeSlotIndex(Date nextAirDate, long zeroTimeMs, SegmentDimensions segmentDimensions) {

        double indexAs0Based = getLeftMargin(nextAirDate, zeroTimeMs, segmentDimensions) / segmentDimensions.getWidth();
        return (int) Math.floor(indexAs0Based);
    }

    /**
     * Adds the number of whole segments the width spans; a 450 px block over 180 px segments adds
     * 2.
     */
    private int getEndTimeSlotIndex() {
        return getTimeSlotIndex() + (int) (getWidth() / mSegmentDimensions.getWidth());
    }

    /**
     * Blocks built from a row use the row itself; group blocks look up the index of the first
     * instance's SourceID.
     */
    private int getSourcesIndex() {
        return mGroup == null ? mRow : mSources.getIndexById(mGroup.Instances.get(0).SourceID);
    }

    private Date getStartTime(Group group) {
        Date nextAirDate;
        // A null Instances list or first instance raises NullPointerException, which selects
        // NextAirDate instead.
        try {
            nextAirDate = group.Instances.get(0).DateTime;
        } catch (NullPointerException e) {
            nextAirDate = group.NextAirDate;
        }
        return nextAirDate;
    }
}
