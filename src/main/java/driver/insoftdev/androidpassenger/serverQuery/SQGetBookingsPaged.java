/*
 * Fetches one page of the client's bookings for a status group and passes the list, page count,
 * page number and error text straight to the callback, which runs on the UI thread.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.ArrayList;
import java.util.List;

// one page (from 1) of the signed-in client's bookings of one status group
public class SQGetBookingsPaged
{
    public interface BookingsPagingCallback
    {
        void onComplete(List<Booking_Obj> jobs,int maxPages,int pageNr,String errorString);
    }

    // Allocated..POB
    public static final String Allocated="allocated";
    public static final String Unallocated="unallocated";
    // Done and cancelled
    public static final String Done="done";

    /**
     * group should be one of the three constants above, since it becomes a path segment as given.
     */
    public static void fetch(String group,int page,BookingsPagingCallback callback)
    {
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.GET);
        query.setPath("client/"+AccountManager.getInstance().client.id_client+"/bookings/"+group+"?page="+page);
        query.start(() ->
        {
            if(!query.errorString.equals(SQError.NoErr))
            {
                // On error the caller still receives an empty list, zero pages and its own page
                // number, so paging code need not check for null.
                callback.onComplete(new ArrayList<>(),0,page,query.errorString);
                return;
            }
            // optInt gives 0 when max_pages or page is missing. The reported page is the server's
            // value, not necessarily the one requested.
            callback.onComplete(BookingManager.parseBookings(query.response.optJSONArray("bookings")),
                    query.response.optInt("max_pages"),query.response.optInt("page"),SQError.NoErr);
        });
    }
}
