/*
 * Casts an activity or a fragment to whatever type the caller assigns it to. The fragment lookups
 * use the support fragment manager for a FragmentActivity and the framework fragment manager for a
 * plain Activity. Any exception during a lookup is printed, and null is returned instead.
 */
package com.caldavex.helpers.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class ActivityHelpers
{
  /**
   * The cast is unchecked because of erasure, so a wrong target type fails with a
   * ClassCastException at the caller's assignment, not inside this method.
   */
  @SuppressWarnings("unchecked")
  public static <ActivityType> ActivityType getActivity(Activity activity)
  {
    return (ActivityType) activity;
  }

  @SuppressWarnings("unchecked")
  public static <ActivityType> ActivityType getActivity(Fragment fragment)
  {
    FragmentActivity activity = null;
    // If getActivity throws, the stack trace is printed and the method returns null.
    try
    {
      activity = fragment.getActivity();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return (ActivityType) activity;
  }
  
  @SuppressWarnings("unchecked")
  public static <FragmentType> FragmentType getFragment(int fragmentId, FragmentActivity activity)
  {
    Fragment fragment = null;
    
    try
    {
      fragment= activity.getSupportFragmentManager().findFragmentById(fragmentId);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return (FragmentType) fragment;
  }
  
  /**
   * Java picks this overload only when the argument's static type is Activity and not
   * FragmentActivity. Base.getFragment passes a FragmentActivity, so it reaches the support
   * overload instead.
   */
  @SuppressWarnings("unchecked")
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static <FragmentType> FragmentType getFragment(int fragmentId, Activity activity)
  {
    android.app.Fragment fragment = null;
    
    try
    {
      fragment = activity.getFragmentManager().findFragmentById(fragmentId);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return (FragmentType) fragment;
  }
}
