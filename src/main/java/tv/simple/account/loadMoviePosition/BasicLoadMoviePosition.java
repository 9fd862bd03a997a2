/*
 * Basic-user movie positioning: resolving starts the supplied playable from the beginning of the
 * instance, with no resume from an earlier play position.
 */
package tv.simple.account.loadMoviePosition;

import tv.simple.model.Item;
import tv.simple.model.ItemInstance;
import tv.simple.ui.fragment.IPlayable;

/**
 * make supplied IPlayable start basic user movie playing
 */
public class BasicLoadMoviePosition extends LoadMoviePosition
{
	public BasicLoadMoviePosition(IPlayable playable, ItemInstance instance, Item item)
	{
		super(playable, instance, item);
	}

	@Override
	public void resolvePosition()
	{
		mPlayable.startPlaybackFromBeginning(mInstance, mItem);
	}
}
