/*
 * Shows a card's cell in a dialog that can't be cancelled, so one of its three buttons must close
 * it. The positive button always runs onUse; the negative runs onCancelOrDelete, labelled cancel
 * or delete by forPayment; the neutral runs onChangeCard.
 */
package driver.insoftdev.androidpassenger.userInterface.creditCard;

import android.app.AlertDialog;
import android.view.View;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.payment.CardDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

// one card; for a payment: use it, cancel or change card; otherwise: keep it (ok), delete it or change card
public class CreditCardDialog
{
    public void show(boolean forPayment,CardDetails card,SQResult onUse,SQResult onCancelOrDelete,SQResult onChangeCard)
    {
        CreditCardListCell cell=new CreditCardListCell(AppSettings.getDefaultActivity());
        cell.update(card);
        // The cell's delete icon is hidden because deleting, where offered, goes through the
        // negative button.
        cell.getSelf().deleteIcon.setVisibility(View.GONE);
        new AlertDialog.Builder(AppSettings.getDefaultActivity())
                .setTitle(Localization.capitalizedSentence(forPayment?R.string.pay_with_credit_card:R.string.card_details))
                .setView(cell)
                .setCancelable(false)
                .setPositiveButton(Localization.capitalizeEachWord(R.string.ok),(dialog,which) -> onUse.onComplete())
                .setNegativeButton(Localization.capitalizeEachWord(forPayment?R.string.cancel:R.string.delete),
                        (dialog,which) -> onCancelOrDelete.onComplete())
                .setNeutralButton(Localization.capitalizeEachWord(R.string.change_card),(dialog,which) -> onChangeCard.onComplete())
                .show();
    }
}
