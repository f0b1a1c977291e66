package driver.insoftdev.androidpassenger.managers;

import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.model.Account;
import driver.insoftdev.androidpassenger.model.Client;
import driver.insoftdev.androidpassenger.model.DriverProfile;
import driver.insoftdev.androidpassenger.model.booking.TravelService;
import driver.insoftdev.androidpassenger.model.voucher.Voucher;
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

    // vouchers and wallet
    public interface BalanceCallback
    {
        void onComplete(Double balance,String errorString);
    }

    // the primary voucher (the first valid one) goes on the booking being made
    public void checkActiveVoucher()
    {
        Integer id_voucher=null;
        for(Voucher voucher:DefaultsManager.getVouchers())
        {
            if(voucher.isValidVoucher())
            {
                id_voucher=voucher.id_voucher;
                break;
            }
        }
        BookingManager.getInstance().bookingObj.Booking.id_voucher=id_voucher;
    }

    public Voucher getVoucher(Integer id_voucher)
    {
        for(Voucher voucher:DefaultsManager.getVouchers())
        {
            if(voucher.id_voucher.equals(id_voucher)) return voucher;
        }
        return null;
    }

    // a new voucher becomes the primary one
    public void addVoucher(Voucher voucher)
    {
        storeVoucher(voucher,true,true);
    }

    public void deactivateVoucher(Voucher voucher)
    {
        storeVoucher(voucher,false,false);
    }

    public void setPrimaryVoucher(Voucher voucher)
    {
        storeVoucher(voucher,true,true);
    }

    public void reactivateVoucher(Voucher voucher)
    {
        storeVoucher(voucher,true,false);
    }

    // stores the voucher in its place, or first when primary (a new one goes last otherwise)
    private void storeVoucher(Voucher voucher,boolean active,boolean primary)
    {
        ArrayList<Voucher> vouchers=DefaultsManager.getVouchers();
        int index=vouchers.size();
        for(int i=0;i<vouchers.size();i++)
        {
            if(vouchers.get(i).id_voucher.equals(voucher.id_voucher)) index=i;
        }
        if(index<vouchers.size()) vouchers.remove(index);
        voucher.active=active;
        vouchers.add(primary?0:index,voucher);
        DefaultsManager.saveVouchers(vouchers);
        checkActiveVoucher();
        NotificationCenter.postNotification(NotificationCenter.CSVouchersUpdated);
    }

    // the client's wallet balance from the server; client.wallet follows it
    public void fetchBalance(BalanceCallback callback)
    {
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.GET);
        query.setPath("client/"+client.id_client+"/balance");
        query.start(() ->
        {
            if(query.errorString.equals(SQError.NoErr)) client.wallet=query.response.optDouble("balance");
            callback.onComplete(query.errorString.equals(SQError.NoErr)?client.wallet:null,query.errorString);
        });
    }
}
