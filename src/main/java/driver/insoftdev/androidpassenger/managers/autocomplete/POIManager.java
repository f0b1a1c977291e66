/*
 * Turns coordinates into an address, and text into candidate places, using Android's Geocoder.
 * geocode and search both go through lookup, which runs the given Geocoder call on a new thread.
 * lookup maps each Address that has at least one address line into a RouteCheckpoint and posts the
 * list and an error string back to the main looper. An empty result comes back with "No address
 * found", a thrown exception with its message, and a non-empty list with SQError.NoErr.
 */
package driver.insoftdev.androidpassenger.managers.autocomplete;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.ArrayList;
import java.util.List;

// addresses of places, from the device's geocoder
public class POIManager
{
    public interface GeocodeCallback
    {
        // address is null on failure
        void onComplete(String address,String errorString);
    }

    public interface SearchCallback
    {
        void onComplete(List<RouteCheckpoint> places,String errorString);
    }

    private interface Lookup
    {
        List<Address> find(Geocoder geocoder) throws Exception;
    }

    public static void geocode(Location location,GeocodeCallback callback)
    {
        // Asks for a single result and passes on only the first place's address, or null when none
        // came back.
        lookup(geocoder -> geocoder.getFromLocation(location.getLatitude(),location.getLongitude(),1),(places,errorString) ->
                callback.onComplete(places.isEmpty()?null:places.get(0).address,errorString));
    }

    // forward geocoding: the places whose address matches the text
    public static void search(String text,SearchCallback callback)
    {
        // At most 10 matches are requested.
        lookup(geocoder -> geocoder.getFromLocationName(text,10),callback);
    }

    // the geocoder blocks, so it runs on its own thread; the answer comes on the UI thread
    private static void lookup(Lookup lookup,SearchCallback callback)
    {
        Geocoder geocoder=new Geocoder(AppSettings.getDefaultContext());
        Handler mainHandler=new Handler(Looper.getMainLooper());
        new Thread(() ->
        {
            List<RouteCheckpoint> places=new ArrayList<>();
            String errorString="No address found";
            try
            {
                List<Address> addresses=lookup.find(geocoder);
                // A null result is handled like an empty one.
                for(Address address:addresses==null?new ArrayList<Address>():addresses)
                {
                    // A negative index means the Address has no lines and so no text to show, so
                    // it is skipped.
                    if(address.getMaxAddressLineIndex()<0) continue;
                    RouteCheckpoint place=new RouteCheckpoint();
                    place.address=address.getAddressLine(0);
                    // Without coordinates the place keeps RouteCheckpoint's default lat and lng.
                    if(address.hasLatitude() && address.hasLongitude())
                    {
                        place.lat=address.getLatitude();
                        place.lng=address.getLongitude();
                    }
                    places.add(place);
                }
                if(!places.isEmpty()) errorString=SQError.NoErr;
            }
            catch(Exception e)
            {
                // The exception's message may itself be null.
                errorString=e.getMessage();
            }
            // Copied into an effectively final variable so the posted lambda can capture it.
            String error=errorString;
            mainHandler.post(() -> callback.onComplete(places,error));
        }).start();
    }
}
