package driver.insoftdev.androidpassenger.userInterface.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.payment.PaymentManager;
import driver.insoftdev.androidpassenger.managers.tracking.TrackingManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

// BaseMainActivity.postBooking, from the form's request to the booking's dialog
@RunWith(RobolectricTestRunner.class)
public class PostBookingTest
{
    @Before
    public void setUp() throws Exception
    {
        TestSupport.startSignedIn();
    }

    // the booking the form has made, paid in cash, and the form's request to post it
    private static void post(int id_service)
    {
        BookingManager manager=BookingManager.getInstance();
        manager.travelService=AccountManager.getInstance().getTravelService(id_service);
        manager.bookingObj.Booking.id_service=id_service;
        manager.bookingObj.RouteCheckpoints.addAll(Arrays.asList(TestSupport.point("1 High Street, London",51.5416,-0.1022),TestSupport.point("King's Cross, London",51.5308,-0.1238)));
        manager.setPaymentMethod(PaymentManager.getPaymentForName("Cash"));
        NotificationCenter.postNotification(NotificationCenter.CSRequestPostBooking);
    }

    // automatic dispatch keeps the posted booking while it waits for a driver
    private static Booking_Obj postWaitingForDriver()
    {
        post(1);
        TestSupport.await(() -> BookingManager.getInstance().bookingObj.Booking.id_booking!=null);
        return BookingManager.getInstance().bookingObj;
    }

    private static String texts(View view)
    {
        if(view instanceof TextView) return ((TextView)view).getText()+"\n";
        StringBuilder texts=new StringBuilder();
        if(view instanceof ViewGroup) for(int i=0;i<((ViewGroup)view).getChildCount();i++) texts.append(texts(((ViewGroup)view).getChildAt(i)));
        return texts.toString();
    }

    @Test
    public void aPlainPostIsPaidAndShowsTheRegisteredDialog() throws Exception
    {
        post(3);
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog()!=null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Booking "));
        String id=shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().substring(8);
        assertEquals(3,new JSONObject(TestSupport.get("booking/"+id)).getJSONObject("Booking").getInt("id_service"));
    }

    @Test
    public void automaticDispatchWaitsForADriverAndShowsTheOneWhoTookIt() throws Exception
    {
        // with automatic tracking off the driver shows in a dialog, not in the tracking view
        DefaultsManager.writeBoolToFile(false,"CSAutoTracking");
        Booking_Obj posted=postWaitingForDriver();
        AlertDialog waiting=ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(waiting.isShowing());
        TestSupport.post("dispatcher/booking/"+posted.Booking.id_booking,"{\"status\":\"Allocated\",\"id_driver_to_car\":8}");
        TestSupport.await(() -> texts(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).contains("Ann Lee"));
        assertFalse(waiting.isShowing() || TrackingManager.getInstance().isTracking());
        assertEquals("Allocated",new JSONObject(TestSupport.get("booking/"+posted.Booking.id_booking)).getJSONObject("Booking").getString("status"));
    }

    @Test
    public void automaticDispatchWithNoDriverInTimeShowsTheNoDriverDialog()
    {
        Booking_Obj posted=postWaitingForDriver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TestSupport.await(() -> ("Booking "+posted.Booking.id_booking).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }
}
