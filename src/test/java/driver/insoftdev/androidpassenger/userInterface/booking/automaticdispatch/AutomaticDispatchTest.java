/*
 * Exercises the automatic-dispatch pieces on a bare AppCompatActivity host rather than the main
 * activity. It covers the rule fetched for a booking, the timed waiting view and its 60-second
 * window, the no-driver dialog's two choices, and the driver's profile card. Callbacks record into
 * lists, so both the order and the number of calls are checked.
 */
package driver.insoftdev.androidpassenger.userInterface.booking.automaticdispatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.tracking.TrackingManager;
import driver.insoftdev.androidpassenger.model.booking.ADRule;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AutomaticDispatchTest
{
    @Test
    public void timedViewWaitsThenEndsInTheNoDriverDialogOrACancelAndAnAllocationShowsTheDriver() throws Exception
    {
        TestSupport.resetServer();
        // Settings are initialised with a plain activity before signing in, since the later
        // dialogs need a host.
        AppSettings.initSettings(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        TestSupport.signIn();
        Booking_Obj booking=new Booking_Obj();
        booking.Booking.id_service=1;
        booking.Booking.id_booking=110;
        // One empty checkpoint is enough route for the rule request.
        booking.RouteCheckpoints.add(new RouteCheckpoint());
        AtomicReference<ADRule> rule=new AtomicReference<>();
        // The rule arrives asynchronously through the callback.
        AppSettings.getInstance().getADRule(booking,rule::set);
        TestSupport.await(() -> rule.get()!=null);

        // the search window is stored where BaseMainActivity.postBooking reads it
        SimpleADTimedView timedView=SimpleADTimedView.create(booking,rule.get());
        // The view listens only between show and the end of its window or a cancel.
        assertFalse(timedView.isListening());
        List<Boolean> didCancel=new ArrayList<>();
        timedView.show(didCancel::add);
        assertTrue(timedView.isListening());
        // The stored stop and start times are in milliseconds: 60000 is a 60-second window.
        assertEquals(60000,Long.parseLong(DefaultsManager.readUserStringFromFile("CSAutomaticDispatchStopTime"))
                -Long.parseLong(DefaultsManager.readUserStringFromFile("CSAutomaticDispatchStartTime")));
        // Running the main looper 61 seconds ahead lets the window expire. The callback gets false
        // exactly once and listening stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(Arrays.asList(false),didCancel);
        assertFalse(timedView.isListening());

        // no driver: a new booking or the client's bookings
        SimpleADFailedDialog failed=new SimpleADFailedDialog();
        failed.bookings.add(booking);
        failed.adRule=rule.get();
        List<String> chosen=new ArrayList<>();
        failed.resetBookingFormCallback=() -> chosen.add("reset");
        failed.showBookingsCallback=() -> chosen.add("bookings");
        failed.show();
        AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Booking 110",shadowOf(dialog).getTitle().toString());
        // The negative button calls showBookingsCallback, never resetBookingFormCallback.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs whatever the click posted before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("bookings"),chosen);

        SimpleADTimedView cancelled=SimpleADTimedView.create(booking,rule.get());
        cancelled.show(didCancel::add);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cancel adds true after the earlier false, so each view reports exactly once.
        assertEquals(Arrays.asList(false,true),didCancel);
        assertFalse(cancelled.isListening());

        // the driver who took it
        SimpleADDriverProfileView profileView=new SimpleADDriverProfileView();
        profileView.booking=booking;
        // The profile for driver 8 is fetched asynchronously and stored on the view before show.
        TrackingManager.getInstance().fetchDriverProfile(8,(driverProfile,error) -> profileView.driverProfile=driverProfile);
        TestSupport.await(() -> profileView.driverProfile!=null);
        profileView.show();
        ViewGroup card=(ViewGroup)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Child 2 of the card shows the driver's name with the car on the next line.
        assertTrue(((TextView)card.getChildAt(2)).getText().toString().contains("Ann Lee\nSkoda Octavia LC34 CAB"));
    }
}
