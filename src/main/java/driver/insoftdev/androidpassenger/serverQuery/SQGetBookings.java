/*
 * Fetches the signed-in client's bookings between two dates. Both bounds go into the path as epoch
 * milliseconds. When the answer arrives, errorString and bookings are set first, and then the
 * callback runs on the UI thread.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// the signed-in client's bookings made within an interval
public class SQGetBookings
{
    private final Context context;
    public String errorString=SQError.NoErr;
    public List<Booking_Obj> bookings=new ArrayList<>();

    public SQGetBookings(Context context)
    {
        this.context=context;
    }

    public void fetchForInterval(Date start,Date end,SQResult callback)
    {
        ServerQuery query=new ServerQuery(context,ServerQuery.GET);
        // AccountManager must already hold a signed-in client, or reading id_client here fails.
        query.setPath("client/"+AccountManager.getInstance().client.id_client+"/bookings?from="+start.getTime()+"&to="+end.getTime());
        query.start(() ->
        {
            errorString=query.errorString;
            // ServerQuery wraps a top-level array answer under items. On error, bookings keeps its
            // previous list.
            if(errorString.equals(SQError.NoErr)) bookings=BookingManager.parseBookings(query.response.optJSONArray("items"));
            callback.onComplete();
        });
    }
}
