/*
 * Drives GPSManager with simulated fixes from Robolectric's LocationManager, while RunGeocoder
 * replaces the Geocoder and answers whatever address the test last stored. setUp clears
 * GPSManager's static location, geocode location and address, so every test starts with nothing
 * cached. Fixes arrive either through the ApplicationService location client or straight through
 * locationUpdated. Results come back through the fetchCurrentLocation and fetchCurrentAddress
 * callbacks, which TestSupport.await polls. The tests cover callers queued before the first fix,
 * address reuse for nearby fixes, the signed-in pickup row, and the timeout for a logged-out
 * client.
 */
package driver.insoftdev.androidpassenger.managers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.service.ApplicationService;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows=GPSManagerTest.RunGeocoder.class)
public class GPSManagerTest
{
    // the host's geocoder, answering the address the run sets
    @Implements(Geocoder.class)
    public static class RunGeocoder
    {
        /**
         * Static, because Robolectric creates the shadow instance itself; the test writes this
         * before delivering a fix so the next geocode returns it.
         */
        static String address;

        /**
         * Ignores the coordinates and maxResults and always returns exactly one Address, so the
         * geocoded text depends only on the address set before the fix.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude,double longitude,int maxResults)
        {
            Address found=new Address(Locale.UK);
            found.setAddressLine(0,address);
            return Collections.singletonList(found);
        }
    }

    private AppCompatActivity activity;

    @Before
    public void setUp()
    {
        activity=Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppSettings.initSettings(activity);
        // These are static, so without clearing them a fix or address left by an earlier test in
        // the same JVM could answer callers before any simulated fix.
        GPSManager.lastKnownDeviceLocation=null;
        GPSManager.lastGeocodeLocation=null;
        GPSManager.lastKnownDeviceAddress=null;
    }

    /**
     * Only latitude varies and longitude stays at -0.12, so the gap between two fixes is purely
     * north–south: 0.0001° is about 11 m and 0.001° about 111 m. The fix is stamped with the
     * current elapsed-realtime clock.
     */
    private static Location fix(double lat)
    {
        Location location=new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(-0.12);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    // the location client asks for a fix each 5 s
    private static void simulateFix(LocationManager locationManager,double lat)
    {
        // Idling 5 s first lets the client's next request come due before the fix is delivered;
        // the idle afterwards runs the posted handling so the assert below sees the new latitude.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(locationManager).simulateLocation(fix(lat));
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the fix reached GPSManager before any caller asks for the address.
        assertEquals(lat,GPSManager.lastKnownDeviceLocation.getLatitude(),0);
    }

    private static String currentAddress()
    {
        // A one-element array lets the lambda store the result; await keeps running until the
        // callback has stored a non-null address.
        String[] address={null};
        GPSManager.getInstance().fetchCurrentAddress((location,found,errorString) -> address[0]=found);
        TestSupport.await(() -> address[0]!=null);
        return address[0];
    }

    @Test
    public void serviceFixAnswersQueuedCallersAndAddressIsReusedWithin25m()
    {
        // A non-null client is needed, because updates arriving while logged out are dropped, as
        // the last test shows.
        AccountManager.getInstance().client=new Client();
        Location[] located={null};
        String[] address={null};
        // Both requests are made before any fix exists, so they wait queued until the first fix
        // answers them.
        GPSManager.getInstance().fetchCurrentLocation((location,errorString) -> located[0]=location);
        GPSManager.getInstance().fetchCurrentAddress((location,found,errorString) -> address[0]=found);

        RunGeocoder.address="1 First Street";
        // Binds the service through its LocalBinder and starts its location client, which makes
        // the simulated fix below reach GPSManager.
        ApplicationService service=((ApplicationService.LocalBinder)Robolectric.setupService(ApplicationService.class).onBind(null)).getService();
        service.startLocationClient();
        LocationManager locationManager=activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).simulateLocation(fix(51.5));
        TestSupport.await(() -> address[0]!=null);
        assertEquals("1 First Street",address[0]);
        assertEquals(51.5,located[0].getLatitude(),0);

        RunGeocoder.address="2 Second Street";
        // Trace: 51.5001 is about 11 m from the geocoded fix at 51.5, inside 25 m, so the stored
        // "1 First Street" is returned even though the geocoder now answers "2 Second Street".
        simulateFix(locationManager,51.5001);
        assertEquals("1 First Street",currentAddress());
        // 51.501 is about 111 m from 51.5, past 25 m, so the address is geocoded again and the new
        // street is returned.
        simulateFix(locationManager,51.501);
        assertEquals("2 Second Street",currentAddress());
    }

    private static boolean shows(View view,String text)
    {
        ArrayList<View> found=new ArrayList<>();
        // findViewsWithText searches the whole tree under the given view and matches views whose
        // text contains the string, ignoring case.
        view.findViewsWithText(found,text,View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    // from the app's start with the location permission: the form's pickup is the device's address and follows it
    @Test
    public void thePickupRowShowsAndFollowsTheDevicesAddress() throws Exception
    {
        // Permissions are granted before the app starts, so the signed-in main screen starts
        // location updates itself and no service is started here.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION);
        RunGeocoder.address="1 First Street";
        View screen=TestSupport.startSignedIn().get().getWindow().getDecorView();
        LocationManager locationManager=activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).simulateLocation(fix(51.5416));
        TestSupport.await(() -> shows(screen,"Pickup: 1 First Street"));
        RunGeocoder.address="2 Second Street";
        // 51.5416 to 51.5308 is about 1.2 km, far beyond reuse distance, so the pickup row must
        // switch to the newly geocoded street.
        simulateFix(locationManager,51.5308);
        TestSupport.await(() -> shows(screen,"Pickup: 2 Second Street"));
    }

    @Test
    public void loggedOutUpdatesAreDroppedAndTimeoutFailsQueuedCallers()
    {
        // With no client, locationUpdated drops the fix, so lastKnownDeviceLocation stays null and
        // the queued caller is only ever answered by the timeout.
        AccountManager.getInstance().client=null;
        String[] error={null};
        GPSManager.getInstance().fetchCurrentAddress((location,found,errorString) -> error[0]=errorString);
        GPSManager.getInstance().locationUpdated(fix(51.5));
        // Nothing has failed after 9 s but has failed after 11 s, so the timeout lies in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(error[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Localization.capitalizedSentence(R.string.get_device_location_failed),error[0]);
        assertNull(GPSManager.lastKnownDeviceLocation);
    }
}
