/*
 * Adds to ViewCache a memoized getChildAt by index on a ViewGroup root. The root is kept in a
 * field of its own, typed as ViewGroup.
 */
package com.caldavex.helpers.cache;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public class ViewGroupCache extends ViewCache {
    protected final ViewGroup mCacheRootView;
    protected SparseArray<View>  mChildCache= new SparseArray<View>();

    public ViewGroupCache(ViewGroup view) {
        super(view);
        mCacheRootView = view;
    }

    /**
     * An index out of range returns null and caches nothing; for example, index 3 in a group of
     * three children. A cached child stays mapped to its index even if children are later added or
     * removed.
     */
    public <TypeOfView extends View> TypeOfView  getChildAt(int index) {
        TypeOfView child = (TypeOfView) mChildCache.get(index);
        if(child == null) {
            if(index >= 0 && index < mCacheRootView.getChildCount()) {
                child = (TypeOfView) mCacheRootView.getChildAt(index);
                mChildCache.put(index, child);
            }
        }
        return child;

    }
}
