/*
 * Runs one MoboKeyManager flow: scan for a key, connect, lock, then log out. Every operation code
 * the manager reports is appended to the list given to setOperationsStream, and the assertions
 * check that list in order. Each step is confirmed by awaiting a change in the list, because the
 * results arrive asynchronously.
 */
package driver.insoftdev.androidpassenger.managers.mobokey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanResult;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoboKeyManagerTest
{
    // one flow: the manager is a singleton whose receivers live in the context of its first test
    @Test
    public void scanConnectLockAndLogoutDropsTheStream()
    {
        AppSettings.initSettings(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        MoboKeyManager manager=MoboKeyManager.getInstance();
        List<Integer> feed=new ArrayList<>();
        manager.setOperationsStream(feed::add);

        List<List<ScanResult>> found=new ArrayList<>();
        String[] refused={null};
        // Only the first scan runs; the second is refused at once with a message while the first
        // is still scanning, before any result is found.
        manager.scan((listFound,errorString) -> found.add(listFound));
        manager.scan((listFound,errorString) -> refused[0]=errorString);
        assertEquals("Another scan is in progress",refused[0]);
        TestSupport.await(() -> !found.isEmpty());
        // The scan reports a single key, which is used for the connect below.
        assertEquals(1,found.get(0).size());

        String[] connecting={null};
        manager.connect(found.get(0).get(0),errorString -> connecting[0]=errorString);
        // connect answers NoErr synchronously; the operation code it causes reaches the feed
        // later, hence the await.
        assertEquals(SQError.NoErr,connecting[0]);
        TestSupport.await(() -> feed.contains(-1));
        manager.lock();
        // lock adds exactly one more code, bringing the feed to three in the order asserted.
        TestSupport.await(() -> feed.size()==3);
        assertEquals(Arrays.asList(-3,-1,10),feed);

        // After logout, a lock with a full second of idling on both sides adds nothing, so logging
        // out detaches the operations stream.
        AccountManager.getInstance().logout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        manager.lock();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3,feed.size());
    }
}
