/*
 * Base for list fragments of live TV segments that keep group instance record states current and
 * open an inline quick detail panel under a tapped row. Two local broadcast receivers listen for
 * the same action. While the fragment is resumed, one updates matching instances and refreshes the
 * list at once. While it is paused, the other updates them and only marks the fragment dirty, so
 * onResume refreshes once. Opening a quick detail first scrolls so the panel fits, then the inner
 * Opener animates the visible list children (rows below slide down, other rows fade out), and then
 * the detail fragment is created; its close listener runs the reverse animations and discards the
 * Opener.
 */
package tv.simple.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.FunctionalList;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;

import tv.simple.R;
import tv.simple.config.Constants;
import tv.simple.model.Group;
import tv.simple.model.GroupInstance;
import tv.simple.model.GroupState;
import tv.simple.model.Segment;
import tv.simple.model.SegmentList;
import tv.simple.ui.fragment.epg.Channel;
import tv.simple.ui.fragment.epg.TitleBlockDimensions;
import tv.simple.ui.fragment.epg.TitleBlockInfo;
import tv.simple.ui.fragment.quickDetail.AnimationBuilder;
import tv.simple.ui.fragment.quickDetail.QuickDetailCleaner;

public abstract class LiveTVSegmentFragment extends BaseFragment implements IThumbGridFragment<Segment, SegmentList> {
    private static final String TAG = "LIVE-TV-SEGMENT-FRAGMENT";
    /**
     * Model behind the list; both receivers and onGroupStateChanged read it directly to find
     * instances and groups.
     */
    protected SegmentList mSegments;
    private AnimationBuilder mAnimationBuilder;
    /**
     * Non-null only while a quick detail is open; notifyDataSetChanged uses it to re-apply the
     * open layout after the adapter redraws rows.
     */
    private Opener mOpener;
    /**
     * Set once the detail fragment is created and cleared by its close listener; onResume skips
     * cleanup of quick detail fragments while it is true.
     */
    private boolean mIsShowingQuickDetail = false;
    /**
     * Set by the paused-state receiver so the list refresh waits for the next onResume.
     */
    private boolean mIsDirty = false;

    /**
     * Registered from onPause until onResume, onStop or onDetach: updates the model without
     * touching views and records that a refresh is due. The flag is set even when the intent is
     * null.
     */
    private BroadcastReceiver mDirtyStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("DIRTY-STATE-RECEIVER", "DIIIIIIIIIIIIRRRRRRRRRRTTTTTTTTTYYYYYYY");
            if(intent != null) {
                List<GroupInstance> instances = getInstancesForInstanceId(intent.getStringExtra("INSTANCE_ID"));
                for(GroupInstance instance : instances) {
                    if(instance != null) {
                        instance.updateInstanceState(Constants.INSTANCE_STATE.fromString(intent.getStringExtra("NEW_INSTANCE_STATE")));
                    }
                }
            }
            mIsDirty = true;
        }
    };

    /**
     * Registered while resumed: applies the new state and refreshes the list immediately, reading
     * the in-record flag with false as default.
     */
    private BroadcastReceiver mInstanceStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                onInstanceRecordStateChanged(intent.getStringExtra("INSTANCE_ID"),
                        Constants.INSTANCE_STATE.fromString(intent.getStringExtra("NEW_INSTANCE_STATE")),
                        intent.getBooleanExtra(Constants.IS_IN_RECORD, false));
            }
        }
    };

    protected abstract BaseAdapter getAdapter();
    protected abstract ListView getListView();

    protected Opener getOpener() {
        return mOpener;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!mIsShowingQuickDetail) {
            QuickDetailCleaner.cleanUpQuickDetailFragment(getFragmentManager());
        }
        Log.d(TAG, "onResume: Remove dirty check receiver");
        // Receivers are swapped so only one listens to the action at a time; with both registered,
        // each broadcast would be applied twice.
        LocalBroadcastManager.getInstance(getBaseActivity()).unregisterReceiver(mDirtyStateReceiver);
        LocalBroadcastManager.getInstance(getBaseActivity()).registerReceiver(mInstanceStateChangedReceiver, new IntentFilter("INSTANCE_RECORD_STATE_CHANGED"));
        // Changes received while paused are shown now with a single refresh.
        if(mIsDirty) {
            notifyDataSetChanged();
            mIsDirty = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirror of onResume: live updates stop and changes are only collected until the fragment
        // returns.
        LocalBroadcastManager.getInstance(getBaseActivity()).unregisterReceiver(mInstanceStateChangedReceiver);
        Log.d(TAG, "onPause: Register dirty check receiver");
        LocalBroadcastManager.getInstance(getBaseActivity()).registerReceiver(mDirtyStateReceiver, new IntentFilter("INSTANCE_RECORD_STATE_CHANGED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: Remove dirty check receiver");
        // Stopping or detaching ends dirty tracking; LocalBroadcastManager ignores unregistering a
        // receiver that is not registered, so repeating this is harmless.
        LocalBroadcastManager.getInstance(getBaseActivity()).unregisterReceiver(mDirtyStateReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach: Remove dirty check receiver");
        LocalBroadcastManager.getInstance(getBaseActivity()).unregisterReceiver(mDirtyStateReceiver);
    }

    /**
     * Returns this so calls can be chained; an unknown group id changes nothing and skips the
     * refresh.
     */
    @Override
    public IThumbGridFragment onGroupStateChanged(String groupId, GroupState newState) {
        Group group = mSegments.getGroup(groupId);
        if (group != null) {
            group.setState(newState);
            notifyDataSetChanged();
        }

        return this;
    }

    /**
     * Redraws the rows, then on a later turn of the list's message queue re-runs the open
     * animations with zero duration, so an open quick detail keeps rows below pushed down and
     * others faded after the adapter rebinds them.
     */
    private void notifyDataSetChanged() {
        getAdapter().notifyDataSetChanged();
        getListView().post(new Runnable() {
            @Override
            public void run() {
                if(mOpener != null) {
                    mOpener.open(0);
                }
            }
        });
    }

    private void onInstanceRecordStateChanged(String instanceId, Constants.INSTANCE_STATE instanceState, boolean isInRecord) {
        List<GroupInstance> instances = getInstancesForInstanceId(instanceId);
        for(GroupInstance instance : instances) {
            if(instance != null) {
                instance.updateInstanceState(instanceState);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Collects at most one instance per segment, the first group holding the id winning; returns
     * an empty list when nothing matches, so callers loop without null checks.
     */
    private List<GroupInstance> getInstancesForInstanceId(String instanceId) {
        ArrayList<GroupInstance> outList = new ArrayList<GroupInstance>();
        for(Segment segment : mSegments) {
            GroupInstance instance = getInstanceFromSegmentForInstanceId(segment, instanceId);
            if(instance != null) {
                outList.add(instance);
            }
        }
        return outList;
    }

    /**
     * Searches groups in order and stops at the first match; null segments and null groups are
     * skipped, and null means no match.
     */
    private static GroupInstance getInstanceFromSegmentForInstanceId(Segment segment, String instanceId) {
        if(segment != null) {
            for(Group group : segment.Groups) {
                if(group != null) {
                    GroupInstance outInstance = group.findInstanceById(instanceId);
                    if(outInstance != null) {
                        return outInstance;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Three steps run in order through jdeferred: scroll so the panel fits below the row, animate
     * rows out of the way, then create the detail fragment. The row's bottom for the scroll check
     * is read before scrolling; its top, width and height for the title block are read after it.
     */
    protected void openQuickDetail(final View clickedView, final Group thumbnail) {
        final int quickDetailHeight = AnimationBuilder.getHeight();
        final View view = getRow(clickedView);

        new DefaultDeferredManager()
                .when(scrollToMakeRoom(view.getBottom(), quickDetailHeight))
                .then(new DonePipe<Void, Void, Void, Void>() {
                    @Override
                    public Deferred<Void, Void, Void> pipeDone(Void promise) {
                        // Stored so notifyDataSetChanged can re-apply and the close listener can
                        // reverse these animations.
                        mOpener = new Opener(clickedView);
                        return mOpener.open();
                    }
                })
                .then(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        // The top is read after the scroll has moved the row; the second dimension
                        // is fixed at 0.0.
                        TitleBlockInfo titleBlockInfo = new TitleBlockInfo(thumbnail, new TitleBlockDimensions(view.getTop(), 0.0, view.getWidth(), view.getHeight()));
                        Channel fakeChannel = getFakeChannel(titleBlockInfo);
                        // The panel is placed in R.id.list_wrapper at the row's bottom with the
                        // height computed before scrolling.
                        new tv.simple.ui.fragment.quickDetail.Creator(getBaseActivity().getSupportFragmentManager(), R.id.list_wrapper)
                                .create(titleBlockInfo, fakeChannel, view.getBottom(), quickDetailHeight, getOnQuickDetailClosedListener(clickedView), null);
                        mIsShowingQuickDetail = true;
                    }
                });
    }

    /**
     * Hook for subclasses whose clicked view sits inside a larger row; the returned view drives
     * scrolling and panel placement.
     */
    protected View getRow(final View clickedView) {
        return clickedView;
    }

    /**
     * Wraps the one title block as the only entry, under key 0, of a Channel, the shape the quick
     * detail creator takes.
     */
    private Channel getFakeChannel(TitleBlockInfo fakeTitle) {
        Channel channel = new Channel();
        ArrayList<TitleBlockInfo> titleBlocks = new ArrayList<TitleBlockInfo>();
        titleBlocks.add(0, fakeTitle);
        channel.put(0, titleBlocks);
        return channel;
    }


    /**
     * Runs the close animations, drops the Opener so later refreshes do not re-open it, and lets
     * onResume clean up quick detail fragments again.
     */
    private IListener<Void> getOnQuickDetailClosedListener(final View view) {
        return new IListener<Void>() {
            @Override
            public void onComplete(Void param) {
                if (mOpener != null) {
                    mOpener.close();
                    mOpener = null;
                }
                mIsShowingQuickDetail = false;
            }
        };
    }

    /**
     * Slide up and slide down both choose the same rows, those strictly below the clicked view, so
     * closing moves back the rows that opening moved.
     */
    protected FunctionalList<AnimationViewPair> getViewsToSlideUp(final FunctionalList<AnimationViewPair> all, final View clickedView) {
        return all.filter(getViewsBelow(clickedView));
    }

    protected FunctionalList<AnimationViewPair> getViewsToSlideDown(final FunctionalList<AnimationViewPair> all, final View clickedView) {
        return all.filter(getViewsBelow(clickedView));
    }

    /**
     * Fading likewise picks every row except the clicked one in both directions.
     */
    protected FunctionalList<AnimationViewPair> getViewsToFadeIn(final FunctionalList<AnimationViewPair> all, final View clickedView) {
        return all.filter(getUnclickedViews(clickedView));
    }

    protected FunctionalList<AnimationViewPair> getViewsToFadeOut(final FunctionalList<AnimationViewPair> all, final View clickedView) {
        return all.filter(getUnclickedViews(clickedView));
    }

    protected FunctionalList.Iterator<AnimationViewPair> getUnclickedViews(final View clickedView) {
        return new FunctionalList.Iterator<AnimationViewPair>() {
            @Override
            public boolean run(AnimationViewPair argument) {
                // Identity comparison, so only the clicked view's own pair is excluded.
                return argument.view != clickedView;
            }
        };
    }

    protected FunctionalList.Iterator<AnimationViewPair> getViewsBelow(final View clickedView) {
        return new FunctionalList.Iterator<AnimationViewPair>() {
            @Override
            public boolean run(AnimationViewPair argument) {
                // compareViews returns -1 only when the clicked view's top is higher than the
                // other view's top; e.g. clicked top 200 and row top 350 gives -1, so that row
                // counts as below. The clicked view itself gives 0 and is excluded.
                return compareViews(clickedView, argument.view) == -1;
            }
        };
    }

    private FunctionalList.Each<AnimationViewPair> addFadeInAnimation() {
        return new FunctionalList.Each<AnimationViewPair>() {
            @Override
            public void run(AnimationViewPair argument) {
                argument.animationSet.addAnimation(getFadeInAnimation());
            }
        };
    }

    private FunctionalList.Each<AnimationViewPair> addSlideUpAnimation() {
        return new FunctionalList.Each<AnimationViewPair>() {
            @Override
            public void run(AnimationViewPair argument) {
                argument.animationSet.addAnimation(getSlideUpAnimation());
            }
        };
    }

    private FunctionalList.Each<AnimationViewPair> addFadeOutAnimation() {
        return new FunctionalList.Each<AnimationViewPair>() {
            @Override
            public void run(AnimationViewPair argument) {
                argument.animationSet.addAnimation(getFadeOutAnimation());
            }
        };
    }

    private FunctionalList.Each<AnimationViewPair> addSlideDownAnimation() {
        return new FunctionalList.Each<AnimationViewPair>() {
            @Override
            public void run(AnimationViewPair argument) {
                argument.animationSet.addAnimation(getSlideDownAnimation());
            }
        };
    }

    /**
     * Fades use a fixed 250 ms; slides keep whatever duration the builder gives them.
     */
    private Animation getFadeOutAnimation() {
        Animation anim = getQuickDetailAnimationBuilder().getFadeOutAnimation();
        anim.setDuration(250);
        return anim;
    }

    private Animation getFadeInAnimation() {
        Animation anim = getQuickDetailAnimationBuilder().getFadeInAnimation();
        anim.setDuration(250);
        return anim;
    }

    private Animation getSlideDownAnimation() {
        return getQuickDetailAnimationBuilder().getSlideDownAnimation(true);
    }

    private Animation getSlideUpAnimation() {
        return getQuickDetailAnimationBuilder().getSlideUpAnimation(false);
    }

    /**
     * Created lazily from the activity and reused for every animation afterwards.
     */
    protected AnimationBuilder getQuickDetailAnimationBuilder() {
        if (mAnimationBuilder == null) {
            mAnimationBuilder = new AnimationBuilder(getBaseActivity());
        }

        return mAnimationBuilder;
    }

    /**
     * Resolves once a panel of the given height placed at bottom fits inside the list. Example:
     * bottom 900, height 400, list height 1000 gives 1300 > 1000, so it scrolls 300 px over 250 ms
     * and resolves after 300 ms, giving the scroll time to finish; when it already fits it
     * resolves at once.
     */
    protected Promise<Void, Void, Void> scrollToMakeRoom(int bottom, int height) {
        final DeferredObject<Void, Void, Void> deferred = new DeferredObject<>();

        if ((bottom + height) > getListView().getHeight()) {
            Log.d(TAG, "NEED TO SCROLL");
            getListView().smoothScrollBy((bottom + height) - getListView().getHeight(), 250);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    deferred.resolve(null);
                }
            }, 300);
        } else {
            deferred.resolve(null);
        }
        return deferred.promise();
    }

    /**
     * Orders by top edge: 0 when equal, 1 when a is lower on screen, -1 when a is higher.
     */
    protected int compareViews(View a, View b) {
        final int at = getViewTopPosition(a);
        final int bt = getViewTopPosition(b);
        return (at == bt) ? 0 : ((at > bt) ? 1 : -1);
    }

    protected int getViewTopPosition(final View view) {
        // A null view counts as top 0.
        return view != null ? view.getTop() : 0;
    }

    /**
     * Holds the clicked view for one open and close cycle; each run rebuilds its pairs from the
     * list's currently visible children.
     */
    public class Opener {
        private final View mClickedView;

        public Opener(View clickedView) {
            mClickedView = clickedView;
        }

        /**
         * Uses the builder's own durations; this is the run made when the panel first opens.
         */
        public Deferred<Void, Void, Void> open() {
            return runAllAnimations(addOnOpenAnimations(createAnimationViewPairs(), mClickedView));
        }

        /**
         * Same animations with every set forced to the given duration; 0 snaps rows into the open
         * state after a redraw.
         */
        public Promise<Void, Void, Void> open(int duration) {
            final FunctionalList<AnimationViewPair> pairs = createAnimationViewPairs();
            for(AnimationViewPair pair : pairs) {
                pair.animationSet.setDuration(duration);
            }
            return runAllAnimations(addOnOpenAnimations(pairs, mClickedView));
        }

        /**
         * Applies the open animations to one given view, with index -1 since it is not taken from
         * the list's children. It is still filtered against the clicked view, so passing the
         * clicked view leaves an empty list that resolves at once.
         */
        public Deferred<Void, Void, Void> open(View view, int duration) {
            final FunctionalList<AnimationViewPair> pairs = new FunctionalList<>();
            AnimationSet set = getQuickDetailAnimationBuilder().getAnimationSet();
            set.setDuration(duration);
            pairs.add(new AnimationViewPair(set, view, -1));
            return runAllAnimations(addOnOpenAnimations(pairs, mClickedView));
        }

        public Deferred<Void, Void, Void> close() {
            final FunctionalList<AnimationViewPair> pairs = createAnimationViewPairs();

            Deferred<Void, Void, Void> deferred = runAllAnimations(addOnCloseAnimations(pairs, mClickedView));

            // Once the last animation ends, every visible child's animation is cleared so rows
            // drop the closing transform.
            deferred.done(new DoneCallback<Void>() {
                @Override
                public void onDone(Void result) {
                    pairs.each(new FunctionalList.Each<AnimationViewPair>() {
                        @Override
                        public void run(AnimationViewPair argument) {
                            argument.view.clearAnimation();
                        }
                    });
                }
            });

            return deferred;
        }

        private FunctionalList<AnimationViewPair> createAnimationViewPairs() {
            final FunctionalList<AnimationViewPair> animationsAndViews = new FunctionalList<AnimationViewPair>();

            // One pair per visible child, indexed by child position; rows off screen are not
            // animated.
            for (int i = 0; i < getListView().getChildCount(); i++) {
                animationsAndViews.add(i, new AnimationViewPair(getQuickDetailAnimationBuilder().getAnimationSet(), getListView().getChildAt(i), i));
            }

            return animationsAndViews;
        }

        /**
         * Starts every set, then completes when the last pair's set ends, taking that one as the
         * last to finish, which holds when the sets share a duration. An empty list resolves
         * immediately because no listener would ever fire.
         */
        private Deferred<Void, Void, Void> runAllAnimations(FunctionalList<AnimationViewPair> animationsAndViews) {
            final DeferredObject<Void, Void, Void> deferredObject = new DeferredObject<>();
            OnAnimationDoneListener onComplete = new OnAnimationDoneListener(deferredObject);

            animationsAndViews.each(new FunctionalList.Each<AnimationViewPair>() {
                @Override
                public void run(AnimationViewPair argument) {
                    argument.view.startAnimation(argument.animationSet);
                }
            });

            if (animationsAndViews.size() == 0) {
                deferredObject.resolve(null);
                return deferredObject;
            }
            animationsAndViews.get(animationsAndViews.size() - 1).animationSet.setAnimationListener(onComplete);
            return deferredObject;
        }

        /**
         * A row below the clicked view is also unclicked, so its pair lands in both lists and its
         * set receives both slide and fade; unique() is then applied to the combined list.
         */
        private FunctionalList<AnimationViewPair> addOnOpenAnimations(FunctionalList<AnimationViewPair> animationViewPairs, View clickedView) {
            FunctionalList<AnimationViewPair> outList = new FunctionalList<AnimationViewPair>();

            outList.addAll(getViewsToSlideDown(animationViewPairs, clickedView).each(addSlideDownAnimation()));
            outList.addAll(getViewsToFadeOut(animationViewPairs, clickedView).each(addFadeOutAnimation()));
            return outList.unique();
        }

        /**
         * Reverse of addOnOpenAnimations: rows below slide back up and all others fade in.
         */
        private FunctionalList<AnimationViewPair> addOnCloseAnimations(FunctionalList<AnimationViewPair> animationViewPairs, View clickedView) {
            FunctionalList<AnimationViewPair> outList = new FunctionalList<AnimationViewPair>();
            outList.addAll(getViewsToSlideUp(animationViewPairs, clickedView).each(addSlideUpAnimation()));
            outList.addAll(getViewsToFadeIn(animationViewPairs, clickedView).each(addFadeInAnimation()));

            return outList.unique();
        }
    }

    /**
     * Bridges Android animation callbacks to a jdeferred object; only the end event is used.
     */
    protected static class OnAnimationDoneListener implements Animation.AnimationListener {
        private final DeferredObject<Void, Void, Void> mDeferred;

        public OnAnimationDoneListener(DeferredObject<Void, Void, Void> deferredObject) {
            mDeferred = deferredObject;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Guards against resolving an already settled deferred, for example when the set ends
            // more than once.
            if (mDeferred != null && mDeferred.isPending()) {
                mDeferred.resolve(null);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Couples a view with the AnimationSet that will run on it; index is the child position, or -1
     * for a view not taken from the list.
     */
    protected static class AnimationViewPair {
        public final AnimationSet animationSet;
        public final View view;
        public final int index;

        public AnimationViewPair(AnimationSet animationSet, View view, int index) {
            this.animationSet = animationSet;
            this.view = view;
            this.index = index;
        }
    }
}
