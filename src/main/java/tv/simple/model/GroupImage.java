package tv.simple.model;

/**
 * Image of a group as a schedule conflict gives it
 */
public class GroupImage extends Image {
	public String Url;

	@Override
	public String getImageUrl() {
		return Url;
	}
}
