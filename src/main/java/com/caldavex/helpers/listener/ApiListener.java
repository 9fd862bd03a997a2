/*
 * Listener whose result type is JSONObject; with no getResultClass override, the target method is
 * found from each result's runtime class.
 */
package com.caldavex.helpers.listener;

import org.json.JSONObject;

public class ApiListener<Subscriber> extends Listener<Subscriber, JSONObject> {

    public ApiListener(Subscriber subscriber, String method) {
        super(subscriber, method);
    }
}
