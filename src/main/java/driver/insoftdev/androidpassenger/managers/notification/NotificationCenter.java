/*
 * Passes named events between parts of the app as broadcast Intents whose action is the name,
 * optionally carrying one string. postNotification sends through AppSettings' default Context.
 * registerReceiver and unregisterReceiver use the application Context, so a receiver stays
 * registered regardless of any activity until it is unregistered. NotificationObserver wraps
 * registration so an owner can drop all its receivers at once.
 */
package driver.insoftdev.androidpassenger.managers.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;

// the app-wide notification bus: each notification is a broadcast Intent inside the app
public class NotificationCenter
{
    /**
     * Each constant's value equals its own name and serves as the Intent action.
     */
    public static final String CSBaseActivityHideUI="CSBaseActivityHideUI";
    public static final String CSBaseActivityResetUI="CSBaseActivityResetUI";
    public static final String CSBaseActivityShowUI="CSBaseActivityShowUI";
    public static final String CSBookingManagerStartedPriceRequest="CSBookingManagerStartedPriceRequest";
    public static final String CSBookingManagerFinishedComputingPriceOk="CSBookingManagerFinishedComputingPriceOk";
    public static final String CSBookingManagerFinishedComputingPriceFail="CSBookingManagerFinishedComputingPriceFail";
    public static final String CSNotificationAccountManagerLogin="CSNotificationAccountManagerLogin";
    public static final String CSNotificationAccountManagerLogout="CSNotificationAccountManagerLogout";
    public static final String CSNotificationApplicationBecameActive="CSNotificationApplicationBecameActive";
    public static final String CSNotificationApplicationDidEnterBackground="CSNotificationApplicationDidEnterBackground";
    public static final String CSNotificationGPSManagerNewAddress="CSNotificationGPSManagerNewAddress";
    public static final String CSRequestPostBooking="CSRequestPostBooking";
    public static final String CSTrackingManagerRequestedTrackingStart="CSTrackingManagerRequestedTrackingStart";
    public static final String CSTrackingManagerRequestedTrackingStop="CSTrackingManagerRequestedTrackingStop";
    public static final String CSUpdateLoadingText="CSUpdateLoadingText";
    public static final String CSVouchersUpdated="CSVouchersUpdated";
    public static final String CSChatMessagesUpdated="CSChatMessagesUpdated";

    public static void postNotification(String name)
    {
        postNotification(name,null);
    }

    // the message travels as the Intent's extra "message"
    public static void postNotification(String name,String message)
    {
        Context context=AppSettings.getDefaultContext();
        // setPackage limits delivery to receivers in this app's own package.
        Intent intent=new Intent(name).setPackage(context.getPackageName());
        // With no message the Intent carries no extras, so receivers find no "message" key.
        if(message!=null) intent.putExtra("message",message);
        context.sendBroadcast(intent);
    }

    public static void registerReceiver(BroadcastReceiver receiver,String name)
    {
        Context context=AppSettings.getDefaultContext().getApplicationContext();
        // API 33 added the export flag for context-registered receivers; RECEIVER_NOT_EXPORTED
        // keeps other apps' broadcasts out.
        if(Build.VERSION.SDK_INT>=33) context.registerReceiver(receiver,new IntentFilter(name),Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(receiver,new IntentFilter(name));
    }

    public static void unregisterReceiver(BroadcastReceiver receiver)
    {
        // The receiver must be registered and not yet unregistered; Android throws
        // IllegalArgumentException otherwise.
        AppSettings.getDefaultContext().getApplicationContext().unregisterReceiver(receiver);
    }
}
