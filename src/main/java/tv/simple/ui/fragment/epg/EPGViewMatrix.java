/*
 * Tracks the title views placed in the grid, indexed by source index, then time-slot index, then a
 * list, and keeps a pool of at most 20 hidden views for reuse. Lookups and puts run on the
 * caller's thread. Removals and recycle passes are posted to a handler on the supplied looper.
 * Each actual detach is posted again through View.post as a RemoveViewRunnable. A set of rendered
 * UUIDs lets callers skip blocks already shown; a UUID is added in put and dropped when its
 * RemoveViewRunnable runs. Scroll notifications and group refreshes reach every stored view
 * through forAll.
 */
package tv.simple.ui.fragment.epg;

import android.os.Looper;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tv.simple.utilities.HandlerWrapper;

public class EPGViewMatrix extends ThreeDimensionalSparseMatrix<SparseArray<List<EPGTitleView>>, List<EPGTitleView>, EPGTitleView> {
    @SuppressWarnings("unused")
    private static final String TAG = "EPG-VIEW-MATRIX";

    /**
     * A hidden view that arrives when the pool already holds this many is dropped instead of
     * pooled.
     */
    private static final int VIEW_POOL_LIMIT = 20;

    private ArrayList<EPGTitleView> mViewPool = new ArrayList<EPGTitleView>();
    /**
     * UUIDs of blocks placed through put; the set ignores duplicates, so a UUID is held once
     * however many views share it.
     */
    private TreeSet<String> mRenderedInstances = new TreeSet<String>();
    private HandlerWrapper mHandler;

    /**
     * The same looper goes to the superclass and to mHandler, which queues remove, the recycle
     * passes and removeAll in posting order.
     */
    public EPGViewMatrix(Looper looper){
        super(new Factory<SparseArray<List<EPGTitleView>>>() {
            @Override
            public SparseArray<List<EPGTitleView>> getEmptyInstance() {
                return new SparseArray<List<EPGTitleView>>();
            }
        }, new Factory<List<EPGTitleView>>() {

            @Override
            public List<EPGTitleView> getEmptyInstance() {
                return new ArrayList<EPGTitleView>();
            }
        },looper);
        mHandler = new HandlerWrapper(looper);
    }

    /**
     * Hands out the oldest pooled view, or null when the pool is empty, in which case the caller
     * has to build a new one.
     */
    public EPGTitleView getRecycled(){
        EPGTitleView view = null;
        if(mViewPool.size() > 0){
            view = mViewPool.get(0);
            mViewPool.remove(0);
        }

        return view;
    }

    public boolean isRendered(TitleBlockInfo titleBlockInfo){
        return mRenderedInstances.contains(titleBlockInfo.UUID);
    }

    /**
     * Both indexes come from the block's dimensions, so a view is filed under the slot where its
     * block starts.
     */
    public void put(final EPGTitleView titleView) {
        mRenderedInstances.add(titleView.getTitleBlockInfo().UUID);

        int sourceIndex = titleView.getTitleBlockInfo().titleBlockDimensions.sourcesIndex;
        int timeSegmentIndex = titleView.getTitleBlockInfo().titleBlockDimensions.timeSlotIndex;

        remove(titleView);

        put(sourceIndex, timeSegmentIndex, titleView);
    }

    /**
     * The scan runs on the handler thread and the promise resolves when it finishes; put ignores
     * the returned promise.
     */
    private Promise<Void, Void, Void> remove(final EPGTitleView titleView) {
        final DeferredObject<Void, Void, Void> deffered = new DeferredObject<Void, Void, Void>();
        mHandler.post(new Runnable() {
            @Override
            public void run(){
                forAll(new Iterator<EPGTitleView>() {
                    @Override
                    public void run(EPGTitleView info, int itemIndex, int timeSlotKey, int channelKey) {
                        // A view matches by identity or by sharing the block UUID. Matching views
                        // found in the slot list are queued for detach together with the target,
                        // and when the channel or slot list is missing or empty only the target
                        // view is queued.
                        if (info == titleView || info.getTitleBlockInfo().UUID.equals(titleView.getTitleBlockInfo().UUID)) {
                            SparseArray<List<EPGTitleView>> channel = get(channelKey);

                            if (channel != null) {
                                List<EPGTitleView> timeSlot = channel.get(timeSlotKey);

                                if (timeSlot != null && timeSlot.size() > 0) {
                                    if (titleView == info) {
                                        timeSlot.remove(titleView);
                                        recycleView(titleView);
                                    }else if(titleView != info){
                                        if(timeSlot.contains(titleView)){
                                            timeSlot.remove(titleView);
                                            recycleView(titleView);
                                        }
                                        if(timeSlot.contains(info)){
                                            timeSlot.remove(info);
                                            recycleView(info);
                                        }
                                    }
                                }else{
                                    recycleView(titleView);
                                }
                            }else{
                                recycleView(titleView);
                            }
                        }
                    }
                });
                deffered.resolve(null);
            }
        });
        return deffered.promise();
    }

    public EPGTitleView get(TitleBlockInfo titleBlockInfo) {
        // The block must have an instance, because the instance ID, not the block UUID, is the
        // match key.
        return get(titleBlockInfo.titleBlockDimensions.sourcesIndex,titleBlockInfo.titleBlockDimensions.timeSlotIndex,titleBlockInfo.getInstance().ID);
    }

    public EPGTitleView get(int sourceIndex, int timeSegmentIndex, String UUID) {
        List<EPGTitleView> views = get(sourceIndex, timeSegmentIndex);

        if(views != null){
            for(EPGTitleView view : views ){
                // Views whose block has no instance are passed over.
                if(view != null && view.getTitleBlockInfo().getInstance() != null){
                    if(UUID.equals(view.getTitleBlockInfo().getInstance().ID))
                        return view;
                }
            }
        }
        return null;
    }

    public void notifyScroll(final EPGGridView epgGridView) {
        forAll(new Iterator<EPGTitleView>() {
            @Override
            public void run(EPGTitleView info, int itemIndex, int timeSlotKey, int channelKey) {
                // The offset is the grid's left scroll edge measured from this view's left. For
                // example, leftOffset 900 and view left 700 give 200, moving the title 200px in,
                // while a view starting right of the edge gets a negative value that clamps to 0.
                info.updateTitlePosition((int) epgGridView.getLeftOffset() - info.getLeft());
            }
        });
    }

    public void refreshViewsForGroup(final String groupId){
        if(groupId != null)
            forAll(new Iterator<EPGTitleView>() {
                @Override
                public void run(EPGTitleView info, int itemIndex, int timeSlotKey, int channelKey) {
                    if(info != null && info.getTitleBlockInfo() != null && info.getTitleBlockInfo().getGroup() != null){
                        if(groupId.equals(info.getTitleBlockInfo().getGroup().ID)){
                            // Rebinding the same info re-reads group state, so the title, record
                            // badges and new badge reflect the group's current data.
                            info.setTitleBlockInfo(info.getTitleBlockInfo());
                        }
                    }
                }
            });

    }

    /**
     * Every slider child is cast to EPGTitleView, so the slider must hold only such views.
     */
    public void recycleChildren(final ViewGroup slider, final ViewWindow visibleSources, final ViewWindow visibleTimes) {
        if(slider != null && visibleSources != null && visibleTimes != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Walks the children backwards. A child outside the visible windows, or
                    // sharing a UUID with another stored view, is queued for detach on the slider,
                    // along with its slot list when that list is non-empty.
                    for (int i = slider.getChildCount() - 1; i >= 0; i--) {
                        EPGTitleView view = (EPGTitleView) slider.getChildAt(i);

                        // isDuplicate scans the whole matrix for each child, so this pass grows
                        // with the square of the stored view count.
                        if(view != null && (isNotInFrame(view.getTitleBlockInfo().titleBlockDimensions, visibleSources, visibleTimes) || isDuplicate(view))){
                            TitleBlockDimensions dimen = view.getTitleBlockInfo().titleBlockDimensions;

                            List<EPGTitleView> timeSegment = get(dimen.sourcesIndex,dimen.timeSlotIndex);

                            if (timeSegment != null && timeSegment.size() > 0){
                                slider.post(new RemoveViewRunnable(view, timeSegment));
                            }else{
                                slider.post(new RemoveViewRunnable(view, null));
                            }
                        }
                    }
                }
            });
        }
    }

    private boolean isDuplicate(EPGTitleView view) {
        DuplicateIterator iterator = new DuplicateIterator(view);
        forAll(iterator);
        return iterator.isDuplicate;
    }

    private boolean isNotInFrame(TitleBlockDimensions dimensions, ViewWindow visibleSources, ViewWindow visibleTimeSegments){
        // Null dimensions count as in frame. A block is out when its source lies outside the
        // visible rows, or when it starts after or ends before the visible slots. For example,
        // with visible slots 4–9, a block spanning 2–5 stays.
        return dimensions != null && (
            dimensions.sourcesIndex < visibleSources.getFirstVisibleView() ||
                dimensions.sourcesIndex > visibleSources.getLastVisibleView() ||
                dimensions.timeSlotIndex > visibleTimeSegments.getLastVisibleView() ||
                dimensions.endTimeSlotIndex < visibleTimeSegments.getFirstVisibleView()
        );
    }

     public void recycle(final ViewWindow visibleSources, final ViewWindow visibleTimes) {
         mHandler.post(new Runnable() {
             @Override
             public void run(){
                 recycleViews(visibleSources,visibleTimes);
             }
         });
     }

    /**
     * Keys are walked from the end so that removals made during the walk don't shift indexes still
     * to be visited. A channel outside the source window is emptied whole; inside it, only slots
     * whose start key falls outside the time window are checked view by view.
     */
    private void recycleViews(final ViewWindow visibleSources, final ViewWindow visibleTimes) {
        for(int i = size()-1 ; i >= 0 ; i--){
            int key = keyAt(i);
            SparseArray<List<EPGTitleView>> channel = get(key);
            if(visibleSources != null && (key < visibleSources.getFirstVisibleView() || key > visibleSources.getLastVisibleView())) {
                recycleChannel(channel);
            }else if (channel != null){
                for (int ii = channel.size()-1; ii >= 0; ii--){
                    int timeSegment = channel.keyAt(ii);

                    if(visibleTimes != null && (timeSegment < visibleTimes.getFirstVisibleView() || timeSegment > visibleTimes.getLastVisibleView())) {
                        List<EPGTitleView> views = channel.get(timeSegment);
                        recycleViewsForChannelTimeSlot(views, visibleTimes);
                        if(views != null && views.size() == 0){
                            channel.remove(timeSegment);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null window makes recycleViewsForChannelTimeSlot queue every non-null view in each slot.
     */
    private void recycleChannel(SparseArray<List<EPGTitleView>> channel) {
        if(channel != null && channel.size() > 0){
            for (int ii = channel.size()-1; ii >= 0; ii--){
                List<EPGTitleView> views = channel.get(channel.keyAt(ii));
                recycleViewsForChannelTimeSlot(views, null);

                if(channel.get(channel.keyAt(ii)) == null || channel.get(channel.keyAt(ii)).size() == 0){
                    channel.remove(channel.keyAt(ii));
                }
            }
        }
    }

    private void recycleViewsForChannelTimeSlot(List<EPGTitleView> views, ViewWindow visibleTimes) {
        if(views != null && views.size() > 0){
            for (int iii = views.size() - 1; iii >= 0; iii--) {
                EPGTitleView view = views.get(iii);
                if(view != null){
                    int endIndex = view.getTitleBlockInfo().titleBlockDimensions.endTimeSlotIndex;
                    int timeSegmentIndex = view.getTitleBlockInfo().titleBlockDimensions.timeSlotIndex;

                    // For example, with visible slots 4–9, a block spanning 1–4 (4 <= 4) or
                    // starting at 10 is queued, while one spanning 3–5 stays.
                    if (visibleTimes == null || endIndex <= visibleTimes.getFirstVisibleView() || timeSegmentIndex > visibleTimes.getLastVisibleView()) {
                        view.post(new RemoveViewRunnable(view, views));
                    }
                }
            }
        }
    }

    /**
     * Passing no slot list means only the rendered set, the parent and the pool are touched.
     */
    private void recycleView(EPGTitleView view) {
        view.post(new RemoveViewRunnable(view, null));
    }

    /**
     * Posted so that it runs after any removal or recycle passes already queued on the handler.
     */
    public void removeAll() {
        mHandler.post(innerRemoveAll);
    }

    private Runnable innerRemoveAll = new Runnable() {
        @Override
        public void run() {
            innerRemoveAll();
        }
    };

    private void innerRemoveAll() {
        for(int i = size()-1 ; i >= 0 ; i--){
            recycleChannel(get(keyAt(i)));
        }
        // clear() drops the channel maps at once; their views still detach later through the
        // runnables that recycleChannel posted.
        clear();
    }

    /**
     * Records during a forAll pass whether any other stored view has the same UUID; once set, the
     * flag stays true.
     */
    private class DuplicateIterator implements Iterator<EPGTitleView>{
        private boolean isDuplicate = false;
        private final EPGTitleView mView;

        public DuplicateIterator(EPGTitleView view) {
            this.mView = view;
        }

        @Override
        public void run(EPGTitleView info, int itemIndex, int timeSlotKey, int channelIndex) {
            if(!isDuplicate && info != mView && mView.getTitleBlockInfo().UUID.equals(info.getTitleBlockInfo().UUID)){
                isDuplicate = true;
            }
        }
    }

    private class RemoveViewRunnable implements Runnable{
        private final EPGTitleView mView;
        private final List<EPGTitleView> mTitleViews;

        public RemoveViewRunnable(EPGTitleView view, List<EPGTitleView> titleViews) {
            this.mView = view;
            // A null list becomes an empty one, so removeFromTitleViews reports success without
            // touching any slot.
            this.mTitleViews = titleViews == null ? new ArrayList<EPGTitleView>(0) : titleViews;
        }

        @Override
        public void run() {
            // Each step returns true when its item is already absent. A view queued more than once
            // is therefore detached each time but pooled once, since the pool skips a view it
            // already holds.
            if(removeFromTitleViews() && removeFromRenderedInstances()){
                removeViewFromParent();
                recycleView();
            }
        }

        private void recycleView() {
            if(mView != null) {
                mView.hide();

                // The limit is checked first, so a view turned away from a full pool stays hidden
                // and is no longer referenced here.
                if (VIEW_POOL_LIMIT > mViewPool.size()) {
                    if (mViewPool != null && !mViewPool.contains(mView)) {
                        mViewPool.add(mView);
                    }
                }
            }
        }

        private void removeViewFromParent() {
            if(mView != null){
                ViewGroup parent = (ViewGroup) mView.getParent();
                if (parent != null) {
                    parent.removeView(mView);
                }
            }
        }

        private boolean removeFromRenderedInstances() {
            // The conditions guard against a null view and a null info before the UUID is read;
            // with either one null, this returns true.
            return mView != null && mView.getTitleBlockInfo() != null && mRenderedInstances.contains(mView.getTitleBlockInfo().UUID) ? mRenderedInstances.remove(mView.getTitleBlockInfo().UUID) : true;
        }

        private boolean removeFromTitleViews() {
            return !mTitleViews.contains(mView) ? true : mTitleViews.remove(mView);
        }
    }
}
