/*
 * Item subclass that orders episodes by season number, then by sequence within the season. Equal
 * pairs compare as 0.
 */
package tv.simple.model;

public class MyShowsItem extends Item {

	public MyShowsItem(MyShowsItem myShowsItem) {
		super(myShowsItem);
	}

	@Override
	public int compareTo(Item item) {
		if(this.EpisodeSeasonNo != item.EpisodeSeasonNo){
			return this.EpisodeSeasonNo <= item.EpisodeSeasonNo ? -1 : 1;
		} else {
			return this.EpisodeSeasonSequence == item.EpisodeSeasonSequence ? 0 : this.EpisodeSeasonSequence <= item.EpisodeSeasonSequence ? -1 : 1;
		}
	}
	
}
