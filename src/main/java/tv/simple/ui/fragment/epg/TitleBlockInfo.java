/*
 * Pairs a block's dimensions with its optional group and gives it an identifier: the first
 * instance's ID when there is one, otherwise a random UUID. Blocks sort by their left offset.
 */
package tv.simple.ui.fragment.epg;

import tv.simple.model.Group;
import tv.simple.model.GroupInstance;

public class TitleBlockInfo implements Comparable<TitleBlockInfo> {

    private final Group mGroup;
    public final TitleBlockDimensions titleBlockDimensions;
    public final String UUID;
    private boolean mRendered;
    public boolean isRendered;

    public TitleBlockInfo(Group group, TitleBlockDimensions titleBlockDimensions) {
        this.mGroup = group;
        this.titleBlockDimensions = titleBlockDimensions;
        if (getInstance() != null) {
            this.UUID = getInstance().ID;
        } else {
            this.UUID = java.util.UUID.randomUUID().toString();
        }
    }

    public TitleBlockInfo(TitleBlockDimensions titleBlockDimensions) {
        this.mGroup = null;
        this.UUID = java.util.UUID.randomUUID().toString();
        this.titleBlockDimensions = titleBlockDimensions;
    }

    public Group getGroup() {
        return mGroup;
    }

    /**
     * Returns the first instance, or null when the block has no group.
     */
    public GroupInstance getInstance() {
        return getGroup() == null ? null : getGroup().Instances.get(0);
    }

    /**
     * The difference is cast to int, so offsets less than a pixel apart compare equal: 100.7 and
     * 100.2 differ by 0.5, giving 0.
     */
    @Override
    public int compareTo(TitleBlockInfo titleBlockInfo) {
        return (int) (titleBlockDimensions.left - titleBlockInfo.titleBlockDimensions.left);
    }
}
