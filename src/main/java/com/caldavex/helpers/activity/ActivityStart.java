/*
 * Builds an Intent aimed at one activity class, collects extras through chained putExtra calls,
 * and launches it from the initial activity. Each putExtra returns this, so the extras are set
 * first and startActivity comes last.
 */
package com.caldavex.helpers.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import java.io.Serializable;

public class ActivityStart
{
  private final Activity mInitial;
  protected final Intent mIntent;

  public <StartActivity extends Activity> ActivityStart(Activity initial, Class<StartActivity> toStart)
  {
    mInitial = initial;
    // The Intent is built once, so every putExtra call adds to the same Intent that startActivity
    // sends.
    mIntent = new Intent(initial, toStart); 
  }

  public void startActivity()
  {
    mInitial.startActivity(mIntent);
  }

  /**
   * A repeated key overwrites the earlier value, as Intent.putExtra does.
   */
  public ActivityStart putExtra(String key, float value)
  {
    mIntent.putExtra(key, value);
    return this;
  }
  
  public ActivityStart putExtra(String key, int value)
  {
    mIntent.putExtra(key, value);
    return this;
  }
  
  public ActivityStart putExtra(String key, String value)
  {
    mIntent.putExtra(key, value);
    return this;
  }

  public ActivityStart putExtra(String key, Parcelable value)
  {
    mIntent.putExtra(key, value);
    return this;
  }
  
  public ActivityStart putExtra(String key, Serializable value)
  {
    mIntent.putExtra(key, value);
    return this;
  }
}
