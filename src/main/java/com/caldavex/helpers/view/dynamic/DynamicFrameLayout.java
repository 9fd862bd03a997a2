/*
 * Frame layout base that gives each subclass a ViewGroupCache built on itself and a LayoutInflater
 * from ViewHelpers, and can inflate a layout resource into itself when it is built.
 */
package com.caldavex.helpers.view.dynamic;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.caldavex.helpers.cache.ViewGroupCache;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.view.ViewHelpers;

abstract class DynamicFrameLayout extends FrameLayout {

    private ViewGroupCache mViewCache;
    private LayoutInflater mInflater;

    public DynamicFrameLayout() {
        // Takes the context from Helpers rather than from a caller.
        super(Helpers.getContext());
        mViewCache = new ViewGroupCache(this);
        mInflater = ViewHelpers.getLayoutInflater();
    }

    public DynamicFrameLayout(int layoutId) {
        super(Helpers.getContext());
        mViewCache = new ViewGroupCache(this);
        mInflater = ViewHelpers.getLayoutInflater();
        // Must come after mInflater is assigned, since getInflater reads it; the layout's children
        // are attached directly to this view.
        getInflater().inflate(layoutId, this);
    }

    protected DynamicFrameLayout(Context context) {
        super(context);
        mViewCache = new ViewGroupCache(this);
        // The given context goes only to the FrameLayout; the inflater still comes from
        // ViewHelpers.
        mInflater = ViewHelpers.getLayoutInflater();
    }

    public ViewGroupCache getViewCache() {
        return mViewCache;
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

}
