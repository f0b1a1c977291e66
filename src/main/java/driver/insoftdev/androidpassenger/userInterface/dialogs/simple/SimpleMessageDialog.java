/*
 * One builder makes every message dialog here. show() with two strings gives a single localized Ok
 * button and no callback, and the five-argument show() passes its own titles. SimpleInfoDialog
 * takes the builder to add its own view before showing it.
 */
package driver.insoftdev.androidpassenger.userInterface.dialogs.simple;

import android.app.AlertDialog;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.BoolCallback;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;

// a message with an ok button and an optional cancel button; the callback gets true for ok, false for cancel
public class SimpleMessageDialog
{
    public void show(String title,String message)
    {
        show(title,message,Localization.capitalizeEachWord(R.string.ok),null,null);
    }

    public void show(String title,String message,String okTitle,String cancelTitle,BoolCallback callback)
    {
        builder(title,message,okTitle,cancelTitle,callback).show();
    }

    // the dialog's builder, for dialogs that add a view of their own
    static AlertDialog.Builder builder(String title,String message,String okTitle,String cancelTitle,BoolCallback callback)
    {
        // Not cancelable: back and outside taps do nothing, so the dialog ends only through a
        // button and a given callback always hears the outcome.
        AlertDialog.Builder builder=new AlertDialog.Builder(AppSettings.getDefaultActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(okTitle,(dialog,which) ->
                {
                    // A null callback is allowed, and the button then only closes the dialog.
                    if(callback!=null) callback.onComplete(true);
                });
        // Without a cancel title there is no negative button at all, so the callback can only ever
        // get true.
        if(cancelTitle!=null)
        {
            builder.setNegativeButton(cancelTitle,(dialog,which) ->
            {
                if(callback!=null) callback.onComplete(false);
            });
        }
        return builder;
    }
}
