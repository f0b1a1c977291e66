/*
 * Caches the device's last location and its geocoded address in static fields and answers location
 * and address requests from that cache. When no location is known yet, callbacks are queued and a
 * ten-second timeout starts. locationUpdated stores the new fix, passes it to queued location
 * callbacks and geocodes once for all queued address callbacks. If no fix arrives before the
 * timeout, each non-null queued callback gets a failure message instead. A logout notification
 * clears the stored location and geocode point, so later requests queue again.
 */
package driver.insoftdev.androidpassenger.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.CountDownTimer;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.autocomplete.POIManager;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.ArrayList;
import java.util.List;

public class GPSManager {
    public static List<GPSCallback> fetchedCurrentLocationCallbacks = new ArrayList<GPSCallback>();
    public static List<GPSAddressCallback> fetchedCurrentAddreessCallbacks = new ArrayList<GPSAddressCallback>();
    /**
     * Built eagerly while INSTANCE is still null, so the constructor's guard passes only for this
     * first construction.
     */
    public static GPSManager INSTANCE = new GPSManager();
    public static String lastKnownDeviceAddress;
    public static android.location.Location lastKnownDeviceLocation;

    /**
     * Location whose geocode produced lastKnownDeviceAddress; fetchCurrentAddress measures the
     * current fix against it to decide whether the cached address can be reused.
     */
    public static Location lastGeocodeLocation;

    /**
     * One timeout shared by both queues; null means no timeout is pending.
     */
    private CountDownTimer fetchCurrentLocationDetailsTimeoutTimer;

    private GPSManager() {
        if (INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }

        init();
    }

    public static GPSManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        setNotificationListeners();
    }

    /**
     * Falls back to an empty address and 0,0 coordinates when nothing has been recorded.
     */
    public RouteCheckpoint currentCheckpoint() {
        RouteCheckpoint currentCheckpoint = new RouteCheckpoint();

        currentCheckpoint.address = lastKnownDeviceAddress != null ? lastKnownDeviceAddress : "";
        currentCheckpoint.lat = lastKnownDeviceLocation != null ? lastKnownDeviceLocation.getLatitude() : 0;
        currentCheckpoint.lng = lastKnownDeviceLocation != null ? lastKnownDeviceLocation.getLongitude() : 0;

        return currentCheckpoint;
    }

    /**
     * Fallback order: geocoded address, then the raw Location text, then the localized "unknown"
     * string.
     */
    public static String getLastDeviceAddress() {
        if (lastKnownDeviceAddress != null)
            return lastKnownDeviceAddress;

        if (lastKnownDeviceLocation != null)
            return lastKnownDeviceLocation.toString();

        return Localization.capitalizedSentence(R.string.unknown);
    }

    // Current address/location
    public void fetchCurrentLocation(final GPSCallback completionBlock) {
        // Current location is fetched
        if (lastKnownDeviceLocation != null) {
            // Answered synchronously on the caller's thread without touching the queue.
            completionBlock.onComplete(lastKnownDeviceLocation, SQError.NoErr);
        } else {
            // Current location not found, add to queue
            fetchedCurrentLocationCallbacks.add(completionBlock);
            // Starts a timer only if none is running, so all requests share the first deadline;
            // requests made at 0 s and 8 s both fail at 10 s.
            scheduleCurrentGPSDetailsFetchTimeout();
        }
    }

    public void fetchCurrentAddress(final GPSAddressCallback completionBlock) {
        // Current location is fetched
        if (lastKnownDeviceLocation != null) {
            // Cached address is reused while the device stays within 25 m of the last geocoded location
            Double distanceThreshold = 25d;
            // distanceTo is in metres: a 10 m move reuses the cached address, a 30 m move geocodes
            // again.
            if (lastGeocodeLocation != null && lastGeocodeLocation.distanceTo(lastKnownDeviceLocation) < distanceThreshold) {
                if (completionBlock != null) {
                    completionBlock.onComplete(lastKnownDeviceLocation, lastKnownDeviceAddress, SQError.NoErr);
                }
            } else {
                // Local snapshot, so the lambda records and reports the location that was actually
                // geocoded even if the static field changes before the result arrives.
                final Location lastKnownDeviceLocation = GPSManager.lastKnownDeviceLocation;
                POIManager.geocode(lastKnownDeviceLocation, (address, errorString) -> {
                	// A failed geocode falls back to getLastDeviceAddress, and the callback still
                	// receives SQError.NoErr.
                	if (address == null) address = getLastDeviceAddress();
                	lastKnownDeviceAddress = address;
                	lastGeocodeLocation = lastKnownDeviceLocation;

                	if (completionBlock != null)
                    	completionBlock.onComplete(lastKnownDeviceLocation, address, SQError.NoErr);

                	NotificationCenter.postNotification(NotificationCenter.CSNotificationGPSManagerNewAddress, lastKnownDeviceAddress);
                });
            }
        } else {
            // Current location not found, add to queue
        	fetchedCurrentAddreessCallbacks.add(completionBlock);
            // Address requests share the location requests' timeout.
            scheduleCurrentGPSDetailsFetchTimeout();
        }
    }

    private void scheduleCurrentGPSDetailsFetchTimeout() {
        // Posted to the UI thread because CountDownTimer needs a Looper thread; this also runs the
        // null check and the timer creation on that one thread.
        AppSettings.getDefaultActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fetchCurrentLocationDetailsTimeoutTimer == null) {
                    // 10 s total with 1 s ticks; the ticks do nothing and only onFinish matters.
                    fetchCurrentLocationDetailsTimeoutTimer = new CountDownTimer(10 * 1000, 1 * 1000) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            fetchCurrentGPSDetailsTimeout();
                        }
                    };

                    fetchCurrentLocationDetailsTimeoutTimer.start();
                }
            }
        });
    }

    /**
     * Failure reaches callers as a null location, plus a null address for address callbacks, with
     * the localized message in the error argument.
     */
    private void fetchCurrentGPSDetailsTimeout() {
        for (GPSAddressCallback callback : fetchedCurrentAddreessCallbacks) {
            if (callback != null)
                callback.onComplete(null, null, Localization.capitalizedSentence(R.string.get_device_location_failed));
        }

        for (GPSCallback callback : fetchedCurrentLocationCallbacks) {
            if (callback != null)
                callback.onComplete(null, Localization.capitalizedSentence(R.string.get_device_location_failed));
        }

        if (fetchCurrentLocationDetailsTimeoutTimer != null) {
            fetchCurrentLocationDetailsTimeoutTimer.cancel();
            fetchCurrentLocationDetailsTimeoutTimer = null;
        }

        // Cleared only after every callback has been notified.
        fetchedCurrentAddreessCallbacks.clear();
        fetchedCurrentLocationCallbacks.clear();

        if (fetchCurrentLocationDetailsTimeoutTimer != null) {
            fetchCurrentLocationDetailsTimeoutTimer.cancel();
            fetchCurrentLocationDetailsTimeoutTimer = null;
        }
    }

    private void finishFetchingCurrentGPSDetails() {
        // Cancelled first so the timeout cannot later report failure to requests this fix already
        // answers.
        if (fetchCurrentLocationDetailsTimeoutTimer != null) {
            fetchCurrentLocationDetailsTimeoutTimer.cancel();
            fetchCurrentLocationDetailsTimeoutTimer = null;
        }

        for (GPSCallback callback : fetchedCurrentLocationCallbacks) {
            if (callback != null)
                callback.onComplete(lastKnownDeviceLocation, SQError.NoErr);
        }

        fetchedCurrentLocationCallbacks.clear();


        final Location lastKnownDeviceLocation = GPSManager.lastKnownDeviceLocation;
        // Geocodes only when address callbacks are waiting; they stay queued until the result
        // arrives, so any added in the meantime also receive this result.
        if (fetchedCurrentAddreessCallbacks.size() > 0) {
            POIManager.geocode(lastKnownDeviceLocation, (address, errorString) -> {
            	if (address == null) address = getLastDeviceAddress();
            	lastKnownDeviceAddress = address;
            	lastGeocodeLocation = lastKnownDeviceLocation;

                for (GPSAddressCallback callback : fetchedCurrentAddreessCallbacks) {
                	if (callback != null)
                    	callback.onComplete(lastKnownDeviceLocation, address, SQError.NoErr);
                }
                fetchedCurrentAddreessCallbacks.clear();

                NotificationCenter.postNotification(NotificationCenter.CSNotificationGPSManagerNewAddress, lastKnownDeviceAddress);
            });
        }
    }

    // Listeners
    public void locationUpdated(Location location) {
        // Fixes are ignored while logged out, so the cache stays empty and requests keep queueing.
        if (!AccountManager.getInstance().isLogged()) return;

        lastKnownDeviceLocation = location;
        finishFetchingCurrentGPSDetails();
    }

    /**
     * Only the location and geocode point are cleared; the address string stays, so
     * getLastDeviceAddress can still return it.
     */
    public void onLogout() {
        lastKnownDeviceLocation = null;
        lastGeocodeLocation = null;
    }

    public void onLogin() {
    }

    /**
     * Registered once, from the constructor by way of init.
     */
    private void setNotificationListeners() {
        BroadcastReceiver onLoginReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
              onLogin();
          }
        };

        BroadcastReceiver onLogoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLogout();
            }
        };

        NotificationCenter.registerReceiver(onLoginReceiver, NotificationCenter.CSNotificationAccountManagerLogin);
        NotificationCenter.registerReceiver(onLogoutReceiver, NotificationCenter.CSNotificationAccountManagerLogout);
    }

    // Callbacks
    public interface GPSAddressCallback {
        /**
         * errorString is SQError.NoErr on success and a localized message on timeout, when
         * location and address are null.
         */
        void onComplete(Location location, String address, String errorString);
    }

    public interface GPSCallback {
        void onComplete(Location location, String errorString);
    }
}
