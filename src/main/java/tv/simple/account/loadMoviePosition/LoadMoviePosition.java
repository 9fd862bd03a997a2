package tv.simple.account.loadMoviePosition;

import tv.simple.model.Item;
import tv.simple.model.ItemInstance;
import tv.simple.ui.fragment.IPlayable;

/**
 * wrapper/abstract class used to help with logic to resolve play from beginning/resume playing
 * movie instance from given playable
 */
public abstract class LoadMoviePosition
{
	protected final ItemInstance mInstance;
	protected final Item mItem;
	protected final IPlayable mPlayable;

	public LoadMoviePosition(IPlayable playable, ItemInstance instance, Item item)
	{
		mInstance = instance;
		mItem = item;
		mPlayable = playable;
	}

	/**
	 * Each subclass decides between resuming and restarting. The three fields are fixed at
	 * construction and shared by both.
	 */
	public abstract void resolvePosition();
}
