/*
 * Shows messages through SimpleMessageDialog, SimpleListDialog, Toast and PopupMenu. The dialog
 * methods funnel into displayDialog or the four-argument displayUserMessage, filling in localised
 * titles and button labels. The toast methods differ only in duration. Toasts use AppSettings'
 * default Context, so that Context must be set before they are called.
 */
package driver.insoftdev.androidpassenger.managers.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.IntegerCallback;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleListDialog;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleMessageDialog;

import java.util.ArrayList;

// the app's messages to the user: dialogs the user closes (displayUser*, displayDialog), short messages that go by
// themselves (displayInfo/Success/WarningMessage), the list picker and the popup menu
public class GlobalNotifier
{
    public static void displayDialog(String title,String message,String okTitle,String cancelTitle,SQResult onOk,SQResult onCancel)
    {
        // Whichever of onOk and onCancel matches the result is called without a null check, so
        // both must be given.
        new SimpleMessageDialog().show(title,message,okTitle,cancelTitle,ok -> (ok?onOk:onCancel).onComplete());
    }

    public static void displayUserMessage(String message)
    {
        displayUserMessage(null,message,Localization.capitalizeEachWord(R.string.ok),null);
    }

    // onClose may be null
    public static void displayUserMessage(String title,String message,String buttonTitle,SQResult onClose)
    {
        // Passes null as the cancel title and ignores the result flag, so onClose runs whenever
        // the dialog reports a result.
        new SimpleMessageDialog().show(title,message,buttonTitle,null,ok ->
        {
            if(onClose!=null) onClose.onComplete();
        });
    }

    public static void displayUserSuccessMessage(String message)
    {
        displayUserMessage(Localization.capitalizeEachWord(R.string.done),message,Localization.capitalizeEachWord(R.string.ok),null);
    }

    public static void displayUserFailMessage(String message)
    {
        displayUserMessage(Localization.capitalizeEachWord(R.string.failed),message,Localization.capitalizeEachWord(R.string.ok),null);
    }

    public static void displayInfoMessage(String message)
    {
        showToast(message,Toast.LENGTH_SHORT);
    }

    public static void displaySuccessMessage(String message)
    {
        showToast(message,Toast.LENGTH_SHORT);
    }

    public static void displayWarningMessage(String message)
    {
        // Only warnings use the long duration; info and success toasts are identical.
        showToast(message,Toast.LENGTH_LONG);
    }

    private static void showToast(String message,int duration)
    {
        Toast.makeText(AppSettings.getDefaultContext(),message,duration).show();
    }

    public static void displayListPicker(String title,ArrayList<String> items,IntegerCallback callback)
    {
        new SimpleListDialog().show(title,null,items,callback);
    }

    // the options under the anchor view; the callback gets the chosen option's index
    public static void displayPopupMenu(View anchor,ArrayList<String> options,Context context,IntegerCallback callback)
    {
        PopupMenu popupMenu=new PopupMenu(context,anchor);
        // Each item's id and order are its index in options, so choosing the third option gives
        // the callback 2.
        for(int i=0;i<options.size();i++) popupMenu.getMenu().add(0,i,i,options.get(i));
        popupMenu.setOnMenuItemClickListener(item ->
        {
            callback.onComplete(item.getItemId());
            // Returning true marks the click as handled.
            return true;
        });
        popupMenu.show();
    }

    /**
     * Removes a notification that this app posted with the given id.
     */
    public static void cancelLocalNotification(int id,Context context)
    {
        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
