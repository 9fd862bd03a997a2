/*
 * Shows and hides one progress dialog, a DialogFragment tagged "dialog", on a FragmentActivity or
 * a Base activity. Subclasses supply the layout, the ids of its title and message views, and a
 * default title string. A static flag shared by every instance records whether a spinner is up, so
 * another showSpinner is ignored unless replaceExisting is set. When built on a Base, the spinner
 * registers for onPause to cancel delayed shows and hide the dialog, and it only touches fragments
 * while that Base is active.
 */
package com.caldavex.helpers.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldavex.helpers.R;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.view.ViewHelpers;

public abstract class LoadingSpinner implements Base.ActivityOnPauseListener
{
  /**
   * loadData must run before onCreateView, which reads spinner for the layout and the view ids.
   */
  public static class CustomDialogFragment extends DialogFragment
  {
    private String message;
    private String title;
    private LoadingSpinner spinner;
        
    public void loadData(LoadingSpinner spinner, String message, String title)
    {
      this.message = message;
      this.title = title;
      this.spinner = spinner;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
      super.onCreate(savedInstanceState);

      setStyle(DialogFragment.STYLE_NO_TITLE, R.style.TransparentBackground);
    }
  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
      View dialogContents = inflater.inflate(this.spinner.getLayoutId(), null);
    
      // A null message hides the message view instead of leaving it empty. A null title below is
      // handled the same way.
      if (message != null)
      {
        ( (TextView) ViewHelpers.getView(spinner.getMessageViewId(), dialogContents) )
        .setText(message); 
      }
      
      else if (dialogContents != null)
      {
        View messageView = dialogContents.findViewById(spinner.getMessageViewId());
        if (messageView != null)
        {
          messageView.setVisibility(View.GONE);
        }
      }
      
      if (title != null)
      {
        ( (TextView) ViewHelpers.getView(spinner.getTitleViewId(), dialogContents))
        .setText(title);
      }
      else if (dialogContents !=null)
      {
        View titleView = dialogContents.findViewById(spinner.getTitleViewId());
        if (titleView != null)
        {
          titleView.setVisibility(View.GONE);
        }
      }
        
      return dialogContents;
    }
    
    @Override
    public void show(FragmentManager manager, String tag) 
    {
      // Retaining the instance keeps the fields set by loadData through configuration changes.
      // dismiss clears retention so the closed fragment is not kept.
      setRetainInstance(true);
      super.show(manager,tag);
    }
    
    @Override
    public void dismiss()
    {
      setRetainInstance(false);
      super.dismiss();
    }
  }
  
  private final FragmentActivity mActivity;
  private final Base mBase;
  /**
   * Static, so it is shared by all spinners in the process. Every show sets it, and any
   * hideSpinner clears it.
   */
  private static boolean sIsShowing = false;
  
  /**
   * The Handler is bound to the looper of the thread that builds the spinner, so delayed shows run
   * on that thread.
   */
  private final Handler mSpinnerHandler = new Handler();
  
  abstract public int getLayoutId();
  
  abstract public int getMessageViewId();
  abstract public int getTitleViewId();
  abstract public int getDefaultTitleStringId();
  
  /**
   * With neither an activity nor a Base, showSpinner never shows anything, and hideSpinner only
   * clears the shared flag.
   */
  public LoadingSpinner()
  {
    mActivity = null;
    mBase = null;    
  }
  
  public LoadingSpinner(FragmentActivity activity)
  {
    mActivity = activity;
    mBase = null;
  }
  
  public LoadingSpinner(Base base)
  {
    mActivity = null;
    mBase = base;
    // Registering here lets a pause of the Base cancel pending delayed shows and hide the dialog.
    mBase.registerOnPauseListener(this);
  }
  
  public boolean isShowing()
  {
    return sIsShowing;    
  }
  
  public LoadingSpinner showSpinner(boolean transparent)
  {
    return showSpinner(null,Helpers.getStringValue(getDefaultTitleStringId()),false,transparent);
  }
  
  public LoadingSpinner showSpinner()
  {
    return showSpinner(null,Helpers.getStringValue(getDefaultTitleStringId()));
  }
    
  public LoadingSpinner showSpinner(int stringId)
  {
    return showSpinner(Helpers.getStringValue(stringId),Helpers.getStringValue(getDefaultTitleStringId()));
  }
  
  public LoadingSpinner showSpinner(String message)
  {
    return showSpinner(message,Helpers.getStringValue(getDefaultTitleStringId()));
  }
  
  public LoadingSpinner showSpinner(String message, String title)
  {
    return showSpinner(message,title,false, false);
  }
  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public LoadingSpinner showSpinner(String message, String title, boolean replaceExisting, boolean tranparent)
  {
    // For example, if a spinner is already up, a call with replaceExisting false returns
    // unchanged, and with true it shows a new one in place of the old.
    if (sIsShowing && replaceExisting == false)
    {
      return this;
    }
    
    else if ((mBase != null || mActivity != null) && (mBase == null || mBase.isActive()))
    {
      sIsShowing = true;
      CustomDialogFragment customDialog = new CustomDialogFragment();
      customDialog.loadData(this,message,title);
              
      if (android.os.Build.VERSION.SDK_INT >= 11)
      {
        // Each setStyle call replaces the style and theme set by the one before it.
        customDialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
        customDialog.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Dialog);
        
        if (tranparent) 
        {          
          customDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.TransparentBackground);
        } 
      }
      
      FragmentManager fm;
      if (mBase != null)
      {
        fm = mBase.getSupportFragmentManager();
      }
      else
      {
        fm = mActivity.getSupportFragmentManager();
      }
      
      // Dismissing any fragment already under the tag keeps a replacement from stacking a second
      // spinner on the first.
      final DialogFragment existing = (DialogFragment) fm.findFragmentByTag("dialog");
      if (existing != null)
      {
        existing.dismiss();
      }
      
      customDialog.show(fm, "dialog");
    }
    
    return this;
  }
 
  public LoadingSpinner showSpinnerWithDelay(String message, int delayMs)
  {
    // The runnable calls showSpinner(message) with the default title and does not replace a
    // spinner that is already up.
    mSpinnerHandler.postDelayed(new SpinnerRunnable(message), delayMs);
    return this;
  }
  
  @Override
  public void onPause()
  {
    mSpinnerHandler.removeCallbacksAndMessages(null);
    hideSpinner();
  }
  
  public LoadingSpinner hideSpinner()
  {    
    // The flag is cleared before the activity check, so later shows are not blocked even when a
    // paused Base keeps fragments from being touched.
    sIsShowing = false;    
    
    if ((mBase != null || mActivity != null) && (mBase == null || mBase.isActive()))
    {
      FragmentManager fm;
      if (mBase != null)
      {
        fm = mBase.getSupportFragmentManager();
      }
      else
      {
        fm = mActivity.getSupportFragmentManager();
      }
          
      final DialogFragment df = (DialogFragment) fm.findFragmentByTag("dialog");
      if (df != null)
      {
        df.dismiss();
      }          
              
      // Pending delayed shows are removed here only when the activity check passes. While a Base
      // is paused, onPause has already removed them.
      mSpinnerHandler.removeCallbacksAndMessages(null);
    }
    
    return this;
  }
  
  /**
   * Holds the message for a delayed show. The Handler runs it on its own thread after the delay.
   */
  public class SpinnerRunnable implements Runnable
  {
    private final String mMessage;
    public SpinnerRunnable(String message)
    {
      mMessage = message;
    }
    
    @Override
    public void run()
    {
      showSpinner(mMessage);
    }
  }
}
