/*
 * Holds the one booking the app tracks and loads bookings and driver profiles from the server with
 * GET queries. Tracking starts only after the booking is fetched: trackBookingWithId stores it and
 * posts CSTrackingManagerRequestedTrackingStart, and stopTracking clears it and posts the stop;
 * listeners react to those names. fetch turns a successful answer into the requested type with
 * CustomGson, and otherwise gives null with the error string.
 */
package driver.insoftdev.androidpassenger.managers.tracking;

import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.model.DriverProfile;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;
import driver.insoftdev.androidpassenger.serverQuery.base.gsonUtils.CustomGson;

// the booking followed live, and the server calls the tracking screens use
public class TrackingManager
{
    public interface DriverProfileCallback
    {
        void onComplete(DriverProfile driverProfile,String errorString);
    }

    public interface BookingCallback
    {
        void onComplete(Booking_Obj booking,String errorString);
    }

    private static final TrackingManager instance=new TrackingManager();
    // the tracked booking, null when not tracking
    public Booking_Obj booking;

    public static TrackingManager getInstance()
    {
        return instance;
    }

    public boolean isTracking()
    {
        return booking!=null;
    }

    /**
     * A failed fetch keeps any booking already tracked and only reports the error; callback always
     * runs, with SQError.NoErr's string on success.
     */
    public void trackBookingWithId(Integer id_booking,StringCallback callback)
    {
        fetchBooking(id_booking,(trackedBooking,errorString) ->
        {
            if(trackedBooking!=null)
            {
                booking=trackedBooking;
                NotificationCenter.postNotification(NotificationCenter.CSTrackingManagerRequestedTrackingStart);
            }
            callback.onComplete(errorString);
        });
    }

    public void stopTracking()
    {
        booking=null;
        // Posts the stop even when nothing was being tracked.
        NotificationCenter.postNotification(NotificationCenter.CSTrackingManagerRequestedTrackingStop);
    }

    public void fetchDriverProfile(Integer id_driver_to_car,DriverProfileCallback callback)
    {
        fetch("driver/"+id_driver_to_car,DriverProfile.class,callback::onComplete);
    }

    public void fetchBooking(Integer id_booking,BookingCallback callback)
    {
        fetch("booking/"+id_booking,Booking_Obj.class,callback::onComplete);
    }

    private interface Answer<T>
    {
        void onComplete(T object,String errorString);
    }

    /**
     * Shared by both fetches, whose paths look like booking/42 or driver/12; the callback gets a
     * parsed object only when errorString equals SQError.NoErr.
     */
    private static <T> void fetch(String path,Class<T> type,Answer<T> callback)
    {
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.GET);
        query.setPath(path);
        query.start(() -> callback.onComplete(query.errorString.equals(SQError.NoErr)
                ?CustomGson.get().fromJson(query.response.toString(),type):null,query.errorString));
    }
}
