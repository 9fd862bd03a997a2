/*
 * Builds an Intent like ActivityStart does, but it always attaches one Serializable payload under
 * Base.STORED_DATA just before launch. Base.onCreate reads that payload back into mStoredData. It
 * can launch a plain activity, an activity for a result, or an activity for a result delivered to
 * a support fragment.
 */
package com.caldavex.helpers.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import java.io.Serializable;

public class ActivityStartWithData<Data extends Serializable>
{
  protected final Base mActivity;
  protected Data mData;
  protected Class<?> mActivityClass;
  protected final String mKey;

  private final Intent mIntent;

  public ActivityStartWithData(Base activity, Data data, Class<?> actvityClass, String key)
  {
    mActivity = activity;
    mData = data;
    mActivityClass = actvityClass;
    mKey = key;

    // The Intent is built in the constructor, so reassigning mActivityClass afterwards does not
    // change the activity it targets.
    mIntent = new Intent(mActivity,mActivityClass); 
  }
  
  public ActivityStartWithData<Data> putExtra(String key, String data)
  {
    mIntent.putExtra(key, data);    
    return this; 
  }
  
  public ActivityStartWithData<Data> putExtra(String key, int data)
  {
    mIntent.putExtra(key, data);
    return this; 
  }
   
  public ActivityStartWithData<Data> addFlags(int flag)
  {
    mIntent.addFlags(flag);
    return this;
  }
  
  public void startActivity()
  {
    populateFlashStorage(); 
    mActivity.startActivity(mIntent);
  }
  
  /**
   * Runs at each start, so the value mData holds at that moment is what gets sent. Because it is
   * written last, it overwrites any extra put under the same STORED_DATA key.
   */
  private void populateFlashStorage()
  {
    mIntent.putExtra(Base.STORED_DATA, mData);
  }

  public void startActivityForResult()
  {
    populateFlashStorage();
    // The request code is always 0, so onActivityResult cannot tell these launches apart by their
    // code.
    mActivity.startActivityForResult(mIntent, 0);
  }
  
  public void startActivityForResult(Fragment context)
  {
    populateFlashStorage();
    // Launching through the fragment sends the result to that fragment's onActivityResult.
    context.startActivityForResult(mIntent, 0);
  }
}
