package tv.simple.ui.fragment.epg;

import android.os.Looper;
import android.util.SparseArray;

import java.util.List;

import tv.simple.utilities.HandlerWrapper;

/**
 * SparseArray matrix with three dimensions and with items.
 * 
 */
public class ThreeDimensionalSparseMatrix<Level2Type extends SparseArray<Level3Type>, Level3Type extends List<ItemType>, ItemType>
        extends SparseArray<Level2Type> {

    /**
     * Level two and level three are keyed sparsely; only level three holds an ordered list of
     * items.
     */
    private final Factory<Level2Type> mLevel2Factory;
    private final Factory<Level3Type> mLevel3Factory;
    private int mCount;
    private HandlerWrapper mHandler;

    /**
     * Constructor
     * @param level2Factory Factory for first dimension.
     * @param level3Factory Factory for second dimension.
     */
    public ThreeDimensionalSparseMatrix(final Factory<Level2Type> level2Factory,
                                        final Factory<Level3Type> level3Factory) {
        this(level2Factory, level3Factory, null);
    }

    /**
     * Constructor
     * @param level2Factory Factory for first dimension.
     * @param level3Factory Factory for second dimension.
     * @param looper Given looper.
     */
    public ThreeDimensionalSparseMatrix(final Factory<Level2Type> level2Factory,
                                        final Factory<Level3Type> level3Factory,
                                        final Looper looper) {
        mLevel2Factory = level2Factory;
        mLevel3Factory = level3Factory;
        mHandler = new HandlerWrapper(looper);
    }

    /**
     * Put item to matrix in given indexes.
     * @param level2Index First dimension index.
     * @param level3Index Second dimension index.
     * @param item given item for adding.
     */
    public void put(final int level2Index, final int level3Index, final ItemType item) {

        // The insert is posted through mHandler instead of run inline, while reads and removals
        // are not.
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                innerPut(level2Index, level3Index, item);
            }
        });
    }

    private void innerPut(final int level2Index, final int level3Index, final ItemType item) {
        Level3Type level3;
        Level2Type level2 = get(level2Index);
        if (level2 == null) {
            level2 = mLevel2Factory.getEmptyInstance();
            // This is SparseArray's two-argument put, not the three-argument put above.
            put(level2Index, level2);
        }
        level3 = level2.get(level3Index);
        if (level3 == null) {
            level3 = mLevel3Factory.getEmptyInstance();
            level2.put(level3Index, level3);
        }
        // A title equal to one already in the slot is not added twice, but mCount still increases.
        if (!level3.contains(item)) {
            level3.add(item);
        }
        mCount++;

    }

    /**
     * Get item list from matrix in given indexes.
     * @param level2Index First dimension index.
     * @param level3Index Second dimension index.
     * @return Item list in given indexes, or an empty one.
     */
    public Level3Type get(final int level2Index, final int level3Index) {

        Level3Type objectToReturn;
        Level2Type level2 = get(level2Index);
        if (level2 != null) {
            Level3Type level3value = level2.get(level3Index);
            if (level3value != null) {
                objectToReturn = level3value;
            } else {
                // Missing entries yield a fresh empty list that is not stored in the matrix.
                objectToReturn = mLevel3Factory.getEmptyInstance();
            }
        } else {
            objectToReturn = mLevel3Factory.getEmptyInstance();
        }
        return objectToReturn;
    }

    /**
     * Iterate for all indexes in the matrix
     * @param visitor Interface for Iterator
     */
    public void forAll(final Iterator<ItemType> visitor) {
        // Reverse order lets a visitor remove the entry it is given without skipping others.
        for (int channelIndex = size() - 1; channelIndex >= 0; channelIndex--) {
            Level2Type channel = get(keyAt(channelIndex));
            // Visitors receive sparse keys, not positions, for the source and time slot.
            forAllInLevel2Item(visitor, keyAt(channelIndex), channel);
        }
    }

    private void forAllInLevel2Item(final Iterator<ItemType> visitor,
                                    final int level2Index,
                                    final Level2Type level2Item) {

        if (level2Item != null) {
            for (int timeSlot = level2Item.size() - 1; timeSlot >= 0; timeSlot--) {
                Level3Type level3Item = level2Item.get(level2Item.keyAt(timeSlot));
                forAllInLevel3Item(visitor, level2Index, level2Item.keyAt(timeSlot), level3Item);
            }
        }
    }

    private void forAllInLevel3Item(final Iterator<ItemType> visitor,
                                    final int level2Index,
                                    final int level3Index,
                                    final Level3Type level3Item) {

        if (level3Item != null) {
            for (int title = level3Item.size() - 1; title >= 0; title--) {
                ItemType item = level3Item.get(title);
                // Argument order is title position, time slot key, then source key, matching the
                // interface.
                visitor.run(item, title, level3Index, level2Index);
            }
        }
    }

    public interface Iterator<MyType> {

        /**
         * titleIndex is a list position; timeSlotIndex and channelIndex are sparse keys.
         */
        void run(final MyType item, final int titleIndex, final int timeSlotIndex, final int channelIndex);
    }

    public interface Factory<LevelType> {

        LevelType getEmptyInstance();
    }
}
