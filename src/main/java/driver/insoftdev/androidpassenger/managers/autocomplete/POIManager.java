package driver.insoftdev.androidpassenger.managers.autocomplete;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.List;

// addresses of places, from the device's geocoder
public class POIManager
{
    public interface GeocodeCallback
    {
        // address is null on failure
        void onComplete(String address,String errorString);
    }

    // the geocoder blocks, so it runs on its own thread; the answer comes on the UI thread
    public static void geocode(Location location,GeocodeCallback callback)
    {
        Geocoder geocoder=new Geocoder(AppSettings.getDefaultContext());
        Handler mainHandler=new Handler(Looper.getMainLooper());
        new Thread(() ->
        {
            String address=null;
            String errorString="No address found";
            try
            {
                List<Address> addresses=geocoder.getFromLocation(location.getLatitude(),location.getLongitude(),1);
                if(addresses!=null&&!addresses.isEmpty()&&addresses.get(0).getMaxAddressLineIndex()>=0)
                {
                    address=addresses.get(0).getAddressLine(0);
                    errorString=SQError.NoErr;
                }
            }
            catch(Exception e)
            {
                errorString=e.getMessage();
            }
            String foundAddress=address;
            String error=errorString;
            mainHandler.post(() -> callback.onComplete(foundAddress,error));
        }).start();
    }
}
