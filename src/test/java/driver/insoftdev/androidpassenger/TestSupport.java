/*
 * Gives the Robolectric tests their shared steps against a local stub server: plain HTTP calls to
 * reset it or read and post to it, a sign-in through AccountManager, and a polling wait. The wait
 * advances the main looper, so callbacks of the app's requests run on the test thread. newProcess
 * resets both the server and the app's singletons, and startSignedIn and signedInHost build on it.
 * A test using one of them therefore starts from the seed data with no state left by earlier
 * tests.
 */
package driver.insoftdev.androidpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.SNotificationManager;
import driver.insoftdev.androidpassenger.managers.payment.PaymentManager;
import driver.insoftdev.androidpassenger.managers.service.ApplicationService;
import driver.insoftdev.androidpassenger.managers.tracking.TrackingManager;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.base.LoginCredentials;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.userInterface.activities.SimpleMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
// helpers of the tests: the stub server's reset, signing in Jane of the seed, and waiting for answers that come back on the main looper
public class TestSupport
{
    public static void resetServer() throws Exception
    {
        // The body is an empty JSON object, and post fails the test if the server answers 400 or
        // above.
        post("test/reset","{}");
    }

    // a call a test makes to the stub server itself (e.g. the dispatcher's)
    public static void post(String path,String json) throws Exception
    {
        HttpURLConnection connection=(HttpURLConnection)new URL("http://127.0.0.1:8642/"+path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // getResponseCode completes the request and reads its status. Any status of 400 or more
        // fails the test without a message.
        assertTrue(connection.getResponseCode()<400);
    }

    public static void signIn()
    {
        // A one-element array lets the lambda store the answer; null in it means the login has not
        // answered yet.
        String[] result={null};
        AccountManager.getInstance().login(LoginCredentials.email("jane@example.com","secret1"),false,
                (client,errorString,serverError) -> result[0]=errorString);
        // The login answer comes on the main looper, so it only arrives while await advances it.
        await(() -> result[0]!=null);
        assertEquals(SQError.NoErr,result[0]);
    }

    public static void await(BooleanSupplier condition)
    {
        // Fifteen seconds of wall-clock time, checked before each step. A condition already true
        // returns at once, and one never met fails with timed out.
        long end=System.currentTimeMillis()+15000;
        while(!condition.getAsBoolean())
        {
            assertTrue("timed out",System.currentTimeMillis()<end);
            // The looper's clock moves 20 ms per pass with no sleep, so delayed main-thread tasks
            // become due while other threads keep running in real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    // the stub server's answer to a GET, e.g. a record it keeps
    public static String get(String path) throws Exception
    {
        try(java.util.Scanner scanner=new java.util.Scanner(new URL("http://127.0.0.1:8642/"+path).openStream(),"UTF-8"))
        {
            // The \A delimiter matches only at the start of the input, so next returns the whole
            // body as one token.
            return scanner.useDelimiter("\\A").next();
        }
    }

    // the push socket of the signed-in client, connected (an earlier test's socket may still be open)
    public static void connectSocket() throws Exception
    {
        SNotificationManager.getInstance().initSocketIO();
        // The socket field is private, so it is read by reflection after initSocketIO has run.
        java.lang.reflect.Field field=SNotificationManager.class.getDeclaredField("socket");
        field.setAccessible(true);
        io.socket.client.Socket socket=(io.socket.client.Socket)field.get(SNotificationManager.getInstance());
        // Waits on the socket's own connected flag while advancing the main looper.
        await(socket::connected);
    }

    // the app's singletons as a new process has them (the tests share one JVM), and the host's binding of its service
    public static void newProcess() throws Exception
    {
        // Resets the stub server to its seed before the app's own state is cleared.
        resetServer();
        // A null client signs the app out locally without any server call.
        AccountManager.getInstance().client=null;
        BookingManager.getInstance().resetAllBookingData();
        AppSettings.setDefaultContext(RuntimeEnvironment.getApplication());
        // stopTracking is called only while tracking is on.
        if(TrackingManager.getInstance().isTracking()) TrackingManager.getInstance().stopTracking();
        PaymentManager.setPendingTrackedBooking(null);
        // Makes a bindService call for ApplicationService connect to the binder of a newly set up
        // service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(),ApplicationService.class),
                Robolectric.setupService(ApplicationService.class).onBind(null));
    }

    // the app started as a device starts it, Jane signed in by her saved credentials, on the main screen
    public static ActivityController<SimpleMainActivity> startSignedIn() throws Exception
    {
        newProcess();
        // The credentials are saved before the activity is built, so they are already stored when
        // it starts.
        DefaultsManager.saveCredentials(LoginCredentials.email("jane@example.com","secret1"));
        ActivityController<SimpleMainActivity> main=Robolectric.buildActivity(SimpleMainActivity.class,new Intent()).setup();
        // Ready means the main layout is inflated and at least one nearby driver has arrived, both
        // of which need the session and its data.
        await(() -> main.get().findViewById(R.id.main_layout)!=null && AccountManager.getInstance().getAvailableNearbyDrivers().size()>0);
        return main;
    }

    // a plain activity as the app's current one in a new process, the stub server from its seed, Jane signed in
    public static AppCompatActivity signedInHost() throws Exception
    {
        newProcess();
        // A bare activity gives the settings a context without running the app's own startup.
        AppCompatActivity activity=Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Settings are initialised on this activity after newProcess has pointed the default
        // context at the application, and before signIn sends its request.
        AppSettings.initSettings(activity);
        signIn();
        return activity;
    }

    public static RouteCheckpoint point(String address,double lat,double lng)
    {
        // Only address and coordinates are set, which is all the tests' checkpoints use.
        RouteCheckpoint point=new RouteCheckpoint();
        point.address=address;
        point.lat=lat;
        point.lng=lng;
        return point;
    }
}
