/*
 * A single program cell in the guide grid: a horizontal layout inflated from a title layout, then
 * sized and placed inside a FrameLayout from a TitleBlockInfo's dimensions. setTitleBlockInfo
 * rebinds a cell for reuse by resetting, in turn, the title offset, text, record badges, layout,
 * alpha, and HD and new badges. During horizontal scrolling, updateTitlePosition moves the title
 * by a left margin and swaps in an arrow background and extra padding, and resetTitlePosition
 * undoes both. show fades the cell in, hide removes it from layout, and showClick runs a
 * half-second border transition.
 */
package tv.simple.ui.fragment.epg;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldavex.helpers.cache.ViewCache;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.view.ViewHelpers;

import tv.simple.R;
import tv.simple.model.Group;
import tv.simple.model.GroupInstance;
import tv.simple.model.GroupState;
import tv.simple.utilities.BadgeUtilities;
import tv.simple.worker.SystemWorker;

public class EPGTitleView extends LinearLayout{
	private static final String TAG = "EPT_TITLE_VIEW";
	private final ViewCache mViewCache;
	private TitleBlockInfo mTitleBlockInfo;
	/**
	 * Shared by every cell; it decides the visibility of the two recording badges from the group.
	 */
	private static final BadgeUtilities.LiveTVRecordBadgeDisplayer sRecordBadgeDisplayer = new BadgeUtilities.LiveTVRecordBadgeDisplayer();
	
	/** The segment width. */
	private static int sSegmentWidth = 0;

	/** The padding. */
	private static final int padding = Helpers.getPixelsfromDimenstionValue(R.dimen.dips_20);
	
	public EPGTitleView(Context context) {
            this(context, null);
    }
    public EPGTitleView(Context context, AttributeSet attrs) {
            this(context, attrs,0);
    }
	public EPGTitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		
		ViewHelpers.getLayoutInflater().inflate(R.layout.epg_view_title,this,true);
		
		setOrientation(HORIZONTAL);
		setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		setPadding(padding, 0, padding, 0);
		
		// The cell starts at zero size. setViewLayouts later replaces these params with
		// FrameLayout params carrying the block's real size and position.
		ViewGroup.LayoutParams params  = getLayoutParams();
		
		if(params == null){
			params = new ViewGroup.LayoutParams(0,0);
		}else{
			params.width = 0;
			params.height = 0;
		}
		
		setLayoutParams(params);
		
		ViewHelpers.setBackground(this,R.drawable.epg_title_background_highlight);
		
		mViewCache = new ViewCache(this); 
	}
	
	public TitleBlockInfo getTitleBlockInfo(){
		return mTitleBlockInfo;
	}
	
	/**
	 * A null block changes only the stored reference and leaves the previous text, badges and
	 * layout on screen.
	 */
	public void setTitleBlockInfo(TitleBlockInfo titleBlockInfo){
		mTitleBlockInfo = titleBlockInfo;
		
		if(mTitleBlockInfo != null){
			TitleBlockDimensions dimensions = titleBlockInfo.titleBlockDimensions;
			Group group = titleBlockInfo.getGroup();
            
            // A recycled cell may still carry the arrow, padding and margin from its last block,
            // so the offset is cleared before anything else is bound.
            resetTitlePosition(mViewCache.getView(R.id.title));
			
			// A block without a Group shows the no-data string, is dimmed, and has both the HD and
			// new badges hidden.
			setTitle(group != null ? group.Title : Helpers.getStringValue(R.string.no_data_available));
			
			setRecord(group);
			
			setViewLayouts(dimensions);

			if(group != null){
				lighten();
				setupIcons(group.getState(SystemWorker.getCurrentMediaServerId()), titleBlockInfo.getInstance());
			}else{
				darken();
				setupIcons(null,null);
			}

            setPadding(padding, 0, padding, 0);
			
			this.requestLayout();
		}
	}

	private void darken() {
        // setAlpha exists only from Honeycomb on, so older devices draw dimmed and normal titles
        // alike.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            View title = mViewCache.getView(R.id.title);
            title.setAlpha(0.25f);
        }
	}

    private void lighten() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            View title = mViewCache.getView(R.id.title);
            title.setAlpha(1.0f);
        }
    }
	/**
	 * Each badge is hidden when its source is null, and a badge view missing from the layout is
	 * skipped.
	 */
	private void setupIcons(GroupState groupState, GroupInstance itemInstance){
		View hdBadge = mViewCache.getView(R.id.hd_badge);
		if(hdBadge != null){
			if(itemInstance != null){
				hdBadge.setVisibility(itemInstance.isHD() ? VISIBLE : GONE);
			}else{
				hdBadge.setVisibility(GONE);
			}
		}

		View newBadge = mViewCache.getView(R.id.new_badge);
		if(newBadge != null){
			if(groupState != null){
				newBadge.setVisibility(groupState.isNew() ? VISIBLE : GONE);
			}else{
				newBadge.setVisibility(GONE);
			}
		}
	}
	
	private void setRecord(Group group) {
		sRecordBadgeDisplayer.setRecordingBadgesVisibility(group, mViewCache.getView(R.id.in_record_badge), mViewCache.getView(R.id.series_record_badge));
	}
	
	private void setTitle(String title) {
		// Passing 0 normally clears the offset. When the current block has isStartTimeAdjusted
		// set, this instead applies a 1px margin with the arrow background.
		updateTitlePosition(0);
		
		((TextView)mViewCache.getView(R.id.title)).setText(title);
	}
	
	private void setViewLayouts(TitleBlockDimensions dimensions) {
		// Float dimensions are truncated, so a width of 120.9 becomes 120 pixels.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)dimensions.width,(int)dimensions.height);;
		
		params.leftMargin = (int) dimensions.left;
		params.topMargin = (int) dimensions.top;

		this.setLayoutParams(params);
	}
	public void showClick(){
	    TransitionDrawable drawable = (TransitionDrawable) Helpers.getDrawable(R.drawable.border_around_clicked);
	    // setBackground arrived in API 16; earlier levels need the deprecated
	    // setBackgroundDrawable.
	    if (Build.VERSION.SDK_INT < 16) {
	        setBackgroundDrawable(drawable);
	    } else {
	        setBackground(drawable);
	    }
		// A null drawable passes the cast and clears the background; only the transition is
		// skipped.
		if(drawable != null)
			drawable.startTransition(500);
	}
	
	public void hide(){
		setVisibility(GONE);
	}
	
	public void show(){
		AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1.0f);
		alphaAnimation.setDuration(250);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation a) {
			    
			}
			
			@Override
			public void onAnimationRepeat(Animation a) {
			    
			}
			
			@Override
			public void onAnimationEnd(Animation a) {
				// Clearing the finished animation lets the view draw with its normal alpha again.
				clearAnimation();
			}
		});
		setVisibility(VISIBLE);
		startAnimation(alphaAnimation);
	}
	
	/**
     * Updates the left-margin of the title view.  This should be called anytime there is horizontal
     * scrolling.
     * 
     * @param leftMargin the left margin
     */
    public void updateTitlePosition(int leftMargin) {
        // Negative offsets clamp to 0 and take the reset branch.
        leftMargin = Math.max(leftMargin, 0);
        TextView titleView = (TextView)mViewCache.getView(R.id.title);
        LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams)titleView.getLayoutParams();
        
        if (leftMargin == 0){
        	if(getTitleBlockInfo() != null && getTitleBlockInfo().titleBlockDimensions.isStartTimeAdjusted){
        		updateLeftMargin(1,titleView,titleLayoutParams);
        	}else{
	            resetTitlePosition(titleView);
        	}
        }else if ((getWidth() - leftMargin) >= getSegmentWidth()) {
            updateLeftMargin(leftMargin, titleView, titleLayoutParams);
        }
    }
    
	private void updateLeftMargin(int leftMargin, TextView titleView,
			LinearLayout.LayoutParams titleLayoutParams) {
		// An unchanged margin is skipped, which avoids a relayout on every scroll tick.
		if(titleLayoutParams != null && leftMargin != titleLayoutParams.leftMargin){
			// The 30dp left padding and the arrow background are set together here and cleared
			// together in resetTitlePosition.
			titleView.setPadding(Helpers.getPixelsfromDimenstionValue(R.dimen.dips_30), titleView.getPaddingTop(), titleView.getPaddingRight(), titleView.getPaddingBottom());
        	titleView.setBackgroundResource(R.drawable.epg_arrow);
        	
            titleLayoutParams.leftMargin = leftMargin;
            titleView.setLayoutParams(titleLayoutParams);
		}
	}
	
	private void resetTitlePosition(View titleView) {
        LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams)titleView.getLayoutParams();
        // With null params the padding and background are still cleared, but there is no margin to
        // reset.
        if(titleLayoutParams == null || titleLayoutParams.leftMargin != 0){
			Log.d(TAG,"Setting left margin to 0");
			titleView.setPadding(0, titleView.getPaddingTop(), titleView.getPaddingRight(), titleView.getPaddingBottom());
        	titleView.setBackgroundResource(R.color.transparent);
        	if(titleLayoutParams != null){
        		titleLayoutParams.leftMargin = 0;
        		titleView.setLayoutParams(titleLayoutParams);
        	}
        }
	}
	
	/**
	 * Resolved once on first use and kept in a static shared by all cells; a value of 0 would be
	 * looked up again on every call.
	 */
	public static int getSegmentWidth(){
		if(sSegmentWidth == 0)
			sSegmentWidth = Helpers.getPixelsfromDimenstionValue(R.dimen.epg_segment_width);
		return sSegmentWidth;
	}
}
