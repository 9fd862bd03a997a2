/*
 * Contract through which an operation hands its result of the given type to a listener.
 */
package com.caldavex.helpers.listener;

public interface IListener<ResultType>{
    void onComplete(ResultType result);
}
