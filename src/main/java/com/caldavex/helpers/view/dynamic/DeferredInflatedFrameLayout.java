/*
 * Base frame layout that redraws itself from a jdeferred promise. updateView calls initializeView
 * first, then routes the promise's resolution, rejection and progress to the three abstract edit
 * methods. Subclasses pick how the view is inflated through the parent constructors and say how
 * each state changes the view through those methods.
 */
package com.caldavex.helpers.view.dynamic;

import android.content.Context;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;

public abstract class DeferredInflatedFrameLayout<Done, Fail, Progress> extends DynamicFrameLayout {
    protected DeferredInflatedFrameLayout() {
        super();
    }

    protected DeferredInflatedFrameLayout(int layoutId) {
        super(layoutId);
    }

    protected DeferredInflatedFrameLayout(Context context) {
        super(context);
    }

    protected abstract void initializeView();
    protected abstract void editViewDone(Done done);
    protected abstract void editViewFail(Fail fail);
    protected abstract void editViewProgress(Progress progress);

    //Updates this view as the promise is resolved, rejected or makes progress
    public void updateView(Promise<Done, Fail, Progress> promise) {
        // Runs before any callback is attached, because jdeferred fires done or fail at once when
        // the promise has already settled. Callbacks attached by earlier calls stay on their own
        // promises.
        initializeView();

        promise.done(new DoneCallback<Done>() {
            @Override
            public void onDone(Done done) {
                editViewDone(done);
            }
        }).fail(new FailCallback<Fail>() {
            @Override
            public void onFail(Fail fail) {
                editViewFail(fail);
            }
        }).progress(new ProgressCallback<Progress>() {
            @Override
            public void onProgress(Progress progress) {
                editViewProgress(progress);
            }
        });
    }

}
