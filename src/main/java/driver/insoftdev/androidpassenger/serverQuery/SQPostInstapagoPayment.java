/*
 * Sends full card details, a description and an amount for a card payment. On the UI thread it
 * then exposes the receipt, message and transaction id the server answers with.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import driver.insoftdev.androidpassenger.model.payment.CardDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONException;
import org.json.JSONObject;

// a card payment through Instapago, made by the company server; it answers the receipt (voucher, HTML)
public class SQPostInstapagoPayment
{
    private final Context context;
    public String errorString=SQError.NoErr;
    public String voucher;
    public String message;
    public String transactionId;

    public SQPostInstapagoPayment(Context context)
    {
        this.context=context;
    }

    public void Start(CardDetails card,String description,Double amount,SQResult callback)
    {
        ServerQuery query=new ServerQuery(context,ServerQuery.POST);
        query.setPath("payment/instapago");
        try
        {
            // expiration_date joins month and year exactly as stored. A null field, such as
            // cardHolderID, drops its key from the body.
            query.setPostJson(new JSONObject().put("card_holder",card.card_owner).put("card_holder_id",card.cardHolderID)
                    .put("card_number",card.card_number).put("cvc",card.cvc).put("expiration_date",card.expiry_month+"/"+card.expiry_year)
                    .put("description",description).put("amount",amount));
        }
        catch(JSONException ignored){}
        query.start(() ->
        {
            errorString=query.errorString;
            // voucher and message default to empty text, but transactionId defaults to null. After
            // any failed request, the id is therefore null.
            voucher=query.response.optString("voucher","");
            message=query.response.optString("message","");
            transactionId=query.response.optString("transactionId",null);
            callback.onComplete();
        });
    }
}
