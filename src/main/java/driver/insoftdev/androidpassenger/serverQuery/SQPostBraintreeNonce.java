/*
 * Posts the given JSON as the request body and keeps the returned transaction id and any error
 * text for the callback.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

// the company server charges a Braintree payment nonce ({paymentMethodNonce, amount})
public class SQPostBraintreeNonce
{
    private final Context context;
    public String errorString=SQError.NoErr;
    public String transactionId;

    public SQPostBraintreeNonce(Context context)
    {
        this.context=context;
    }

    /**
     * nonce is sent as is; the caller must build it in the shape noted above.
     */
    public void Start(JSONObject nonce,SQResult callback)
    {
        ServerQuery query=new ServerQuery(context,ServerQuery.POST);
        query.setPath("payment/braintree/nonce");
        query.setPostJson(nonce);
        query.start(() ->
        {
            errorString=query.errorString;
            // transactionId is null whenever the answer lacks it, which includes every failed
            // request, because a failed request leaves response empty.
            transactionId=query.response.optString("transactionId",null);
            callback.onComplete();
        });
    }
}
