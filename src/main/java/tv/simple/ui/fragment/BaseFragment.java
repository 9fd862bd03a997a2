package tv.simple.ui.fragment;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.cache.ViewCache;
import com.caldavex.helpers.events.EventBus;
import com.caldavex.helpers.utility.Disableable;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.view.ViewHelpers;

import java.io.Serializable;

/**
 * Base fragment that keeps StoredData across recreation through the saved-instance bundle. It also
 * tracks click listeners by view id so they can be disabled or enabled as a group.
 */
public class BaseFragment<StoredData extends Serializable> extends Fragment {

    private final static String TAG = "BASE_FRAGMENT";
    public static final String EMPTY_KEY = "EMPTY_KEY";

    private static final String STORED_DATA = "FRAGMENT_STORED_DATA";

    /**
     * Keyed by view id, so registering the same id again replaces the earlier listener.
     */
    private final SparseArray<Disableable> mFragmentListeners = new SparseArray<>();

    /**
     * Evaluated during construction, before any subclass fields or constructor body, so an
     * overriding getStorageKey sees only their default values.
     */
    protected final String mStorageKey = getStorageKey();
    private SharedPreferences mPreferences;

    protected StoredData mStoredData;
    private EventBus mEventBus;
    private Base mBase;
    protected View mRootView;
    protected ViewCache mViewCache;

    public BaseFragment(){}

    public BaseFragment(StoredData storedData) {
        mStoredData = storedData;
    }

    public StoredData getStoredData() {
        return mStoredData;
    }

    public <Type extends Disableable & View.OnClickListener>BaseFragment setViewClickHandler(
            int viewID, Type listener, Rect adjustTouchBoundsTo) {

        Log.d(TAG, "setViewClickHandler");

        mFragmentListeners.put(viewID, listener);

        // mRootView must already be set and contain viewID, or this dereferences null.
        mRootView.findViewById(viewID).setOnClickListener(listener);

        if(adjustTouchBoundsTo != null) {

            View view = ViewHelpers.getView(viewID, mRootView);

            if(view != null){
                View parentView = (View) view.getParent();

                if(parentView != null) {
                    Rect bounds = new Rect();
                    view.getHitRect(bounds);

                    // adjustTouchBoundsTo holds offsets that are added to the view's hit rect, and
                    // the caller's Rect is changed in place. Example: hit rect (10,20,110,70) with
                    // (-5,-5,5,5) becomes (5,15,115,75).
                    adjustTouchBoundsTo.top += bounds.top;
                    adjustTouchBoundsTo.right += bounds.right;
                    adjustTouchBoundsTo.bottom += bounds.bottom;
                    adjustTouchBoundsTo.left += bounds.left;

                    TouchDelegate touchDelegate = new TouchDelegate(adjustTouchBoundsTo, view);
                    // A parent holds one touch delegate, so a later call for a sibling view
                    // replaces this one.
                    parentView.setTouchDelegate(touchDelegate);
                } else {
                    Log.d(TAG, "Unable to bind touch delegate because no parent view exists");
                }
            } else {
                Log.d(TAG, "Unable to bind touch delegate because the specified view doesn't exist");
            }
        }
        return this;
    }

    public <Type extends Disableable & View.OnClickListener>BaseFragment setViewClickHandler(
            int viewID, Type listener) {
       return setViewClickHandler(viewID, listener, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "outside");

        // A restored value overrides whatever the constructor set.
        if(savedInstanceState != null && savedInstanceState.containsKey(STORED_DATA)) {
            mStoredData = (StoredData)savedInstanceState.getSerializable(STORED_DATA);
        }

        setupListenersOnce();
    }

    protected void setupListenersOnce() {
    }

    /**
     * Subclasses must assign mRootView before calling this. Otherwise the cache stays null and a
     * null view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // force the view cache to create itself after the
        // root view is created
        getViewCache();

        return mRootView;
    }

    /**
     * Gets the view cache instance from this fragment.
     * @return The view cache instance contained in the fragment
     */
    protected ViewCache getViewCache() {
        // Built once from the first non-null root view and not rebuilt if mRootView changes later.
        if(mViewCache == null && mRootView != null) {
            mViewCache = new ViewCache(mRootView);
        }
        return mViewCache;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null mStoredData is saved too, and on restore it overrides the constructor's value
        // with null.
        outState.putSerializable(STORED_DATA, mStoredData);
    }

    /**
     * Disables any listeners properly set to this fragment.
     *
     * @param containingView A particular view which must have the listeners to be disabled.
     * If this view is null, disable listeners for this fragment regardless of
     * which view they exist in.
     */
    public void disableViewClickListeners(View... containingView) {

        // With no arguments the root view is used, which matches every registered listener. An
        // explicit null element also matches all of them.
        if(containingView == null || containingView.length == 0) {
            containingView = new View[]{mRootView};
        }

        for(View v: containingView) {

            // With several views, the same listener may be disabled more than once.
            for(int i = 0; i < mFragmentListeners.size(); i++) {

                int key = mFragmentListeners.keyAt(i);

                // If the containingView is null, disable the click listener
                // if we have added it in this fragment. OR
                // If the containingView is the rootview, disable regardless
                // OR
                // Otherwise, disable it if the containingView contains
                // a view that we are trying to disable
                if(v == null || v == mRootView || v.findViewById(key) != null) {
                    mFragmentListeners.get(key).disable();
                }
            }
        }
    }

    /**
     * Enables any listeners that are currently disabled associated with this
     * fragment.
     * @param containingView A particular view which must have the listeners to be enabled.
     *                       If this view is null, enable listeners for this fragment regardless of
     *                       which view they exist in.
     */
    public void enableViewClickListeners(View... containingView) {


        // Same matching rules as disableViewClickListeners.
        if(containingView == null || containingView.length == 0) {
            containingView = new View[]{mRootView};
        }

        for(View v: containingView) {
            for(int i = 0; i < mFragmentListeners.size(); i++) {

                int key = mFragmentListeners.keyAt(i);

                // If the containingView is null, enable the click listener
                // if we have added it in this fragment. OR
                // If the containingView is the rootview, enable regardless
                // OR
                // Otherwise, enable it if the containingView contains
                // a view that we are trying to enable
                if(v == null || v == mRootView || v.findViewById(key) != null) {
                    mFragmentListeners.get(key).enable();
                }
            }
        }
    }

    /**
     * Override to use preferences associated with this fragment
     * @return A non-blank string if we want to use preferences for this fragment
     */
    protected String getStorageKey() {
        return EMPTY_KEY;
    }

    public BaseFragment setEventBus(EventBus eventBus) {
        this.mEventBus = eventBus;
        return this;
    }

    public EventBus getEventBus() {
        // If the activity is not a Base, the exception is printed and null is returned. Later
        // calls try again.
        if(mEventBus == null) {
            try {
                mEventBus = ((Base)getActivity()).getEventBus();
            } catch(ClassCastException ex) {
                ex.printStackTrace();
            }
        }
        return mEventBus;
    }

    public Base getBaseActivity() {
        if(mBase == null) {
            // Cached on first use. This throws ClassCastException if the activity is not a Base.
            mBase = (Base)getActivity();
        }
        return mBase;
    }
}
