/*
 * Base activity that carries one Serializable payload across launches and recreation, and tracks
 * whether it sits between onResume and onPause. It also passes lifecycle callbacks on to
 * registered listeners. In onCreate the payload comes from the saved state first, or else from the
 * launching intent's STORED_DATA extra, which ActivityStartWithData sets. It goes through
 * parseStoredData and is written back in onSaveInstanceState. Each listener list runs after the
 * superclass method, in the order listeners were registered. Each instance also owns an EventBus,
 * a ViewCache and a random UUID.
 */
package com.caldavex.helpers.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.caldavex.helpers.cache.ViewCache;
import com.caldavex.helpers.events.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class Base<StoredData extends Serializable> extends FragmentActivity
{
  public interface ActivityOnCreateListener
  {
    public void onCreate();
  }
  
  public interface ActivityOnPauseListener
  {
    public void onPause();
  }
  
  public interface ActivityOnStopListener
  {
    public void onStop();
  }

  public interface ActivityOnResumeListener
  {
    public void onResume();
  }

  public final static String EMPTY_KEY = "EMPTY_KEY";
  private final static String LONG_TERM_STORAGE_KEY = "LONG-TERM-STORAGE-UUID";
  
  public final static String STORED_DATA = "STORED_DATA";
  
  protected EventBus mEventBus = new EventBus();
  protected StoredData mStoredData;  
  public StoredData getStoredData(){return mStoredData;}
  
  protected ViewCache mViewCache = new ViewCache(this);
  /**
   * A new UUID is made for each instance. onSaveInstanceState saves it under
   * LONG_TERM_STORAGE_KEY, but onCreate does not read it back, so a recreated activity gets a new
   * value.
   */
  private final String mUUID;

  /**
   * True only between onResume and onPause. LoadingSpinner checks it before it touches fragments.
   */
  private boolean mActive;

  private final List<ActivityOnCreateListener> mOnCreateListeners;
  private final List<ActivityOnPauseListener> mOnPauseListeners;
  private final List<ActivityOnStopListener> mOnStopListeners;
  private final List<ActivityOnResumeListener> mOnResumeListeners;
  
  public Base()
  {
    mUUID = UUID.randomUUID().toString();
    mOnCreateListeners = new ArrayList<ActivityOnCreateListener>();
    mOnPauseListeners = new ArrayList<ActivityOnPauseListener>();
    mOnStopListeners = new ArrayList<ActivityOnStopListener>();
    mOnResumeListeners = new ArrayList<ActivityOnResumeListener>();
  }
  
  @Override 
  protected void onCreate(Bundle savedInstanceState)
  {    
    super.onCreate(savedInstanceState);
    
    // Saved state takes priority over the intent, so after recreation the last saved value is used
    // even though the intent still carries the original one.
    if (savedInstanceState != null  && savedInstanceState.containsKey(STORED_DATA))
    {
      mStoredData = parseStoredData(savedInstanceState.getSerializable(STORED_DATA));
    }
    else if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(STORED_DATA))
    {
      mStoredData = parseStoredData(getIntent().getSerializableExtra(STORED_DATA));
    }
    
    // Only listeners registered before this point run. That means the subclass constructor, field
    // initializers, or a subclass onCreate before its call to super. A listener added later never
    // gets onCreate for this instance.
    for (ActivityOnCreateListener onCreateListener : mOnCreateListeners)
    {
      onCreateListener.onCreate();
    }
  }
  
  /**
   * Subclasses can override this to convert the payload. The default unchecked cast passes null
   * through, and a payload of the wrong type only fails where mStoredData is later used as
   * StoredData.
   */
  @SuppressWarnings("unchecked")
  protected StoredData parseStoredData(Serializable storedData)
  {
    return (StoredData) storedData;
  }
    
  @Override 
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    
    // A null mStoredData is still stored under the key, so containsKey is true on restore and the
    // payload comes back as null rather than being read from the intent.
    outState.putSerializable(STORED_DATA, mStoredData);
    outState.putString(LONG_TERM_STORAGE_KEY, mUUID);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    
    mActive = true;
    for (ActivityOnResumeListener onResumeListener : mOnResumeListeners)
    {
      onResumeListener.onResume();
    }
  }
  
  @Override
  protected void onPause() 
  {
    super.onPause();
    
    mActive = false;
    for (ActivityOnPauseListener onPauseListener : mOnPauseListeners)
    {
      onPauseListener.onPause();
    }
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    
    for (ActivityOnStopListener onStopListener : mOnStopListeners)
    {
      onStopListener.onStop();
    }
  }
  
  public boolean isActive()
  {
    return mActive;
  }
  
  public <FragmentType> FragmentType getFragment(int fragmentId)
  {
    return ActivityHelpers.getFragment(fragmentId, this);
  }
  
  /**
   * Duplicates are allowed, so a listener registered twice is called twice. It returns the raw
   * Base so registrations can be chained.
   */
  public Base registerOnCreateListener(ActivityOnCreateListener onCreateListener)
  {
    mOnCreateListeners.add(onCreateListener);
    return this;
  }
  
  public Base registerOnPauseListener(ActivityOnPauseListener onPauseListener)
  {
    mOnPauseListeners.add(onPauseListener);
    return this;
  }
  
  public Base registerOnStopListener(ActivityOnStopListener onStopListener)
  {
    mOnStopListeners.add(onStopListener);
    return this;
  }
  
  public Base registerOnResumeListener(ActivityOnResumeListener onResumeListener)
  {
    mOnResumeListeners.add(onResumeListener);
    return this;
  }
  
  public EventBus getEventBus()
  {
    return mEventBus;
  }
  
  public String getUUID()
  {
    return mUUID;
  }
}
