package driver.insoftdev.androidpassenger.managers;

import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.model.Account;
import driver.insoftdev.androidpassenger.model.Client;
import driver.insoftdev.androidpassenger.model.DriverProfile;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.TravelService;
import driver.insoftdev.androidpassenger.serverQuery.SQGetBookingsPaged;
import driver.insoftdev.androidpassenger.serverQuery.base.LoginCredentials;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;
import driver.insoftdev.androidpassenger.serverQuery.base.gsonUtils.CustomGson;

import com.google.gson.reflect.TypeToken;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

// the signed-in client's session and account
public class AccountManager
{
    public interface LoginCallback
    {
        void onComplete(Client client,String errorString,SQError serverError);
    }

    public interface AccountCallback
    {
        void onComplete(Account account,String errorString);
    }

    private static final AccountManager instance=new AccountManager();
    public Client client;
    // the company's notice to its clients, shown at start
    public String notice;
    // the services the client may book, from the login
    public List<TravelService> travelServices=new ArrayList<>();
    // the free drivers around, pushed by the server (SNotificationManager)
    public List<DriverProfile> nearbyDrivers=new ArrayList<>();

    public static AccountManager getInstance()
    {
        return instance;
    }

    public boolean isLogged()
    {
        return client!=null;
    }

    // fetches the company settings, then signs in; the credentials are saved so the next start signs in by itself
    public void login(LoginCredentials credentials,boolean fingerprint,LoginCallback callback)
    {
        AppSettings.getInstance().fetchSettings(settingsError ->
        {
            if(!settingsError.equals(SQError.NoErr))
            {
                callback.onComplete(null,settingsError,SQError.fromMessage(settingsError));
                return;
            }
            ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.POST);
            query.setPath("client/login");
            try
            {
                query.setPostJson(credentials.toJson());
            }
            catch(JSONException e)
            {
                callback.onComplete(null,e.getMessage(),SQError.fromMessage(e.getMessage()));
                return;
            }
            query.start(() ->
            {
                if(!query.errorString.equals(SQError.NoErr))
                {
                    callback.onComplete(null,query.errorString,query.error);
                    return;
                }
                client=CustomGson.get().fromJson(query.response.optJSONObject("client").toString(),Client.class);
                notice=query.response.optString("notice",null);
                travelServices=CustomGson.get().fromJson(String.valueOf(query.response.optJSONArray("travel_services")),
                        new TypeToken<List<TravelService>>(){}.getType());
                DefaultsManager.saveCredentials(credentials);
                DefaultsManager.writeStringToFile(fingerprint?"fingerprint":"email","CSFancyFingerprint");
                NotificationCenter.postNotification(NotificationCenter.CSNotificationAccountManagerLogin);
                callback.onComplete(client,SQError.NoErr,null);
            });
        });
    }

    public void logout()
    {
        client=null;
        notice=null;
        DefaultsManager.saveCredentials(null);
        NotificationCenter.postNotification(NotificationCenter.CSNotificationAccountManagerLogout);
    }

    public void getAccount(Integer id_account,AccountCallback callback)
    {
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.GET);
        query.setPath("account/"+id_account);
        query.start(() -> callback.onComplete(query.errorString.equals(SQError.NoErr)
                ?CustomGson.get().fromJson(query.response.toString(),Account.class):null,query.errorString));
    }

    public TravelService getTravelService(Integer id_service)
    {
        for(TravelService service:travelServices)
        {
            if(service.id_service.equals(id_service)) return service;
        }
        return null;
    }

    public List<DriverProfile> getAvailableNearbyDrivers()
    {
        return nearbyDrivers;
    }

    // booking history
    public void getAllocatedBookings(int page,SQGetBookingsPaged.BookingsPagingCallback callback)
    {
        SQGetBookingsPaged.fetch(SQGetBookingsPaged.Allocated,page,callback);
    }

    public void getUnallocatedBookings(int page,SQGetBookingsPaged.BookingsPagingCallback callback)
    {
        SQGetBookingsPaged.fetch(SQGetBookingsPaged.Unallocated,page,callback);
    }

    public void getDoneBookings(int page,SQGetBookingsPaged.BookingsPagingCallback callback)
    {
        SQGetBookingsPaged.fetch(SQGetBookingsPaged.Done,page,callback);
    }

    // tells the driver the passenger waits at the pickup
    public void readyForPickup(Booking_Obj booking,StringCallback callback)
    {
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.POST);
        query.setPath("booking/"+booking.Booking.id_booking+"/ready_for_pickup");
        query.start(() -> callback.onComplete(query.errorString));
    }
}
