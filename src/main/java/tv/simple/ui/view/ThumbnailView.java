/*
 * Shows one Group as a thumbnail inflated from R.layout.thumbnail, finding its children through a
 * ViewCache. setThumbnailModel must come before the no-argument loadImage and setupBadges, which
 * read the model. Image loading tags the image view with the URL and title so that rebinding the
 * same group skips a reload. The title text shows until a specific, non-movie image finishes
 * loading, and then an overlay replaces it.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldavex.helpers.cache.ViewCache;
import com.caldavex.helpers.listener.IListener;

import tv.simple.R;
import tv.simple.model.Group;
import tv.simple.model.Image;
import tv.simple.utilities.BadgeUtilities;

public class ThumbnailView extends RelativeLayout {
	private static final String TAG = "THUMBNAIL-VIEW";
	private Group mModel;
	private ViewCache mViewCache;


	public ThumbnailView(Context context) {
		super(context);
		init(context);
	}

	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setThumbnailModel(Group model) {
		mModel = model;
	}

	public void setupBadges(boolean isNew, Group record, BadgeUtilities.RecordBadgeDisplayer badgeDisplayer){

		// Each badge is optional in the layout, and a missing one is skipped. The recording badges
		// go to the displayer as looked up, even if a lookup returns null.
		View newBadge = mViewCache.getView(R.id.new_badge);
		if(newBadge!=null)  newBadge.setVisibility(isNew?View.VISIBLE:View.GONE);
		View hdBadge = mViewCache.getView(R.id.hd_badge);
		if(hdBadge!=null)  hdBadge.setVisibility(record.hasHDInstance()?View.VISIBLE:View.GONE);

		View seriesRecordBadge = mViewCache.getView(R.id.series_record_badge);
		View	recordBadge = mViewCache.getView(R.id.in_record_badge);

		badgeDisplayer.setRecordingBadgesVisibility(record, recordBadge, seriesRecordBadge);
	}

	public void setupBadges(BadgeUtilities.RecordBadgeDisplayer badgeDisplayer) {

		if(mModel!=null){
			setupBadges(mModel.IsNew, mModel, badgeDisplayer);
		}
	}


	public void loadImage(Image imageInfo) {
		final FadeInNetworkImageView thumb = (FadeInNetworkImageView) mViewCache.getView(R.id.genre_thumbnail);
		// A null or empty URL clears the URL tag, so any later real image will load, and shows the
		// title over a blank image.
		if (imageInfo == null || imageInfo.getImageUrl() == null || "".equals(imageInfo.getImageUrl())) {
			thumb.setTag(R.id.IMAGE_URL, null);
			thumb.setImageUrl("");
			setupOverlayAndTitle(true);
		} else if (!isSameGroup(imageInfo, thumb)) {
			loadThumbnailImage(imageInfo, thumb);
		} 
	}
	
    private boolean isSameGroup(Image image, final FadeInNetworkImageView thumb) {
    	// mModel must be non-null, since its title is compared. The load is skipped only when both
    	// the URL and the title match the tags.
    	return image.getImageUrl().equals(thumb.getTag(R.id.IMAGE_URL)) && mModel.Title.equals(thumb.getTag(R.id.IMAGE_TITLE));
	}

	public void loadImage()
	{
		if(mModel!=null){
			loadImage(mModel.Image);
		}
	}
	
	protected void init(Context context) {
		mViewCache = new ViewCache(this);
		LayoutInflater.from(context).inflate(R.layout.thumbnail, this, true);
	}
	
	private void loadThumbnailImage(final Image image, final FadeInNetworkImageView thumb){

		if (mModel != null && image != null) {
			// The tags are set before loading, so a later loadImage with the same URL and title
			// does nothing.
			thumb.setTag(R.id.IMAGE_TITLE, mModel.Title);
			thumb.setTag(R.id.IMAGE_URL, image.getImageUrl());
			
			// The old image is cleared and a transparent placeholder set, so only the title shows
			// until the new image arrives.
			thumb.setImageUrl("");
			thumb.setDefaultImageResId(R.color.transparent);
			setupOverlayAndTitle(true);

			thumb.setOnLoadListener(new IListener<Void>() {
				
				@Override
				public void onComplete(Void param) {
			        // show the overlay instead of the title for a specific, non-movie image
					if(mModel!=null && !image.IsGeneric && !mModel.IsAMovie) setupOverlayAndTitle(false);
				}
			});
			thumb.setImageUrl(image.getImageUrl());
		} 
	}
	
	
	public void setupCheckbox(boolean isVisible,boolean isSelected) {
		CheckBox check = (CheckBox) mViewCache.getView(R.id.select_box);
		check.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		// The checkbox is tagged with the model so a listener on it can tell which group it
		// belongs to; INVISIBLE keeps its space in the layout.
		check.setTag(mModel);
		check.setChecked(isSelected);
	}
	
	
	private void setupOverlayAndTitle(boolean show){
		TextView title = (TextView) mViewCache.getView(R.id.genre_thumb_text);
		View overlay = mViewCache.getView(R.id.thumbnail_overlay);
		// Nothing changes unless the model, the title and the overlay are all present. When the
		// overlay shows, INVISIBLE rather than GONE keeps the title's space.
		if(mModel!=null && title!=null && overlay!=null){
			if(show){
				title.setText(mModel.Title);
				title.setVisibility(View.VISIBLE);
				overlay.setVisibility(View.GONE);
			}else{
				title.setVisibility(View.INVISIBLE);
				overlay.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
