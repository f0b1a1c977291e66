/*
 * Tests BookingManager's price request, posting and cancelling against the stub server, reading
 * results back through TrackingManager and SQGetBookings. Before each test the server is reset,
 * the seed client signed in, the booking data cleared and a route from a pickup to a drop-off set
 * on travel service 1. Each helper starts one request and waits until its callback stores a
 * result, so each relies on that callback passing a non-null value.
 */
package driver.insoftdev.androidpassenger.managers;

import static org.junit.Assert.*;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.model.PaymentMethod;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.notification.NotificationObserver;
import driver.insoftdev.androidpassenger.managers.tracking.TrackingManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.CustomCharge;
import driver.insoftdev.androidpassenger.serverQuery.SQGetBookings;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BookingManagerTest
{
    /**
     * BookingManager is a singleton, so every test gets the same instance, which is why setUp
     * clears its data.
     */
    private final BookingManager manager=BookingManager.getInstance();

    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetServer();
        AppSettings.initSettings(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        TestSupport.signIn();
        manager.resetAllBookingData();
        // Both the travel service and its id are set, so the price request and the post both use
        // service 1.
        manager.travelService=AccountManager.getInstance().getTravelService(1);
        manager.bookingObj.Booking.id_service=1;
        // The first checkpoint acts as pickup and the last as drop-off, as the dropoff_address
        // check below shows.
        manager.bookingObj.RouteCheckpoints.add(TestSupport.point("1 High Street, London",51.5416,-0.1022));
        manager.bookingObj.RouteCheckpoints.add(TestSupport.point("King's Cross, London",51.5308,-0.1238));
    }

    private String requestPrice()
    {
        AtomicReference<String> result=new AtomicReference<>();
        // The price itself is ignored, and the error string tells success from failure.
        manager.requestPriceForCurrentBookings((price,errorString) -> result.set(errorString));
        TestSupport.await(() -> result.get()!=null);
        return result.get();
    }

    private Booking_Obj fetch(int id)
    {
        AtomicReference<Booking_Obj> result=new AtomicReference<>();
        // fetchBooking reads the booking back from the server rather than from the local copy.
        TrackingManager.getInstance().fetchBooking(id,(booking,errorString) -> result.set(booking));
        TestSupport.await(() -> result.get()!=null);
        return result.get();
    }

    private String cancel()
    {
        AtomicReference<String> result=new AtomicReference<>();
        // Cancels whatever getCurrentBookings holds, here the one booking just posted.
        manager.cancelBookings(BookingManager.getCurrentBookings(),result::set);
        TestSupport.await(() -> result.get()!=null);
        return result.get();
    }

    @Test
    public void priceOfABookingWithDropoffArrivesWithBothNotificationsAndAFailWithItsMessage()
    {
        List<String> posted=new ArrayList<>();
        NotificationObserver observer=new NotificationObserver();
        for(String name:new String[]{NotificationCenter.CSBookingManagerStartedPriceRequest,
                NotificationCenter.CSBookingManagerFinishedComputingPriceOk,NotificationCenter.CSBookingManagerFinishedComputingPriceFail})
        {
            // Each notification is recorded by name, with its message extra appended when there is
            // one, so both the order and the failure text can be compared.
            observer.registerNotification(name,(json,intent) -> {
                posted.add(name+(intent.hasExtra("message")?" "+intent.getStringExtra("message"):""));
                return null;
            });
        }
        assertEquals(SQError.NoErr,requestPrice());
        // Notifications may arrive after the callback, so their count is awaited on its own.
        TestSupport.await(() -> posted.size()==2);
        assertEquals(List.of(NotificationCenter.CSBookingManagerStartedPriceRequest,NotificationCenter.CSBookingManagerFinishedComputingPriceOk),posted);
        // base fare 3.5 and 1.5 a km over about 1.92 km
        assertEquals(6.38,manager.bookingObj.BookingCharge.total_journey,0.01);
        assertEquals("King's Cross, London",manager.bookingObj.Booking.dropoff_address);

        // a chosen charge (pet, 3.0) asks the price again
        CustomCharge pet=new CustomCharge();
        pet.overwrite=1;
        // Setting a custom charge starts a new price request by itself, giving two more
        // notifications. The total rises by the pet's 3.0, from 6.38 to 9.38.
        manager.setCustomCharge(pet,"pet");
        TestSupport.await(() -> posted.size()==4);
        assertEquals(9.38,manager.bookingObj.BookingCharge.total_journey,0.01);

        // With no checkpoints there is no pickup. The server's message is both returned and
        // attached to the failure notification, the sixth entry at index 5.
        manager.bookingObj.RouteCheckpoints.clear();
        assertEquals("The booking has no pickup",requestPrice());
        TestSupport.await(() -> posted.size()==6);
        assertEquals(NotificationCenter.CSBookingManagerFinishedComputingPriceFail+" The booking has no pickup",posted.get(5));
        observer.unregisterNotifications();
    }

    @Test
    public void postingStoresTheBookingOnTheServerAndCancellingCancelsIt()
    {
        PaymentMethod cash=new PaymentMethod();
        cash.name="Cash";
        manager.setPaymentMethod(cash);
        // The callback passes null on success, so the holder starts non-null and the wait ends
        // only on null. A failed post leaves it non-null and shows up as a timeout.
        SQError[] posted={SQError.fromMessage("not answered")};
        manager.postCurrentBookings(error -> posted[0]=error);
        TestSupport.await(() -> posted[0]==null);
        // 110 is the id the stub server gives this booking, and posting also marks it as a current
        // booking.
        assertEquals(Integer.valueOf(110),manager.bookingObj.Booking.id_booking);
        assertTrue(manager.bookingObj.isCurrentBooking);
        assertEquals("Unallocated",fetch(110).Booking.status);
        assertEquals("Cash",fetch(110).Booking.payment_method);

        SQGetBookings getBookings=new SQGetBookings(AppSettings.getDefaultContext());
        boolean[] answered={false};
        // The interval spans 60000 ms, one minute, on each side of now, and finds only the new
        // booking.
        getBookings.fetchForInterval(new Date(System.currentTimeMillis()-60000),new Date(System.currentTimeMillis()+60000),() -> answered[0]=true);
        TestSupport.await(() -> answered[0]);
        assertEquals(1,getBookings.bookings.size());
        assertEquals(Integer.valueOf(110),getBookings.bookings.get(0).Booking.id_booking);

        assertEquals(SQError.NoErr,cancel());
        assertEquals("Cancelled",fetch(110).Booking.status);
        // A second cancel of the same booking is refused with the server's message naming it.
        assertEquals("Booking 110 can not be cancelled now",cancel());
    }
}
