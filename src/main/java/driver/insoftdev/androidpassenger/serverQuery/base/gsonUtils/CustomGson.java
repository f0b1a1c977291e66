/*
 * Shares one Gson that writes null fields, and reads a JSONObject value as text, turning an absent
 * key or JSON null into empty text.
 */
package driver.insoftdev.androidpassenger.serverQuery.base.gsonUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

public class CustomGson
{
    private static final Gson gson=new GsonBuilder().serializeNulls().create();

    public static Gson get()
    {
        return gson;
    }

    // a value of a JSON object as text, "" when absent or null
    public static String getString(JSONObject jsonObject,String key)
    {
        if(jsonObject==null || jsonObject.isNull(key)) return "";
        // Non-string values become their text; for example, the number 5 gives "5".
        return String.valueOf(jsonObject.opt(key));
    }
}
