/*
 * Holds the company's configuration as public CS fields on a singleton, plus static references to
 * the current Activity and Context that most other managers read. initSettings must run before
 * anything calls getDefaultContext or getDefaultActivity. fetchSettings GETs "settings", builds a
 * fresh AppSettings from the response with Gson and swaps it in as the instance. It then passes
 * the new object's three payment method lists to PaymentManager before reporting the error string.
 * getADRule asks the server for one service's rule and converts it the same way.
 */
package driver.insoftdev.androidpassenger.managers.appSettings;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.model.PaymentMethod;
import driver.insoftdev.androidpassenger.managers.payment.PaymentManager;
import driver.insoftdev.androidpassenger.managers.model.BookingExtraField;
import driver.insoftdev.androidpassenger.managers.model.CustomClientField;
import driver.insoftdev.androidpassenger.model.TutorialPage;
import driver.insoftdev.androidpassenger.model.booking.ADRule;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.CustomChargeLabel;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;
import driver.insoftdev.androidpassenger.serverQuery.base.gsonUtils.CustomGson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// the company's settings, fetched from the server, and the app's current Activity and Context
public class AppSettings
{
    /**
     * Receives the rule, or null when the request failed.
     */
    public interface ADRuleCallback
    {
        void onComplete(ADRule adRule);
    }

    /**
     * Not final: fetchSettings replaces it, so code should call getInstance again after a fetch
     * instead of keeping an older reference.
     */
    private static AppSettings instance=new AppSettings();
    /**
     * Static, so Gson neither reads nor writes it and a settings fetch never replaces the stored
     * Context or Activity.
     */
    private static Context defaultContext;
    private static AppCompatActivity defaultActivity;
    public static boolean appInBackground=false;
    public static boolean appIsRunning=false;

    /**
     * Gson builds the object through its no-argument constructor, so these initial values stay as
     * defaults for keys missing from the response.
     */
    public String CSCompanyName="";
    public String CSCompanyLogoURL="";
    public String CSCompanyPhoneNumber1;
    public String CSCompanyEmail;
    public String CSLocalizationCurrencyCode="EUR";
    public String CSLocalizationCountryShort="GB";
    public String CSLocalizationDialingPrefix="+";
    public String CSPaymentAutomaticCreditStatus="";
    public boolean CSPaymentPreauthEnabled;
    public String CSPaymentPayHostID="";
    public String CSPaymentPayHostPassword="";
    public boolean CSEnableLoyaltyVoucher;
    public boolean CSTrackingEnabled;
    public boolean CSReferalEnabled;
    public boolean CSReferalVoucherForFriend;
    public String CSReferalVoucherType="";
    public Double CSReferalVoucherValue=0.0;
    public boolean CSEnableSMSConfirmation;
    public boolean CSEnableEmailConfirmation;
    public List<String> CSBookingCancelStatuses=new ArrayList<>();
    public boolean CSTutorialEnabled;
    public List<TutorialPage> CSTutorialPages=new ArrayList<>();
    public boolean CSEnableChat;
    public boolean CSWalletEnabled;
    public Double CSWalletRechargeMinValue=0.0;
    // by the keys of TravelService.custom_charges / booking_extra_fields
    public Map<String,CustomChargeLabel> CSCustomCharges=new HashMap<>();
    public Map<String,BookingExtraField> CSBookingExtraFields=new HashMap<>();
    public List<CustomClientField> CSCustomClientFields=new ArrayList<>();
    // the ways to pay: at booking, later for a booking made, and for the wallet
    public List<PaymentMethod> CSPaymentMethods=new ArrayList<>();
    public List<PaymentMethod> CSPayLaterMethods=new ArrayList<>();
    public List<PaymentMethod> CSWalletMethods=new ArrayList<>();
    // the map's tile source, by osmdroid's name
    public String CSDisplayedMap="Mapnik";

    public static AppSettings getInstance()
    {
        return instance;
    }

    public static void initSettings(Activity activity)
    {
        setDefaultActivity(activity);
        setDefaultContext(activity);
    }

    public static Context getDefaultContext()
    {
        return defaultContext;
    }

    public static void setDefaultContext(Context context)
    {
        defaultContext=context;
    }

    public static AppCompatActivity getDefaultActivity()
    {
        return defaultActivity;
    }

    public static void setDefaultActivity(Activity activity)
    {
        // Accepts only AppCompatActivity instances; any other Activity makes the cast throw
        // ClassCastException.
        defaultActivity=(AppCompatActivity)activity;
    }

    // loads the company's settings from the server into the CS fields
    public void fetchSettings(StringCallback callback)
    {
        ServerQuery query=new ServerQuery(getDefaultContext(),ServerQuery.GET);
        query.setPath("settings");
        query.start(() ->
        {
            if(query.errorString.equals(SQError.NoErr))
            {
                // Builds a whole new object rather than updating this one, so the fields of the
                // instance this method was called on keep their old values.
                instance=CustomGson.get().fromJson(query.response.toString(),AppSettings.class);
                // PaymentManager gets its lists from the new object, keeping it in step with
                // getInstance.
                PaymentManager.setPaymentMethods(instance.CSPaymentMethods);
                PaymentManager.setPayLaterMethods(instance.CSPayLaterMethods);
                PaymentManager.setWalletMethods(instance.CSWalletMethods);
            }
            // The callback runs on success and on failure alike; SQError.NoErr marks success.
            callback.onComplete(query.errorString);
        });
    }

    public CustomChargeLabel getCharge(String key)
    {
        // Gives null for a key that has no entry.
        return CSCustomCharges.get(key);
    }

    public BookingExtraField getCustomBookingField(String key)
    {
        return CSBookingExtraFields.get(key);
    }

    // the automatic-dispatch rule of the booking's service; null when it has none (a plain post)
    public void getADRule(Booking_Obj booking,ADRuleCallback callback)
    {
        ServerQuery query=new ServerQuery(getDefaultContext(),ServerQuery.GET);
        // Example: a booking whose service id is 3 asks for "ad_rule/3".
        query.setPath("ad_rule/"+booking.Booking.id_service);
        query.start(() -> callback.onComplete(query.errorString.equals(SQError.NoErr)
                ?CustomGson.get().fromJson(query.response.toString(),ADRule.class):null));
    }
}
