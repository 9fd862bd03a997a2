/*
 * Wraps an AlertDialog in jdeferred promises. showOptions builds a non-cancelable dialog with a
 * positive button and optional negative and neutral buttons. It resolves with the clicked positive
 * or neutral label and rejects on negative. showConfirmation narrows this to a Void promise that
 * resolves only on the positive label and rejects on negative. showAlert is a confirmation without
 * a negative button. Subclasses supply the default button texts and can override the message, the
 * icon and the dialog instance.
 */
package com.caldavex.helpers.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public abstract class ConfirmationDialog
{
  private final Context mContext;
  
  public ConfirmationDialog(Context context)
  {
    mContext = context;
  }
  
  abstract protected String defaultYes();
  abstract protected String defaultNo();
  
  /**
   * A null default means the no-argument showConfirmation shows no message body.
   */
  protected String defaultMessage()
  {
    return null;
  }
    
  public Promise<Void,Void,Void> showConfirmation()
  {
    return showConfirmation(defaultMessage(),defaultYes(),defaultNo());
  }
  
  public Promise<Void,Void,Void>showConfirmation(String message)
  {
    return showConfirmation(message,defaultYes(),defaultNo());
  }
  
  public Promise<Void,Void,Void> showConfirmation(final String  message, final String positive, final String negative)
  {    
    // Overloads without a title always show the literal title "Alert".
    return showConfirmation("Alert",message,positive,negative);
  }
  
  public Promise<Void,Void,Void> showConfirmation( final String title, final String  message, final String positive, final String negative)
  {
    final DeferredObject<Void,Void,Void> deferred = new DeferredObject<Void, Void, Void>();
    showOptions(title,message,positive,negative,null)
    .done(new DoneCallback<String>() {
      
      @Override
      public void onDone(String result)
      {
        // showOptions is called with no neutral button, so the only label it can resolve with is
        // the positive one. The equality check still keeps any other value from resolving the
        // confirmation.
        if (result.equals(positive) && deferred.isPending())
        {
          deferred.resolve(null);
        }
      }
    })
    .fail(new FailCallback<Void>() {
            
      @Override
      public void onFail(Void result)
      {
        // The isPending checks here and in showOptions make sure each deferred is settled at most
        // once.
        if (deferred.isPending())
        {
          deferred.reject(null);
        }
      }
    });
        
    // promise() lets callers attach callbacks but not resolve or reject the deferred themselves.
    return deferred.promise();
  }
   
  protected void setIcon(AlertDialog dialog)
  {
    dialog.setIcon(android.R.drawable.ic_dialog_alert);
  }
  
  /**
   * Override this to supply a differently built or themed dialog. showOptions configures whatever
   * is returned.
   */
  protected AlertDialog createDialog(Context context)
  {
    return ( new AlertDialog.Builder(context).create() );
  }
  
  public Promise<Void,Void,Void> showAlert(String message)
  {
    return showAlert(message,defaultYes());
  }
  
  /**
   * Passing a null negative adds no negative button. The promise can then only resolve, when the
   * single button is tapped.
   */
  public Promise<Void,Void,Void> showAlert(String message,String buttonText)
  {    
    return showConfirmation(message,buttonText,null);
  }
  
  public Promise<String,Void,Void> showOptions(String title, String message, final String positiveButton, final String negativeButton, final String neutralButton)
  {    
    final DeferredObject<String,Void,Void> deferredObject = new DeferredObject<String, Void, Void>();
    
    AlertDialog dialog = createDialog(mContext);
    dialog.setTitle(title);
    
    dialog.setMessage(message);
    // Because the dialog is not cancelable, the back key and outside taps do not close it, so a
    // button click is the only thing that settles the promise.
    dialog.setCancelable(false);
    
    // The positive button is always set, even when its label is null.
    dialog.setButton(DialogInterface.BUTTON_POSITIVE,positiveButton, 
                     new DialogInterface.OnClickListener()
    {      
      @Override
      public void onClick(DialogInterface dialog, int buttonId)
      {
        if (deferredObject.isPending())
        {
          deferredObject.resolve(positiveButton);
        }       
      }
    });
    
    if (neutralButton != null)
    {
      dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralButton, new DialogInterface.OnClickListener() 
      {        
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          if (deferredObject.isPending())
          {
            deferredObject.resolve(neutralButton);
          }          
        }
      });
    }
    
    if (negativeButton != null)
    {
      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButton, 
                       new DialogInterface.OnClickListener()
      {      
        @Override
        public void onClick(DialogInterface dialog, int buttonId)
        {
          if (deferredObject.isPending())
          {
            // The negative choice rejects with null instead of resolving with its label, so
            // callers of showOptions see it in fail, not done.
            deferredObject.reject(null);
          }          
        }
      });
    }    
          
    setIcon(dialog);
    dialog.show(); 
    
    return deferredObject.promise();
  }
}
