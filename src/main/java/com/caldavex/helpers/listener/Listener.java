/*
 * Listener turns a completion into a reflective call of a named method on a subscriber object,
 * picking the method by its parameter type. Afterwards, or before if mPreNotification is set, it
 * notifies chained observer listeners with null. While disabled, onComplete does nothing,
 * observers included. A subclass can fix the parameter type by overriding getResultClass;
 * otherwise the type comes from each result's runtime class. A method that cannot be found is
 * skipped, and invocation failures are printed and swallowed.
 */
package com.caldavex.helpers.listener;

import com.caldavex.helpers.utility.Disableable;
import com.caldavex.helpers.utility.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Listener<Subscriber, Result> extends Disableable implements IListener<Result> {
    private static final String TAG = "LISTENER";
    private List<Listener<?,Void>> mObservers = new ArrayList<>();
    /**
     * False means observers are notified after the subscriber method runs.
     */
    private boolean mPreNotification = false;
    private final Class<Result> mStoredResultClass;
    protected Callback mCallback;

    public Listener(Subscriber subscriber, String method){
        // getResultClass is called here, before any subclass fields are initialised, so an
        // override must not rely on its own fields.
        mStoredResultClass = getResultClass();
        mCallback = new Callback(subscriber, method);
    }

    public Class<Result> getResultClass() {
        return null;
    }

    @Override
    public void onComplete(Result result) {
        Log.d(TAG, "onComplete: " + String.valueOf(mCallback.mSubscriber.getClass()));
        if(isDisabled()) {
            Log.d(TAG, "Listener currently disabled");
            return;
        }
        if(mPreNotification) notifyObservers();

        Method method = null;
        Log.d(TAG, "method: " + mCallback.mMethod);
        // A null result looks up a method taking a Void parameter; observers always receive null,
        // so their targets need that signature.
        if(result == null){
            try {
                method = getMethod(Void.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "the result class is: VOID");
        }else if( mStoredResultClass == null){
            Class<? extends Object> classOfObject = result.getClass();
            Class clazz = result.getClass();
            String object = Object.class.getCanonicalName();
            // Tries the result's class, then each superclass, stopping at the first match; for an
            // ArrayList result it tries ArrayList, AbstractList, AbstractCollection, then stops at
            // Object with no method. Interfaces are never tried.
            while(!object.equals(classOfObject.getCanonicalName())){
                try {
                    Log.d(TAG, "the result class is: " + clazz.getCanonicalName());
                    method = getMethod(clazz);
                    break;
                } catch (NoSuchMethodException e) {
                    Log.d(TAG, "*** no such class *** try again ***");
                    clazz = clazz.getSuperclass();
                    classOfObject = clazz;
                }
            }
        }else{
            try {
                method = getMethod(mStoredResultClass);
                Log.d(TAG, "known result class: " + mStoredResultClass.getCanonicalName());
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        if(method != null){
            try {
                method.setAccessible(true);
                // Exceptions from the subscriber method arrive wrapped in
                // InvocationTargetException and are only printed, so they never reach the caller.
                method.invoke(mCallback.mSubscriber, result);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        if(!mPreNotification) notifyObservers();
    }

    // Trying to get a method for a given class
    private Method getMethod(Class clazz) throws NoSuchMethodException {
        Method method;
        try {
            // getMethod finds public methods, including inherited ones; the getDeclaredMethod
            // fallback reaches non-public methods declared on the subscriber's exact class only.
            method = mCallback.mSubscriber.getClass().getMethod(mCallback.mMethod, clazz);
        } catch (NoSuchMethodException e) {
            // I TRIED try again guess what, the method is private
            method = mCallback.mSubscriber.getClass().getDeclaredMethod(mCallback.mMethod, clazz);
        }
        return method;
    }

    public void onError(Exception error){
        Log.e(TAG, "There was an error: " + error);
    }

    /**
     * Returns this for chaining; observers are called in registration order on each completion.
     */
    public<Observer> Listener registerObserver(Listener<Observer, Void> listener){
        mObservers.add(listener);
        return this;
    }

    private Listener notifyObservers(){
        if(mObservers != null) {
            for (Listener<?, Void> listener : mObservers) {
                Log.d(TAG, "length: " + mObservers.size());
                listener.onComplete(null);
            }
        }
        return this;
    }

    /**
     * Pairs the target object with the name of the method to invoke on it.
     */
    private class Callback {
        public Subscriber mSubscriber;
        public String mMethod;
        public Callback(Subscriber subscriber, String method){
            this.mSubscriber = subscriber;
            this.mMethod = method;
        }
    }
}
