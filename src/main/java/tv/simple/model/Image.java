/*
 * One size of an image. ImageList compares Width when picking the best fit.
 */
package tv.simple.model;

public class Image extends Model {
	public String ImageUrl;
	public boolean IsGeneric;
	public int Width;

	public String getImageUrl() {
		return ImageUrl;
	}
}
