/*
 * Shows the pending MyTMoney transaction's description and price with pay and cancel buttons,
 * built in code rather than from a layout file. The pending transaction is read from
 * MyTMoneyTransaction.currentTransaction at creation, so that static has to be set before the
 * activity starts. Paying posts to payment/mytmoney and finishes, whatever the answer. onDestroy
 * then answers the transaction's callback once, with the transaction id, the server's error or a
 * cancel error.
 */
package driver.insoftdev.androidpassenger.managers.payment.transaction.mytmoney;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;
import driver.insoftdev.androidpassenger.userInterface.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

// the pending MyTMoney transaction: paying completes it through the company server, cancelling drops it
public class MyTMoneyActivity extends BaseActivity
{
    /**
     * Read once in onCreate; when it is null onDestroy answers nothing.
     */
    private MyTMoneyTransaction.Details transaction;
    // the server's answer to paying, handed on with the cancel in onDestroy
    private ServerQuery answer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        transaction=MyTMoneyTransaction.currentTransaction;
        LinearLayout layout=new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView label=new TextView(this);
        label.setText(Localization.capitalizedSentence(R.string.booking)+" "+transaction.description+"\n"+Utilities.formatPrice(transaction.amount));
        Button pay=new Button(this);
        pay.setText(Localization.capitalizedSentence(R.string.payment));
        pay.setOnClickListener(v -> pay());
        Button cancel=new Button(this);
        cancel.setText(Localization.capitalizedSentence(R.string.cancel));
        cancel.setOnClickListener(v -> finish());
        layout.addView(label);
        layout.addView(pay);
        layout.addView(cancel);
        setContentView(layout);
    }

    private void pay()
    {
        ServerQuery query=new ServerQuery(this,ServerQuery.POST);
        query.setPath("payment/mytmoney");
        try
        {
            // The JSONException from put is dropped.
            query.setPostJson(new JSONObject().put("merchant_trade_number",transaction.merchantTradeNumber)
                    .put("description",transaction.description).put("amount",transaction.amount));
        }
        catch(JSONException ignored){}
        showLoadingAnimation();
        // Any answer, success or error, finishes the page; the query is kept so onDestroy can read
        // its errorString, response and error.
        query.start(() ->
        {
            stopLoadingAnimation();
            answer=query;
            finish();
        });
    }

    @Override
    protected void onDestroy()
    {
        // A destroy for a configuration change is not finishing and answers nothing; leaving by
        // back or the cancel button finishes without an answer and reports you_cancelled.
        super.onDestroy();
        // the result goes on only once the page is gone, so that the payment's dialogs show on the screen below
        if(transaction==null || !isFinishing()) return;
        // left without paying
        if(answer==null) transaction.callback.onComplete(null,SQError.fromMessage(Localization.capitalizedSentence(R.string.you_cancelled)));
        else if(answer.errorString.equals(SQError.NoErr)) transaction.callback.onComplete(answer.response.optString("transactionId"),null);
        else transaction.callback.onComplete(null,answer.error);
    }
}
