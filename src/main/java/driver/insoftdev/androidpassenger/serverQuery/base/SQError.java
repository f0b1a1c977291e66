/*
 * Carries a failure as text, plus an optional app code and records object. fromJson reads the
 * server's error body and falls back to a default for each missing part.
 */
package driver.insoftdev.androidpassenger.serverQuery.base;

import org.json.JSONObject;

public class SQError
{
    public static final String NoErr="NoErr";
    public static final String CanceledError="CanceledError";

    public String errorString=NoErr;
    public int appCode=SQErrorCode.NoCode;
    private JSONObject records=new JSONObject();

    public static SQError fromMessage(String message)
    {
        SQError error=new SQError();
        error.errorString=message;
        return error;
    }

    // the server's error body: {"message":..., "app_code":..., "records":{...}}
    public static SQError fromJson(JSONObject json)
    {
        SQError error=fromMessage(json.optString("message","Unknown error"));
        error.appCode=json.optInt("app_code",SQErrorCode.NoCode);
        JSONObject records=json.optJSONObject("records");
        // records never becomes null: a missing or non-object value keeps the empty object, so
        // callers can read it directly.
        if(records!=null) error.records=records;
        return error;
    }

    public JSONObject records()
    {
        return records;
    }
}
