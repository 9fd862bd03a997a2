/*
 * Memoizes findViewById lookups by id, and getParent lookups by view, searching either an Activity
 * or a root view depending on the constructor used. Results are cast unchecked to the type the
 * caller asks for, so a wrong type argument fails with ClassCastException at the call site.
 */
package com.caldavex.helpers.cache;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;

import java.util.HashMap;

public class ViewCache {
    private final View mCacheRootView;
    private final Activity mActivity;

    private final SparseArray<View> mViewCache = new SparseArray<View>();
    private final HashMap<View, View> mParentCache = new HashMap<View, View>();

    public ViewCache(Activity activity) {
        this.mActivity = activity;
        this.mCacheRootView = null;
    }
    public ViewCache(View cacheRootView) {
        this.mCacheRootView = cacheRootView;
        this.mActivity = null;
    }

    public <TypeOfView extends View> TypeOfView  getView(int viewId) {
        // A lookup that found nothing is stored as null, which get also returns, so that id is
        // searched again on every call.
        TypeOfView  view = (TypeOfView ) mViewCache.get(viewId);
        if (view == null) {
            view = (TypeOfView ) findViewById(viewId);
            mViewCache.put(viewId, view);
        }
        return view;
    }
    public <TypeOfView extends View> TypeOfView getParent(View view) {
        // A cached parent is not updated if the view is later moved to another parent.
        TypeOfView typedParent = (TypeOfView) mParentCache.get(view);
        if(typedParent == null) {
            typedParent = (TypeOfView) view.getParent();
            mParentCache.put(view, typedParent);
        }
        return typedParent;
    }
    public <TypeOfView extends View> TypeOfView getCacheRootView() {
        return (TypeOfView) mCacheRootView;
    }

    private View findViewById(int viewId) {
        // Exactly one of the two is non-null; the Activity is checked first.
        return mActivity == null ? mCacheRootView.findViewById(viewId) : mActivity.findViewById(viewId);
    }
}
