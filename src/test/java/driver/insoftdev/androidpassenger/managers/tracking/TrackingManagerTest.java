/*
 * Follows TrackingManager through one booking against the test server, with observers recording
 * the start and stop notifications it posts. Tracking an unknown id fails with the server's
 * message and leaves it not tracking. Tracking booking 101 loads the booking and posts one start.
 * The driver profile is then fetched by the booking's id_driver_to_car, and stopTracking posts the
 * stop.
 */
package driver.insoftdev.androidpassenger.managers.tracking;

import static org.junit.Assert.*;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.notification.NotificationObserver;
import driver.insoftdev.androidpassenger.model.DriverProfile;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TrackingManagerTest
{
    /**
     * The singleton is shared, so the state one track call leaves is what the next assertion
     * reads.
     */
    private final TrackingManager manager=TrackingManager.getInstance();

    private String track(int id)
    {
        AtomicReference<String> result=new AtomicReference<>();
        // The callback receives only an error string, NoErr on success, so await waits for any
        // non-null answer.
        manager.trackBookingWithId(id,result::set);
        TestSupport.await(() -> result.get()!=null);
        return result.get();
    }

    @Test
    public void trackingABookingPostsStartAndStoppingPostsStop() throws Exception
    {
        TestSupport.resetServer();
        AppSettings.initSettings(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        List<String> posted=new ArrayList<>();
        NotificationObserver observer=new NotificationObserver();
        observer.registerNotification(NotificationCenter.CSTrackingManagerRequestedTrackingStart,() -> {
            posted.add("start");
            return null;
        });
        observer.registerNotification(NotificationCenter.CSTrackingManagerRequestedTrackingStop,() -> {
            posted.add("stop");
            return null;
        });

        assertEquals("Booking 999 not found",track(999));
        assertFalse(manager.isTracking());

        assertEquals(SQError.NoErr,track(101));
        assertTrue(manager.isTracking());
        assertEquals("DOW",manager.booking.Booking.status);
        // The start notification can arrive after the tracking callback, hence the await rather
        // than a direct check.
        TestSupport.await(() -> posted.size()==1);

        AtomicReference<DriverProfile> driver=new AtomicReference<>();
        manager.fetchDriverProfile(manager.booking.Booking.id_driver_to_car,(profile,errorString) -> driver.set(profile));
        TestSupport.await(() -> driver.get()!=null);
        assertEquals("Tom Baker",driver.get().name);

        manager.stopTracking();
        assertFalse(manager.isTracking());
        // Stopping clears isTracking at once, but the stop notification arrives later, so the
        // order is checked once both have been seen.
        TestSupport.await(() -> posted.size()==2);
        assertEquals(List.of("start","stop"),posted);
        observer.unregisterNotifications();
    }
}
