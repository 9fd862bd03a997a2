package tv.simple.account.loadMoviePosition;

import tv.simple.model.Item;
import tv.simple.model.ItemInstance;
import tv.simple.ui.fragment.IPlayable;

/**
 * resume playing or start playing depending on where user last left off in movie instance
 */
public class PremiumLoadMoviePosition extends LoadMoviePosition
{
	public PremiumLoadMoviePosition(IPlayable playable, ItemInstance instance, Item item)
	{
		super(playable, instance, item);
	}

	@Override
	public void resolvePosition()
	{
		// Only a strictly positive saved position resumes, and zero or below starts over. Resume
		// receives only the item, not the instance.
		if(mInstance.getPlayPosition() > 0) // resume playback at play position
		{
			mPlayable.resumePlayback(mItem);
		}
		else // play from beginning
		{
			mPlayable.startPlaybackFromBeginning(mInstance, mItem);
		}
	}
}
