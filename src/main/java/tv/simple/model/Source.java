/*
 * A channel source with its images. getImage picks the best fit from Images, falls back to the
 * single Image, and otherwise returns a new empty Image.
 */
package tv.simple.model;

import java.util.List;

public class Source extends Model {
	public String ID;
	public String Name;
	public String ChannelID;
	public String StationIdent;
	public List<Image> Images;
	public Image Image;
	
	private ImageList mImageList;
	
	/**
	 * Search the Images list for the best image for this screen size
	 */
	public Image getImage(int imageWidth) {
		if (Images != null) { 
			return this.getImageList().getBestFitImage(imageWidth);
		}
		else if (Image != null) {
			return Image;
		}
		else {
			return new Image();
		}
	}
	
	/**
	 * Built once on first use, so reassigning Images later does not change the cached list.
	 */
	private ImageList getImageList() {
		if (mImageList == null) {
			mImageList = new ImageList<Image>(Images);
		}
		return mImageList;
	}
}
