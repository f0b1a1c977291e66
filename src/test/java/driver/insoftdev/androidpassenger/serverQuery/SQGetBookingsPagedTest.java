/*
 * Fetches bookings page by page for each status group after signing in to a freshly reset test
 * server, and checks the ids and paging numbers of each page. page() turns every answer into a
 * string of ids, maxPages and pageNr for a single comparison.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import static org.junit.Assert.*;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SQGetBookingsPagedTest
{
    // "ids maxPages pageNr"
    private String page(String group,int page)
    {
        String[] result={null};
        // The assertion inside the callback fails on any server error before the result string is
        // set.
        SQGetBookingsPaged.fetch(group,page,(jobs,maxPages,pageNr,errorString) -> {
            assertEquals(SQError.NoErr,errorString);
            List<Integer> ids=new ArrayList<>();
            for(Booking_Obj job:jobs) ids.add(job.Booking.id_booking);
            result[0]=ids+" "+maxPages+" "+pageNr;
        });
        TestSupport.await(() -> result[0]!=null);
        return result[0];
    }

    @Test
    public void bookingsComeInPagesOfTheirStatusGroupNewestFirst() throws Exception
    {
        TestSupport.resetServer();
        AppSettings.initSettings(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        TestSupport.signIn();
        // Ids come newest first within a group; Allocated and Unallocated each fit on one page.
        assertEquals("[102, 101] 1 1",page(SQGetBookingsPaged.Allocated,1));
        assertEquals("[103] 1 1",page(SQGetBookingsPaged.Unallocated,1));
        // Done holds six bookings, 104 to 109, and the expected pages show five per page, so 104
        // falls alone on page 2 of 2.
        assertEquals("[109, 108, 107, 106, 105] 2 1",page(SQGetBookingsPaged.Done,1));
        assertEquals("[104] 2 2",page(SQGetBookingsPaged.Done,2));
    }
}
