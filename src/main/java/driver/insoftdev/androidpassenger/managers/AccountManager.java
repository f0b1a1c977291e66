/*
 * Keeps the signed-in client and the data that arrives with the login in one process-wide
 * instance, and wraps the server calls that read or change them. login fetches the app settings
 * first and only then posts the credentials; its answer fills client, notice, travel services,
 * credit cards and the favorites manager's server addresses, then saves the credentials and posts
 * a login notification. Most other calls build their path from client.id_client, so they need a
 * completed login first. Vouchers are kept in DefaultsManager's storage, and every voucher change
 * picks the booking's voucher again.
 */
package driver.insoftdev.androidpassenger.managers;

import driver.insoftdev.androidpassenger.interfaces.CreditCardCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.BoolCallback;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.model.mapData.FavoriteAddress;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.model.Account;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.model.DriverProfile;
import driver.insoftdev.androidpassenger.model.booking.TravelService;
import driver.insoftdev.androidpassenger.model.payment.CardDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.LoginCredentials;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;
import driver.insoftdev.androidpassenger.serverQuery.base.gsonUtils.CustomGson;

import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.model.voucher.Voucher;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.SQGetBookingsPaged;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleMultiInputDialog;
import java.util.Arrays;
import java.util.Collections;

// the signed-in client's session and account
public class AccountManager
{
    /**
     * On success the callback gets the client, SQError.NoErr and a null server error; on failure
     * it gets a null client, the message and an SQError.
     */
    public interface LoginCallback
    {
        void onComplete(Client client,String errorString,SQError serverError);
    }

    /**
     * Gets the fetched account, or null with the error string when the query failed.
     */
    public interface AccountCallback
    {
        void onComplete(Account account,String errorString);
    }

    /**
     * Created once when the class loads; all state below is shared through it.
     */
    private static final AccountManager instance=new AccountManager();
    /**
     * Null until a login succeeds and again after logout; isLogged tests exactly this.
     */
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
        // Settings come first: if fetching them fails, the login ends before any credentials are
        // sent, and an SQError is built from that message.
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
                // If the credentials cannot be turned into JSON, the callback gets the exception
                // message and the query is never started.
                query.setPostJson(credentials.toJson());
            }
            catch(JSONException e)
            {
                callback.onComplete(null,e.getMessage(),SQError.fromMessage(e.getMessage()));
                return;
            }
            // Runs when the server answers; any error string other than NoErr is passed on with
            // the query's own SQError, and nothing is stored.
            query.start(() ->
            {
                if(!query.errorString.equals(SQError.NoErr))
                {
                    callback.onComplete(null,query.errorString,query.error);
                    return;
                }
                client=CustomGson.get().fromJson(query.response.optJSONObject("client").toString(),Client.class);
                // isNull is checked first so that a missing or JSON-null notice stays a Java null
                // rather than becoming a string.
                notice=query.response.isNull("notice")?null:query.response.optString("notice");
                // A missing array becomes the text "null" through String.valueOf, which Gson reads
                // as a null list.
                travelServices=CustomGson.get().fromJson(String.valueOf(query.response.optJSONArray("travel_services")),
                        new TypeToken<List<TravelService>>(){}.getType());
                setCreditCards(query.response.optJSONArray("credit_cards"));
                FavoritesManager.getInstance().favoriteAddressesServer=CustomGson.get().fromJson(String.valueOf(
                        query.response.optJSONArray("favorite_addresses")),new TypeToken<List<FavoriteAddress>>(){}.getType());
                // Credentials are saved only after a full success, so the next start signs in with
                // ones that worked; the file records whether a fingerprint or an e-mail was used.
                DefaultsManager.saveCredentials(credentials);
                DefaultsManager.writeStringToFile(fingerprint?"fingerprint":"email","CSFancyFingerprint");
                // Observers hear of the login before the caller's callback runs.
                NotificationCenter.postNotification(NotificationCenter.CSNotificationAccountManagerLogin);
                callback.onComplete(client,SQError.NoErr,null);
            });
        });
    }

    public void logout()
    {
        // Only client and notice are cleared; travel services, cards and nearby drivers keep their
        // values until the next login replaces them.
        client=null;
        notice=null;
        // Clearing the saved credentials stops the next start from signing in by itself.
        DefaultsManager.saveCredentials(null);
        NotificationCenter.postNotification(NotificationCenter.CSNotificationAccountManagerLogout);
    }

    public void getAccount(Integer id_account,AccountCallback callback)
    {
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.GET);
        query.setPath("account/"+id_account);
        // On success the whole response is parsed as an Account; otherwise null goes back with the
        // error string.
        query.start(() -> callback.onComplete(query.errorString.equals(SQError.NoErr)
                ?CustomGson.get().fromJson(query.response.toString(),Account.class):null,query.errorString));
    }

    public TravelService getTravelService(Integer id_service)
    {
        // Linear search by id; for example, asking for id 7 when the login brought services 3 and
        // 5 returns null.
        for(TravelService service:travelServices)
        {
            if(service.id_service.equals(id_service)) return service;
        }
        return null;
    }

    public List<DriverProfile> getAvailableNearbyDrivers()
    {
        // Returns the shared list itself, not a copy.
        return nearbyDrivers;
    }

    // credit cards: the server answers each change with all of the client's cards, which replace the list here
    public List<CardDetails> creditCards=new ArrayList<>();

    private void setCreditCards(JSONArray cards)
    {
        // Called on login and after each successful card change; the old entries are dropped, not
        // merged.
        creditCards=CustomGson.get().fromJson(String.valueOf(cards),new TypeToken<List<CardDetails>>(){}.getType());
    }

    /**
     * Shared by the add, delete and activate calls, with path appended after client/{id}/cards: ""
     * targets the collection and "/12/active" targets card 12. The card list is refreshed only on
     * success, but the raw response goes to the callback either way.
     */
    private void creditCardQuery(int method,String path,JSONObject body,ObjectCallback callback)
    {
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),method);
        query.setPath("client/"+client.id_client+"/cards"+path);
        query.setPostJson(body);
        query.start(() ->
        {
            if(query.errorString.equals(SQError.NoErr)) setCreditCards(query.response.optJSONArray("cards"));
            callback.onComplete(query.response,query.errorString);
        });
    }

    public CardDetails getActiveCreditCard()
    {
        for(CardDetails card:creditCards)
        {
            // The first card whose active flag equals 1 wins; a null flag counts as inactive, and
            // null comes back when no card is active.
            if(card.active!=null && card.active==1) return card;
        }
        return null;
    }

    // the new card becomes the active one
    public void addCreditCard(CardDetails card,CreditCardCallback callback)
    {
        JSONObject body=null;
        try
        {
            // If the Gson output cannot be read as a JSONObject, body stays null and the request
            // is sent with that null body.
            body=new JSONObject(CustomGson.get().toJson(card));
        }
        catch(JSONException ignored){}
        // On success the response is cast back to a JSONObject and its card entry is parsed; on
        // failure the card passed on is null.
        creditCardQuery(ServerQuery.POST,"",body,(response,error) -> callback.onComplete(error.equals(SQError.NoErr)
                ?CustomGson.get().fromJson(((JSONObject)response).optJSONObject("card").toString(),CardDetails.class):null,error));
    }

    public void deleteCreditCard(Integer id_card,StringCallback callback)
    {
        // Only the error string reaches the caller; by then creditCards already holds the
        // refreshed list.
        creditCardQuery(ServerQuery.DELETE,"/"+id_card,null,(response,error) -> callback.onComplete(error));
    }

    public void setActiveCreditCard(Integer id_card,StringCallback callback)
    {
        creditCardQuery(ServerQuery.PUT,"/"+id_card+"/active",null,(response,error) -> callback.onComplete(error));
    }

    // profile
    // saves the client's data (a password only when set); the saved sign-in follows a new e-mail or password
    public void updateClientAccount(Client clientData,ObjectCallback callback)
    {
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.PUT);
        query.setPath("client/"+clientData.id_client);
        try
        {
            query.setPostJson(new JSONObject(CustomGson.get().toJson(clientData)));
        }
        catch(JSONException e)
        {
            callback.onComplete(null,e.getMessage());
            return;
        }
        query.start(() ->
        {
            if(query.errorString.equals(SQError.NoErr))
            {
                // The server's answer replaces the held client, so the saved sign-in copies the
                // e-mail the server kept.
                client=CustomGson.get().fromJson(query.response.toString(),Client.class);
                LoginCredentials credentials=DefaultsManager.getSavedCredentials();
                // Only e-mail sign-ins are updated, and the password is changed only when the data
                // sent carried one, so a profile edit without a password keeps the old one.
                if(credentials!=null && credentials.type.equals(LoginCredentials.TypeEmail))
                {
                    credentials.email=client.email;
                    if(clientData.password!=null) credentials.password=clientData.password;
                    DefaultsManager.saveCredentials(credentials);
                }
            }
            callback.onComplete(query.response,query.errorString);
        });
    }

    // asks the server to send the account's confirmation by SMS and/or e-mail, as the settings enable; true when sent
    public void confirmClientAccount(BoolCallback callback)
    {
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.POST);
        query.setPath("client/"+client.id_client+"/confirm");
        try
        {
            // Both flags come from the app settings, telling the server which channels are
            // enabled.
            query.setPostJson(new JSONObject().put("sms",AppSettings.getInstance().CSEnableSMSConfirmation)
                    .put("email",AppSettings.getInstance().CSEnableEmailConfirmation));
        }
        catch(JSONException ignored){}
        query.start(() ->
        {
            // The user is told of the outcome either way, before the callback gets true or false.
            boolean sent=query.errorString.equals(SQError.NoErr);
            if(sent) GlobalNotifier.displaySuccessMessage(Localization.capitalizedSentence(R.string.confirmation_sent));
            else GlobalNotifier.displayUserMessage(query.errorString);
            callback.onComplete(sent);
        });
    }

    // vouchers and wallet
    public interface BalanceCallback
    {
        /**
         * Gets the balance on success, or null with the error string otherwise.
         */
        void onComplete(Double balance,String errorString);
    }

    // the primary voucher (the first valid one) goes on the booking being made
    public void checkActiveVoucher()
    {
        // Vouchers are scanned in stored order, so the one at index 0 wins when it is valid; when
        // none is valid, the null clears the booking's voucher.
        Integer id_voucher=null;
        for(Voucher voucher:DefaultsManager.getVouchers())
        {
            if(voucher.isValidVoucher())
            {
                id_voucher=voucher.id_voucher;
                break;
            }
        }
        // Writes straight into the booking being made, which BookingManager holds.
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
        // The voucher keeps its place in the list but is marked inactive.
        storeVoucher(voucher,false,false);
    }

    public void setPrimaryVoucher(Voucher voucher)
    {
        storeVoucher(voucher,true,true);
    }

    public void reactivateVoucher(Voucher voucher)
    {
        // The voucher is active again but stays where it was, so it becomes the booking's voucher
        // only if it is the first valid one.
        storeVoucher(voucher,true,false);
    }

    // stores the voucher in its place, or first when primary (a new one goes last otherwise)
    private void storeVoucher(Voucher voucher,boolean active,boolean primary)
    {
        ArrayList<Voucher> vouchers=DefaultsManager.getVouchers();
        // index starts at size, meaning not found; a match sets it to that voucher's position, and
        // the last match wins if ids repeat.
        int index=vouchers.size();
        for(int i=0;i<vouchers.size();i++)
        {
            if(vouchers.get(i).id_voucher.equals(voucher.id_voucher)) index=i;
        }
        // Removing before adding keeps one entry per id, and a voucher that is not primary goes
        // back to its old position. Example: with A, B, C, reactivating B gives index 1 and B
        // returns to place 1; making B primary puts it at 0, giving B, A, C.
        if(index<vouchers.size()) vouchers.remove(index);
        voucher.active=active;
        vouchers.add(primary?0:index,voucher);
        DefaultsManager.saveVouchers(vouchers);
        // The booking's voucher is picked again from the new order before listeners hear of the
        // change.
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
            // client.wallet changes only on success, and the callback reads it back so both agree;
            // a missing balance field gives NaN from optDouble.
            if(query.errorString.equals(SQError.NoErr)) client.wallet=query.response.optDouble("balance");
            callback.onComplete(query.errorString.equals(SQError.NoErr)?client.wallet:null,query.errorString);
        });
    }

    // booking history
    public void getAllocatedBookings(int page,SQGetBookingsPaged.BookingsPagingCallback callback)
    {
        // Each list is one page from SQGetBookingsPaged, chosen by the constant passed.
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
        // Only the error string goes back; the response body is not read.
        query.start(() -> callback.onComplete(query.errorString));
    }

    // account payments: asks for the client's account PIN; NoErr when it matches
    public void validateAccountPin(StringCallback callback)
    {
        // The PIN is compared with the one held on the client, with no server call.
        new SimpleMultiInputDialog(Localization.capitalizedSentence(R.string.payment),Localization.capitalizedSentence(R.string.security),
                Arrays.asList(Localization.capitalizedSentence(R.string.ok),Localization.capitalizedSentence(R.string.cancel)),
                Collections.singletonList(Localization.capitalizedSentence(R.string.security_label))).show((index,values) ->
        {
            // Button 0 is OK; any other index returns the cancel message, and a missing client or
            // PIN fails as an invalid value.
            if(index!=0) callback.onComplete(Localization.capitalizedSentence(R.string.you_cancelled));
            else if(client!=null && client.pin!=null && client.pin.equals(values.get(0))) callback.onComplete(SQError.NoErr);
            else callback.onComplete(Localization.capitalizedSentence(R.string.invalid_value));
        });
    }
}
