/*
 * Shows a one-field dialog filled with the current voucher's code and, on Add, sends the trimmed
 * code to the server's voucher endpoint. The voucher the server answers with goes to
 * AccountManager.addVoucher and a success message is shown; any error only shows the server's
 * message.
 */
package driver.insoftdev.androidpassenger.userInterface.voucher;

import android.net.Uri;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.model.voucher.Voucher;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;
import driver.insoftdev.androidpassenger.serverQuery.base.gsonUtils.CustomGson;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleMultiInputDialog;

import java.util.Arrays;
import java.util.Collections;

// asks for a voucher code; the server validates it and the voucher is stored as the primary one
public class SimpleAddVoucherDialog
{
    /**
     * Optional. When null the code field starts empty; otherwise it starts with this voucher's
     * code.
     */
    private Voucher currentVoucher;

    // the voucher shown in the field (the booking's)
    public void setCurrentVoucher(Voucher voucher)
    {
        currentVoucher=voucher;
    }

    public void show()
    {
        // Button index 0 is Add and index 1 is Cancel, by the order of this list; the message
        // argument is null, so the title is the only text.
        new SimpleMultiInputDialog(Localization.capitalizeEachWord(R.string.voucher),null,
                Arrays.asList(Localization.capitalizeEachWord(R.string.add),Localization.capitalizeEachWord(R.string.cancel)),
                Collections.singletonList(Localization.capitalizedSentence(R.string.voucher_code)),
                currentVoucher!=null?Collections.singletonList(currentVoucher.code):null).show((index,values) ->
        {
            // Only Add validates. values holds one entry per input field, so get(0) is the code,
            // stripped of surrounding spaces.
            if(index==0) validate(values.get(0).trim());
        });
    }

    private void validate(String code)
    {
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.GET);
        // Uri.encode keeps the code a single path segment, e.g. A B/1 is sent as A%20B%2F1.
        query.setPath("voucher/"+Uri.encode(code));
        query.start(() ->
        {
            // Any error leaves the account's vouchers unchanged and shows the server's message.
            if(!query.errorString.equals(SQError.NoErr))
            {
                GlobalNotifier.displayUserFailMessage(query.errorString);
                return;
            }
            // The whole response object is parsed as one Voucher.
            AccountManager.getInstance().addVoucher(CustomGson.get().fromJson(query.response.toString(),Voucher.class));
            GlobalNotifier.displaySuccessMessage(Localization.capitalizedSentence(R.string.changes_successfully_made));
        });
    }
}
