package driver.insoftdev.androidpassenger.managers.notification;

import android.os.Handler;
import android.os.Looper;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.DriverProfile;
import driver.insoftdev.androidpassenger.model.NotificationTemplate;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.gsonUtils.CustomGson;

import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.socket.client.IO;
import io.socket.client.Socket;

// the server's push over Socket.IO: each push about a booking is posted on NotificationCenter under its template
// name; the automatic-dispatch listener waits for the driver who takes one booking
public class SNotificationManager
{
    public interface ADDriverCallback
    {
        void onComplete(boolean success,Integer id_driver_to_car,String notificationName);
    }

    private static final SNotificationManager instance=new SNotificationManager();
    private static final List<String> driverTemplates=Arrays.asList(NotificationTemplate.ScreenConfirm,
            NotificationTemplate.ScreenDOW,NotificationTemplate.ScreenDAP,NotificationTemplate.ScreenPOB);
    private final Handler mainHandler=new Handler(Looper.getMainLooper());
    private final NotificationObserver notificationObserver=new NotificationObserver();
    private Socket socket;
    private ADDriverCallback adCallback;
    private Integer adBookingId;

    public static SNotificationManager getInstance()
    {
        return instance;
    }

    // connects as the signed-in client, until logout
    public void initSocketIO()
    {
        if(socket!=null) return;
        IO.Options options=new IO.Options();
        options.auth=Collections.singletonMap("id_client",String.valueOf(AccountManager.getInstance().client.id_client));
        socket=IO.socket(java.net.URI.create(AppSettings.getDefaultContext().getString(R.string.server_url)),options);
        socket.on("notification",args -> mainHandler.post(() -> received((JSONObject)args[0])));
        socket.on("nearby_drivers",args -> mainHandler.post(() -> AccountManager.getInstance().nearbyDrivers=
                CustomGson.get().fromJson(args[0].toString(),new TypeToken<List<DriverProfile>>(){}.getType())));
        socket.connect();
        notificationObserver.registerNotification(NotificationCenter.CSNotificationAccountManagerLogout,() ->
        {
            notificationObserver.unregisterNotifications();
            socket.disconnect();
            socket=null;
            return null;
        });
    }

    private void received(JSONObject push)
    {
        String name=push.optString("template_name");
        NotificationCenter.postNotification(name,push.toString());
        if(adCallback==null || adBookingId==null || adBookingId!=push.optInt("id_booking")) return;
        ADDriverCallback callback=adCallback;
        if(driverTemplates.contains(name))
        {
            disableADListener();
            callback.onComplete(true,push.optInt("id_driver_to_car"),name);
        }
        else if(name.equals(NotificationTemplate.SMSCancelled))
        {
            disableADListener();
            callback.onComplete(false,null,name);
        }
    }

    // answers once: the driver who took the booking, or failure when the booking is cancelled
    public void fetchADBookingDriverForBooking(Booking_Obj booking,ADDriverCallback callback)
    {
        adCallback=callback;
        adBookingId=booking.Booking.id_booking;
    }

    // the booking as posted, with its id
    public void updateADBooking(Booking_Obj booking)
    {
        adBookingId=booking.Booking.id_booking;
    }

    public void disableADListener()
    {
        adCallback=null;
        adBookingId=null;
    }
}
