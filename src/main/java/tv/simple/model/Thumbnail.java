/*
 * Summary of a show for thumbnail display. The copy constructor takes only ID, Title and Image,
 * and the other fields keep their defaults.
 */
package tv.simple.model;

import java.util.Date;
import java.util.List;

public class Thumbnail extends Model {
	public String ID;
	public String Title;
	public Image Image;
	public List<String> SourceIds;
	public Date NextAirDate;
	public boolean IsAMovie;
	public boolean IsInRecord;
	public boolean IsNew;
	public int RecordingCount;
	
	public Thumbnail() {
		
	}
	
	public Thumbnail(Thumbnail another) {
		this.ID = another.ID;
		this.Title = another.Title;
		this.Image = another.Image;
	}
}
