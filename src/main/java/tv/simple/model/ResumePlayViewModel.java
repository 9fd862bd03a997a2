/*
 * Holds an item together with its group images.
 */
package tv.simple.model;

public class ResumePlayViewModel extends Model {

	public Item item;
	public ImageList groupImages;
}
