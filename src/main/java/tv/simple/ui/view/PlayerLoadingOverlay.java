/*
 * Loading overlay for the player, showing a group image, the episode title, a season and episode
 * line, a description and a spinner. Every constructor inflates the same layout into this view.
 * setGroupImages only stores the list, while setItem stores the item and fills the views. The
 * image is chosen inside a runnable that reads the list at the time it runs, and spin shows the
 * overlay with a message while hide takes it out of layout.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.view.ViewHelpers;

import tv.simple.R;
import tv.simple.model.Image;
import tv.simple.model.ImageList;
import tv.simple.model.Item;
import tv.simple.utilities.VolleyImageLoader;

public class PlayerLoadingOverlay extends RelativeLayout {
	private Item mItem;
	private ImageList mGroupImages;
	private InlineSpinnerView mSpinner;

	public PlayerLoadingOverlay(Context context) {
		super(context);
		init(context);
	}

	public PlayerLoadingOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PlayerLoadingOverlay(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context){
		ViewHelpers.getLayoutInflater().inflate(R.layout.view_loading_overlay, this);
	}

	public void setGroupImages(ImageList dataList) {
		mGroupImages = dataList;
	}
	
	public void setItem(Item item){
		mItem = item;
		setupUI();
	}

	public void spin(String title) {
		setVisibility(VISIBLE);
		getSpinner().setSpinningMessage(title).showSpinner();
	}
	
	public void hide() {
		setVisibility(GONE);
	}
	
	/**
	 * The spinner is looked up once and cached, because the children inflated in init are never
	 * replaced.
	 */
	private InlineSpinnerView getSpinner(){
		if(null == mSpinner){
			mSpinner = (InlineSpinnerView) findViewById(R.id.spinner);
		}
		return mSpinner;
	}
	
	private void setupUI(){
		final NetworkImageView image = (NetworkImageView) findViewById(R.id.group_image);
		// The runnable is deferred to the helper, so the width handed to getBestFitImage is
		// whatever the image view reports at that point. A missing list or no fitting image leaves
		// the URL empty, so no request is made and the current image stays.
		ViewHelpers.runRunnableOnLayoutChange(image, new Runnable(){
			public void run(){
				String imageURL = "";
				if(null != mGroupImages){
					Image correctImage = mGroupImages.getBestFitImage(image.getWidth());
					if(null != correctImage){
						imageURL = correctImage.getImageUrl();
					}
				}
				if(!"".equals(imageURL)) {
					image.setImageUrl(imageURL, new VolleyImageLoader());
				}
			}
		});
		
		TextView episodeTitleView = (TextView) findViewById(R.id.episode_title);
		episodeTitleView.setText((null != mItem) ? mItem.Title : "");
        TextView seasonEpisodeView = (TextView) findViewById(R.id.season_episode);
        // With no item the line is left as it was. With an item, both the season number and the
        // sequence must be present; otherwise the line is hidden.
        if (seasonEpisodeView != null && mItem != null) {
            if (mItem.EpisodeSeasonNo != null && mItem.EpisodeSeasonSequence != null) {
                seasonEpisodeView.setText(String.format(Helpers.getStringValue(R.string.season_episode_format), mItem.EpisodeSeasonNo, mItem.EpisodeSeasonSequence));
                seasonEpisodeView.setVisibility(VISIBLE);
            } else {
                seasonEpisodeView.setVisibility(GONE);
            }
            
        }
		TextView popupDescriptionOutsideView = (TextView) findViewById(R.id.episode_description);
		popupDescriptionOutsideView.setText((null != mItem) ? mItem.Description : "");
	}
}
