/*
 * Charges a card through Instapago. charge() first makes sure the card holder name and ID are
 * filled in, asking the user for each missing one, then posts card, voucher number and amount to
 * the server. On success it shows the server's voucher in a web-view dialog together with an info
 * message. The callback gets the transaction ID only when that dialog is dismissed, while any
 * error goes straight to the callback.
 */
package driver.insoftdev.androidpassenger.managers.payment.transaction;

import android.text.Html;
import android.text.TextUtils;

import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.payment.PaymentManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.payment.CardDetails;
import driver.insoftdev.androidpassenger.serverQuery.SQPostInstapagoPayment;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleWebViewDialogFragment;

import java.util.List;

public class InstapagoTransaction extends PaymentTransaction {
    @Override
    public void charge(CardDetails cardDetails, String voucherNumber, Double amount, List<Booking_Obj> bookingIds, ChargeCompleteCallback callback) {
        validateInstapagoCard(cardDetails, (object, errorString) -> {
            // The card details posted next are the same object validateInstapagoCard may have
            // filled in.
            if (errorString.equals(SQError.NoErr)) {
                SQPostInstapagoPayment queryPostInstapago = new SQPostInstapagoPayment(AppSettings.getDefaultContext());
                queryPostInstapago.Start(cardDetails, voucherNumber, amount, () -> {
                    if (queryPostInstapago.errorString.equals(SQError.NoErr)) {
                        String htmlContent = "<html>";
                        htmlContent += "<head>" + "<meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />" + "</head>";

                        htmlContent += "<body>";
                        // Html.fromHtml decodes entities and toString drops the styling, so markup
                        // that arrives escaped in the voucher comes out as real tags. Each "<table
                        // " then gains a center alignment attribute.
                        htmlContent += Html.fromHtml(queryPostInstapago.voucher).toString().replaceAll("<table ", "<table align=\"center\"");
                        htmlContent += "</body>";

                        htmlContent += "</html>";

                        SimpleWebViewDialogFragment simpleWebViewDialogFragment = new SimpleWebViewDialogFragment();
                        simpleWebViewDialogFragment.htmlStringToLoad = htmlContent;
                        simpleWebViewDialogFragment.isFullScreen = false;
                        // The transaction ID is held back until the user closes the voucher
                        // dialog.
                        simpleWebViewDialogFragment.dismissBlock = () -> callback.onComplete(queryPostInstapago.transactionId, null);
                        simpleWebViewDialogFragment.show();

                        GlobalNotifier.displayInfoMessage(queryPostInstapago.message);
                    } else {
                        callback.onComplete(null, SQError.fromMessage(queryPostInstapago.errorString));
                    }
                });

            } else {
                callback.onComplete(null, SQError.fromMessage(errorString));
            }
        });
    }

    /**
     * Recurses after each prompt, so the holder name is filled before the ID is asked for, and
     * NoErr is sent only once both are non-empty. An empty or null answer brings up the same
     * prompt again, and a prompt error stops the chain. cardDetails must not be null.
     */
    public void validateInstapagoCard(CardDetails cardDetails, ObjectCallback callback) {
        if (TextUtils.isEmpty(cardDetails.card_owner)) {
            PaymentManager.requestCardHolderName((object, errorString) -> {
                if (errorString.equals(SQError.NoErr)) {
                    // The answer is written into the caller's CardDetails, so it is also what
                    // charge() later posts.
                    cardDetails.card_owner = (String) object;
                    validateInstapagoCard(cardDetails, callback);
                } else {
                    callback.onComplete(null, errorString);
                }
            });
        } else if (TextUtils.isEmpty(cardDetails.cardHolderID)) {
            PaymentManager.requestCardHolderID((object, errorString) -> {
                if (errorString.equals(SQError.NoErr)) {
                    cardDetails.cardHolderID = (String) object;
                    validateInstapagoCard(cardDetails, callback);
                } else {
                    callback.onComplete(null, errorString);
                }
            });
        } else {
            callback.onComplete(cardDetails, SQError.NoErr);
        }
    }
}
