/*
 * A single end-to-end test follows a driver's chat message from the test server to a system
 * notification. Handing the notification's content intent to the running activity opens the chat
 * dialog, which shows the message. The passenger's reply and a pickup ETA are then sent, and both
 * are checked in the server's chat log. Finally, dismissing the dialog clears
 * ChatConversationDialogFragment's isShowing flag.
 */
package driver.insoftdev.androidpassenger.userInterface.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.GPSManager;
import driver.insoftdev.androidpassenger.managers.notification.SNotificationManager;
import driver.insoftdev.androidpassenger.managers.tracking.TrackingManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.userInterface.activities.SimpleMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatConversationDialogFragmentTest
{
    @Test
    public void driversMessageNotifiesOpensTheChatAndTheReplyAndPickupETAReachTheDriver() throws Exception
    {
        // The activity controller is kept, not just the activity, so the notification's intent can
        // later be delivered through newIntent.
        ActivityController<SimpleMainActivity> main=TestSupport.startSignedIn();
        SimpleMainActivity activity=main.get();
        SNotificationManager notifications=SNotificationManager.getInstance();

        TestSupport.post("dispatcher/chat/101","{\"message\":\"I am outside\"}");
        NotificationManager manager=(NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.await(() -> shadowOf(manager).size()==1);
        Notification notification=shadowOf(manager).getAllNotifications().get(0);
        Intent intent=shadowOf(notification.contentIntent).getSavedIntent();
        // The saved intent must carry intent_type 18; the default of 0 makes a missing extra fail
        // the assertion.
        assertEquals(18,intent.getIntExtra("intent_type",0));
        // tapping the notification hands its intent to the running app
        main.newIntent(intent);
        TestSupport.await(ChatConversationDialogFragment.Companion::isShowing);
        // Assumes the chat dialog is the first fragment in the activity's manager.
        ChatConversationDialogFragment chat=(ChatConversationDialogFragment)activity.getSupportFragmentManager().getFragments().get(0);
        // One-element array so the callback lambda can store the booking.
        Booking_Obj[] booking={null};
        TrackingManager.getInstance().fetchBooking(101,(found,errorString) -> booking[0]=found);
        TestSupport.await(() -> booking[0]!=null);
        ViewGroup root=(ViewGroup)chat.getView();
        // The layout is read by position: root child 1 holds the message list, and child 2 holds
        // the input row, with the text field first and the send button second.
        ViewGroup messages=(ViewGroup)((ViewGroup)root.getChildAt(1)).getChildAt(0);
        assertEquals("I am outside",((TextView)messages.getChildAt(0)).getText().toString());

        ViewGroup input=(ViewGroup)root.getChildAt(2);
        ((EditText)input.getChildAt(0)).setText("Coming");
        input.getChildAt(1).performClick();
        // about 800 m from the pickup, walking
        Location location=new Location("test");
        location.setLatitude(51.5488);
        location.setLongitude(-0.1022);
        GPSManager.lastKnownDeviceLocation=location;
        boolean[] sent={false};
        // The callback runs before sendPickupETA returns, since sent is asserted right after. The
        // expected message below gives an ETA of 10 minutes for the location set above.
        notifications.sendPickupETA(booking[0],() -> sent[0]=true);
        assertTrue(sent[0]);
        // The pattern requires both the reply and the ETA text in the server's chat log, with the
        // reply first.
        TestSupport.await(() -> get("dispatcher/chat/101").matches(".*\"Coming\".*My ETA at the pickup is 10 minutes.*"));
        // Draining the looper lets the two sent messages join the driver's, giving three rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3,messages.getChildCount());

        chat.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ChatConversationDialogFragment.Companion.isShowing());
    }

    /**
     * Wraps TestSupport.get's checked exceptions so it can be called inside the await lambda.
     */
    private static String get(String path)
    {
        try
        {
            return TestSupport.get(path);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
