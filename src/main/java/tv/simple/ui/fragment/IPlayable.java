/*
 * Playback entry points: start an item instance from the beginning, or resume an item.
 */
package tv.simple.ui.fragment;

import tv.simple.model.Item;
import tv.simple.model.ItemInstance;

public interface IPlayable {
    public void startPlaybackFromBeginning(ItemInstance itemInstance, Item selectedItem);

    public void resumePlayback(Item selectedItem);
}
