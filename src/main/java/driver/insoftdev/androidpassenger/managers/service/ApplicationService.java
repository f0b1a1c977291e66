/*
 * A bound service whose binder hands back the service object itself, so in-process callers can
 * call startLocationClient directly. Fixes from the GPS and network providers arrive on the main
 * thread, go to GPSManager and trigger an address lookup. onDestroy removes the listener, which
 * stops both providers.
 */
package driver.insoftdev.androidpassenger.managers.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import driver.insoftdev.androidpassenger.managers.GPSManager;

// the app's bound service: hosts the location client that feeds GPSManager
public class ApplicationService extends Service
{
    public static ApplicationService sharedInstance;

    /**
     * The same binder is returned for every bind.
     */
    private final IBinder binder=new LocalBinder();
    // each fix asks for the device's address too: GPSManager geocodes again after a move of 25 m and posts the new address
    private final LocationListener locationListener=location ->
    {
        GPSManager.getInstance().locationUpdated(location);
        // The address lookup runs only once GPSManager holds a device location.
        if(GPSManager.lastKnownDeviceLocation!=null) GPSManager.getInstance().fetchCurrentAddress(null);
    };

    public class LocalBinder extends Binder
    {
        public ApplicationService getService()
        {
            return ApplicationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    // callers check the location permissions first; a second call renews the same listener's requests
    @SuppressLint("MissingPermission")
    public void startLocationClient()
    {
        LocationManager locationManager=(LocationManager)getSystemService(LOCATION_SERVICE);
        // Only providers the device has are requested, so a device without GPS gets network fixes
        // alone.
        for(String provider:new String[]{LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER})
        {
            // Updates come at most every 5,000 ms and only after a move of 10 m, with callbacks on
            // the main looper.
            if(locationManager.getAllProviders().contains(provider))
                locationManager.requestLocationUpdates(provider,5000,10,locationListener,Looper.getMainLooper());
        }
    }

    /**
     * Removing the one shared listener stops the updates from both providers.
     */
    @Override
    public void onDestroy()
    {
        ((LocationManager)getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
        super.onDestroy();
    }
}
