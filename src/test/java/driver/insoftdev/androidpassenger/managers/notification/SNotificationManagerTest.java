/*
 * Runs one dispatch flow against the test server. It signs in and opens the socket, then posts a
 * minimal current booking and asks for its automatic-dispatch driver. An allocation posted on the
 * server side must then reach both the dispatch listener and a ScreenConfirm observer. The
 * nearby-driver list is used to see that the socket is connected and, later, that the allocated
 * driver has been taken off it.
 */
package driver.insoftdev.androidpassenger.managers.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.NotificationTemplate;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SNotificationManagerTest
{
    @Test
    public void dispatcherAllocationReachesTheAppAndAnswersTheAutomaticDispatchListener() throws Exception
    {
        TestSupport.resetServer();
        AppSettings.initSettings(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        TestSupport.signIn();
        SNotificationManager notifications=SNotificationManager.getInstance();
        notifications.initSocketIO();
        // on connecting, the server sends the free drivers around: Ann (8)
        TestSupport.await(() -> AccountManager.getInstance().getAvailableNearbyDrivers().size()==1);

        BookingManager bookings=BookingManager.getInstance();
        // Starts from cleared booking data and sets only service 1 and one empty checkpoint, which
        // is enough for postCurrentBookings to succeed here.
        bookings.resetAllBookingData();
        bookings.bookingObj.Booking.id_service=1;
        bookings.bookingObj.RouteCheckpoints.add(new RouteCheckpoint());
        AtomicReference<String> answer=new AtomicReference<>();
        // The listener folds its three arguments into one string, so the single assertion below
        // checks success, driver id and name together.
        notifications.fetchADBookingDriverForBooking(bookings.bookingObj,(success,id_driver_to_car,name) -> answer.set(success+" "+id_driver_to_car+" "+name));
        // Seeded with a non-null error so the await can tell "not yet answered" apart from
        // success, which the callback reports as null.
        SQError[] posted={SQError.fromMessage("not answered")};
        bookings.postCurrentBookings(error -> posted[0]=error);
        TestSupport.await(() -> posted[0]==null);
        // Hands updateADBooking the booking as stored after posting, so the allocation below can
        // be matched to the pending dispatch request.
        notifications.updateADBooking(BookingManager.getCurrentBookings().get(0));

        AtomicReference<JSONObject> push=new AtomicReference<>();
        NotificationObserver observer=new NotificationObserver();
        observer.registerNotification(NotificationTemplate.ScreenConfirm,(json,intent) -> {
            push.set(json);
            return null;
        });
        // This server call triggers the allocation push; 110 is the booking id the push carries,
        // checked below.
        TestSupport.post("dispatcher/booking/110","{\"status\":\"Allocated\"}");
        TestSupport.await(() -> answer.get()!=null && push.get()!=null);
        // The third argument equals the ScreenConfirm template, and 8 is the driver the socket
        // listed as free on connecting.
        assertEquals("true 8 "+NotificationTemplate.ScreenConfirm,answer.get());
        assertEquals(110,new JSONObject(push.get().getString("message")).getInt("id_booking"));
        // The allocated driver drops off the nearby list once the allocation has arrived.
        TestSupport.await(() -> AccountManager.getInstance().getAvailableNearbyDrivers().isEmpty());

        // Unregisters and logs out so later tests do not see this observer or a signed-in client;
        // the idle runs any work the logout posted.
        observer.unregisterNotifications();
        AccountManager.getInstance().logout();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
