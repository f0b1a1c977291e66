/*
 * Checks Timer on Robolectric's paused main looper: a one-shot timer fires once after its period,
 * and a repeating one fires every period until repeates is cleared.
 */
package driver.insoftdev.androidpassenger.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimerTest
{
    private static void idleSeconds(int seconds)
    {
        // The extra 10 ms makes sure a tick due exactly on the whole-second boundary has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds*1000+10));
    }

    @Test
    public void firesOnceAndAgainEachPeriodWhenRepeating()
    {
        int[] fired={0,0};
        new Timer(1000,false,() -> fired[0]++).start();
        Timer repeating=new Timer(1000,true,() -> fired[1]++);
        repeating.start();
        idleSeconds(1);
        assertEquals(1,fired[0]);
        assertEquals(1,fired[1]);
        idleSeconds(2);
        assertEquals(1,fired[0]);
        assertEquals(3,fired[1]);
        // Trace: after 3 repeats the flag is cleared, yet the next 3 s add exactly one more firing
        // (4), so the pending tick still fires once and then no new one is scheduled.
        repeating.repeates=false;
        idleSeconds(3);
        assertEquals(4,fired[1]);
    }
}
