package tv.simple.ui.fragment.epg;

import java.util.ArrayList;
import java.util.List;

import tv.simple.model.Group;
import tv.simple.model.GroupState;

/**
 * Title matrix which is used to save titles in EPG.
 * 
 */
public class SourcesDatesTitleMatrix {

    /** Titles information matrix: */
    private final ThreeDimensionalSparseMatrix<Channel, List<TitleBlockInfo>, TitleBlockInfo> mTitleListsInRowsByDatesAndSources;
    /**
     * Counts every put call, including ones where the matrix skips a duplicate title or has not
     * yet run the posted insert.
     */
    private int mCount;

    /**
     * Factory for creating Channel.
     */
    private class ChannelFactory implements ThreeDimensionalSparseMatrix.Factory<Channel> {

        @Override
        public Channel getEmptyInstance() {

            return new Channel();
        }
    }

    /**
     * Factory for creating Time Slot.
     */
    private class TimeSlotFactory implements ThreeDimensionalSparseMatrix.Factory<List<TitleBlockInfo>> {

        @Override
        public List<TitleBlockInfo> getEmptyInstance() {

            return new ArrayList<TitleBlockInfo>();
        }
    }

    /**
     * Constructor
     */
    public SourcesDatesTitleMatrix() {
        mTitleListsInRowsByDatesAndSources =
                new ThreeDimensionalSparseMatrix<Channel, List<TitleBlockInfo>, TitleBlockInfo>(
                        new ChannelFactory(),
                        new TimeSlotFactory());
    }

    /**
     * @return Size of matrix.
     */
    public int size() {
        return mCount;
    }

    /**
     * Get channel in index.
     * @param sourcesIndex Index of source.
     * @return Channel.
     */

    public Channel getChannel(final int sourcesIndex) {
        // Takes a source key, not a position; returns null when no title was stored for it.
        return mTitleListsInRowsByDatesAndSources.get(sourcesIndex);
    }

    /**
     * Remove all titles in matrix.
     */
    public void removeAll() {
        // Entries are removed while iterating; this works because forAll walks every level in
        // reverse.
        mTitleListsInRowsByDatesAndSources.forAll(new ThreeDimensionalSparseMatrix.Iterator<TitleBlockInfo>() {

            @Override
            public void run(final TitleBlockInfo item, final int timeSlotIndex, final int channelIndex,
                            final int titleIndex) {

                // The parameter names here are shifted: timeSlotIndex holds the title position,
                // channelIndex the time slot key and titleIndex the source key.
                Channel channel = getChannel(titleIndex);
                List<TitleBlockInfo> timeSlot = channel.get(channelIndex);
                // Removes by list position, since the argument is an int.
                timeSlot.remove(timeSlotIndex);
                mCount--;

                // Empty time slots and sources are dropped, so the matrix holds no empty
                // containers afterwards.
                if (timeSlot.size() == 0) {
                    channel.remove(channelIndex);
                }
                if (channel.size() == 0) {
                    mTitleListsInRowsByDatesAndSources.remove(titleIndex);
                }
            }
        });
    }

    /**
     * Sets the new state on every title whose group has the given id.
     * 
     * @param groupId
     * @param newState
     */

    public void updateGroupState(final String groupId, final GroupState newState) {

        // A null id or state leaves every title unchanged.
        if (groupId != null && newState != null) {

            mTitleListsInRowsByDatesAndSources.forAll(new ThreeDimensionalSparseMatrix.Iterator<TitleBlockInfo>() {

                @Override
                public void run(final TitleBlockInfo item, final int timeSlotIndex, final int channelIndex,
                                final int titleIndex) {

                    Group titlesGroup = item.getGroup();
                    if (titlesGroup != null) {
                        if (groupId.equals(titlesGroup.ID)) {
                            // Changes the shared Group object, so every title holding that
                            // instance sees the new state.
                            titlesGroup.setState(newState);
                        }
                    }
                }
            });

        }

    }

    /**
     * @param sourceIndex Index of source.
     * @param timeSlotIndex Index of time slot.
     * @return List of titles on source for time slot.
     */

    public List<TitleBlockInfo> get(final int sourceIndex, final int timeSlotIndex) {
        // Returns a new empty list when nothing is stored; adding to it does not store anything.
        return mTitleListsInRowsByDatesAndSources.get(sourceIndex, timeSlotIndex);
    }

    public void put(final int sourcesIndex, final int timeSlotIndex, final TitleBlockInfo title) {
        mTitleListsInRowsByDatesAndSources.put(sourcesIndex, timeSlotIndex, title);
        mCount++;

    }

    /**
     * Iterate for all source, time slots and titles.
     * @param visitor Interface of iterator for titles.
     */

    public void forAll(final ThreeDimensionalSparseMatrix.Iterator<TitleBlockInfo> visitor) {
        mTitleListsInRowsByDatesAndSources.forAll(visitor);
    }

}
