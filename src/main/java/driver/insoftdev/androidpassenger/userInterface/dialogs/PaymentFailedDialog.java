/*
 * Offers a failed payment's next steps in a list dialog that can't be cancelled: retry, change
 * method, top up only when funds were short, then cancel. The action labels and their callbacks
 * are built in two parallel lists, so a tapped index runs the callback at the same position.
 */
package driver.insoftdev.androidpassenger.userInterface.dialogs;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQErrorCode;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleListDialog;

import java.util.ArrayList;
import java.util.List;

// a failed payment's error and what to do next: retry, change the method, cancel, or top up the wallet
// when the funds were short
public class PaymentFailedDialog
{
    /**
     * cancelAndOpenBalanceHistory is offered, as top up, only when the error is InsufficientFunds;
     * otherwise it is never called.
     */
    public void show(SQError error,SQResult retry,SQResult changeMethod,SQResult cancel,SQResult cancelAndOpenBalanceHistory)
    {
        List<String> actions=new ArrayList<>();
        List<SQResult> results=new ArrayList<>();
        actions.add(Localization.capitalizedSentence(R.string.retry));
        results.add(retry);
        actions.add(Localization.capitalizedSentence(R.string.change_payment_method));
        results.add(changeMethod);
        // With short funds the order is retry 0, change method 1, top up 2, cancel 3; otherwise
        // cancel is at 2.
        if(error.appCode==SQErrorCode.InsufficientFunds)
        {
            actions.add(Localization.capitalizedSentence(R.string.topup));
            results.add(cancelAndOpenBalanceHistory);
        }
        actions.add(Localization.capitalizedSentence(R.string.cancel_payment));
        results.add(cancel);
        SimpleListDialog dialog=new SimpleListDialog();
        // a cancelled step (e.g. the card's) comes as the code CanceledError
        String message=error.errorString.equals(SQError.CanceledError)?Localization.capitalizedSentence(R.string.you_cancelled_payment_request):error.errorString;
        // The index from the list picks the callback at the same position in results, which is why
        // both lists are always appended together.
        dialog.show(Localization.capitalizedSentence(R.string.payment_request_failed),message,actions,index -> results.get(index).onComplete());
        dialog.setCancelable(false);
    }
}
