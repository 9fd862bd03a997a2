/*
 * Frame layout that inflates its content once, on the first updateView, and afterwards only edits
 * it; mFullyInflated records whether inflateView has run, so later calls go straight to editView.
 */
package com.caldavex.helpers.view.dynamic;

public abstract class InflatedFrameLayout<DataType> extends DynamicFrameLayout {

    protected boolean mFullyInflated = false;

    public InflatedFrameLayout() {
        super();
    }

    public InflatedFrameLayout(int rootLayoutId) {
        super(rootLayoutId);
    }

    protected abstract void inflateView(DataType data);
    protected abstract void editView(DataType data, int position);

    public void updateView(DataType data, int position) {
        if (!mFullyInflated) {
            inflateView(data);
            mFullyInflated = true;
        }
        editView(data, position);
    }

}
