/*
 * Adapts a view click into a Listener completion, so each click calls the subscriber's named
 * method with the clicked View.
 */
package com.caldavex.helpers.listener;

import android.view.View;

public class ClickListener<Subscriber> extends Listener<Subscriber, View> implements View.OnClickListener {

    public ClickListener(Subscriber subscriber, String method) {
        super(subscriber, method);
    }

    @Override
    public void onClick(View v) {
        onComplete(v);
    }

    @Override
    public Class<View> getResultClass() {
        return View.class;
    }
}
