/*
 * Requests a payment session token and stores it, together with the query's error text, before the
 * UI-thread callback runs.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

// the client token that opens a Braintree session, made by the company server
public class SQGetBraintreeToken
{
    private final Context context;
    public String errorString=SQError.NoErr;
    public String token;

    public SQGetBraintreeToken(Context context)
    {
        this.context=context;
    }

    public void Start(SQResult callback)
    {
        ServerQuery query=new ServerQuery(context,ServerQuery.GET);
        query.setPath("payment/braintree/token");
        query.start(() ->
        {
            errorString=query.errorString;
            // On failure, response stays an empty object, so token is null; check errorString
            // first.
            token=query.response.optString("token",null);
            callback.onComplete();
        });
    }
}
