package driver.insoftdev.androidpassenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

// helpers of the tests: the stub server's reset, and waiting for answers that come back on the main looper
public class TestSupport
{
    public static void resetServer() throws Exception
    {
        HttpURLConnection connection=(HttpURLConnection)new URL("http://127.0.0.1:8642/test/reset").openConnection();
        connection.setRequestMethod("POST");
        assertTrue(connection.getResponseCode()<400);
    }

    public static void await(BooleanSupplier condition)
    {
        long end=System.currentTimeMillis()+15000;
        while(!condition.getAsBoolean())
        {
            assertTrue("timed out",System.currentTimeMillis()<end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }
}
