/*
 * Persists small app values in a private SharedPreferences file named "passenger". It stores plain
 * strings and booleans, objects turned into JSON through CustomGson, and values scoped to the
 * signed-in client by prefixing the key with the client's id. Every read and write reopens the
 * file through preferences(), so AppSettings must already hold a Context. Writes use apply, so
 * later reads in the process see the new value at once while the disk write finishes in the
 * background.
 */
package driver.insoftdev.androidpassenger.managers;

import android.content.Context;
import android.content.SharedPreferences;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.Language;
import driver.insoftdev.androidpassenger.model.voucher.Voucher;
import driver.insoftdev.androidpassenger.serverQuery.base.LoginCredentials;
import driver.insoftdev.androidpassenger.serverQuery.base.gsonUtils.CustomGson;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

// the app's persistent storage
public class DefaultsManager
{
    private static final String CredentialsKey="CSLoginCredentials";
    private static final String LanguageKey="CSLanguage";
    private static final String VouchersKey="CSVouchers";

    /**
     * Needs AppSettings.setDefaultContext to have run first, since the file is opened from that
     * Context on every call.
     */
    private static SharedPreferences preferences()
    {
        return AppSettings.getDefaultContext().getSharedPreferences("passenger",Context.MODE_PRIVATE);
    }

    public static String readStringFromFile(String key)
    {
        return readStringFromFile(key,null);
    }

    public static String readStringFromFile(String key,String defaultValue)
    {
        return preferences().getString(key,defaultValue);
    }

    public static void writeStringToFile(String value,String key)
    {
        // A null value, as saveCredentials(null) or setLanguage(null) passes, removes the key,
        // because SharedPreferences treats putString with null as remove.
        preferences().edit().putString(key,value).apply();
    }

    public static boolean readBoolFromFile(String key,boolean defaultValue)
    {
        return preferences().getBoolean(key,defaultValue);
    }

    public static void writeBoolToFile(boolean value,String key)
    {
        preferences().edit().putBoolean(key,value).apply();
    }

    // values kept per signed-in client
    private static String userKey(String key)
    {
        // Example: a client whose id_client is 42 gives "42_CSVouchers"; with no client signed in
        // the prefix is empty and the key is "_CSVouchers".
        AccountManager accountManager=AccountManager.getInstance();
        return (accountManager.client!=null?accountManager.client.id_client:"")+"_"+key;
    }

    public static String readUserStringFromFile(String key)
    {
        return readStringFromFile(userKey(key));
    }

    public static void writeUserStringToFile(String value,String key)
    {
        writeStringToFile(value,userKey(key));
    }

    public static LoginCredentials getSavedCredentials()
    {
        String json=readStringFromFile(CredentialsKey);
        // Returns null when nothing was saved or the credentials were cleared.
        return json==null?null:CustomGson.get().fromJson(json,LoginCredentials.class);
    }

    public static void saveCredentials(LoginCredentials credentials)
    {
        writeStringToFile(credentials==null?null:CustomGson.get().toJson(credentials),CredentialsKey);
    }

    public static Language getLanguage()
    {
        String json=readStringFromFile(LanguageKey);
        return json==null?null:CustomGson.get().fromJson(json,Language.class);
    }

    public static void setLanguage(Language language)
    {
        writeStringToFile(language==null?null:CustomGson.get().toJson(language),LanguageKey);
    }

    public static String getDefaultCompanyID()
    {
        // A value stored under "CSCompanyID" wins; otherwise the company_id string resource is
        // used.
        return readStringFromFile("CSCompanyID",AppSettings.getDefaultContext().getString(R.string.company_id));
    }

    // the signed-in client's vouchers, the primary one first
    public static ArrayList<Voucher> getVouchers()
    {
        String json=readUserStringFromFile(VouchersKey);
        // Nothing stored yields an empty list rather than null, so callers can iterate directly.
        return json==null?new ArrayList<>():CustomGson.get().fromJson(json,new TypeToken<ArrayList<Voucher>>(){}.getType());
    }

    public static void saveVouchers(ArrayList<Voucher> vouchers)
    {
        // Uses the same per-client key that getVouchers reads, so vouchers saved for one client
        // are not returned after another client signs in.
        writeStringToFile(CustomGson.get().toJson(vouchers),userKey(VouchersKey));
    }
}
