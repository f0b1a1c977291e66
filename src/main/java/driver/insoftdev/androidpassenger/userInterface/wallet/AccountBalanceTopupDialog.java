/*
 * Shows the cached wallet balance in a one-field dialog. On Top Up it parses the amount and POSTs
 * it as JSON to the client's topup path. On success the balance the server returns replaces
 * client.wallet. The callback gets true only then, and false on Cancel, on an unparsable amount or
 * on a server error, each failure also showing a message.
 */
package driver.insoftdev.androidpassenger.userInterface.wallet;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.BoolCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleMultiInputDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;

// asks for an amount and tops the wallet up by card through the server; the callback gets whether it did
public class AccountBalanceTopupDialog
{
    public void show(BoolCallback callback)
    {
        new SimpleMultiInputDialog(Localization.capitalizeEachWord(R.string.topup),
                Localization.capitalizedSentence(R.string.account_balance)+": "+Utilities.formatPrice(AccountManager.getInstance().client.wallet),
                Arrays.asList(Localization.capitalizeEachWord(R.string.topup),Localization.capitalizeEachWord(R.string.cancel)),
                Collections.singletonList(Localization.capitalizedSentence(R.string.amount))).show((index,values) ->
        {
            // Index 0 is the Top Up button. Any other index, the Cancel one, reports false without
            // sending a request.
            if(index!=0)
            {
                callback.onComplete(false);
                return;
            }
            try
            {
                // Double.parseDouble accepts NaN and Infinity, which JSONObject.put then rejects
                // with JSONException, so they fail the same way as text such as 12a.
                topup(Double.parseDouble(values.get(0).trim()),callback);
            }
            catch(NumberFormatException|JSONException e)
            {
                GlobalNotifier.displayUserFailMessage(Localization.capitalizedSentence(R.string.invalid_value));
                callback.onComplete(false);
            }
        });
    }

    private void topup(double amount,BoolCallback callback) throws JSONException
    {
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.POST);
        query.setPath("client/"+AccountManager.getInstance().client.id_client+"/balance/topup");
        query.setPostJson(new JSONObject().put("amount",amount));
        query.start(() ->
        {
            // done is worked out once so that the message shown and the callback's value agree.
            boolean done=query.errorString.equals(SQError.NoErr);
            if(done)
            {
                // The cached balance is overwritten only on success, and becomes NaN if the answer
                // has no balance key.
                AccountManager.getInstance().client.wallet=query.response.optDouble("balance");
                GlobalNotifier.displaySuccessMessage(Localization.capitalizedSentence(R.string.payment_complete));
            }
            else GlobalNotifier.displayUserFailMessage(query.errorString);
            callback.onComplete(done);
        });
    }
}
