/*
 * Charges through the PayTabs payment activity, started for a result from the app's default
 * activity with the description, the amount and the app's currency code. The static
 * currentTransaction keeps this instance reachable while that page is open. The activity that
 * receives request code 1000 has to pass the result to paymentComplete, which clears the static
 * and answers the callback.
 */
package driver.insoftdev.androidpassenger.managers.payment.transaction.paytabs;

import android.app.Activity;
import android.content.Intent;

import com.paytabs.PayTabsPaymentActivity;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.payment.transaction.PaymentTransaction;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.payment.CardDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.List;

// a charge on PayTabs' payment page, which answers the activity's result 1000
public class PayTabsTransaction extends PaymentTransaction
{
    public static final int REQUEST_CODE=1000;
    /**
     * Set by charge and cleared by paymentComplete, so it holds one transaction at a time.
     */
    public static PayTabsTransaction currentTransaction;
    private ChargeCompleteCallback callback;

    @Override
    public void charge(CardDetails card,String description,Double amount,List<Booking_Obj> bookings,ChargeCompleteCallback completionBlock)
    {
        currentTransaction=this;
        callback=completionBlock;
        Intent intent=new Intent(AppSettings.getDefaultActivity(),PayTabsPaymentActivity.class);
        intent.putExtra(PayTabsPaymentActivity.EXTRA_DESCRIPTION,description);
        intent.putExtra(PayTabsPaymentActivity.EXTRA_AMOUNT,amount);
        intent.putExtra(PayTabsPaymentActivity.EXTRA_CURRENCY,AppSettings.getInstance().CSLocalizationCurrencyCode);
        AppSettings.getDefaultActivity().startActivityForResult(intent,REQUEST_CODE);
    }

    @Override
    public boolean requiresCreditCard()
    {
        // The card is entered on the PayTabs page, not collected by the app.
        return false;
    }

    public void paymentComplete(Intent data,int resultCode)
    {
        currentTransaction=null;
        // RESULT_CANCELED or a null result intent both read as the user cancelling.
        if(resultCode!=Activity.RESULT_OK || data==null)
        {
            callback.onComplete(null,SQError.fromMessage(Localization.capitalizedSentence(R.string.you_cancelled)));
        }
        else if(data.getBooleanExtra(PayTabsPaymentActivity.EXTRA_APPROVED,false))
        {
            callback.onComplete(data.getStringExtra(PayTabsPaymentActivity.EXTRA_TRANSACTION_ID),null);
        }
        else
        {
            // Reached when the page returned OK without approval, including when the approval
            // extra is missing, since it defaults to false.
            callback.onComplete(null,SQError.fromMessage(Localization.capitalizedSentence(R.string.transaction_declined)));
        }
    }
}
