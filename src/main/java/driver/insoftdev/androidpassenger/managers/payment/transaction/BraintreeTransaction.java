/*
 * Charges a card with 3-D Secure through Braintree. charge() fetches a client token from the
 * server, checks the card fields, creates a BraintreeFragment and tokenizes the card. On the card
 * nonce it builds a verification request from the logged-in client and starts 3-D Secure. A
 * verified card nonce goes to finishBraintreeTransaction, which posts nonce and amount to the
 * server and reports the returned transaction ID. Amount and callback live in fields, so each
 * charge on an instance overwrites those of the one before.
 */
package driver.insoftdev.androidpassenger.managers.payment.transaction;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.ThreeDSecure;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.ThreeDSecureAdditionalInformation;
import com.braintreepayments.api.models.ThreeDSecurePostalAddress;
import com.braintreepayments.api.models.ThreeDSecureRequest;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.model.payment.CardDetails;
import driver.insoftdev.androidpassenger.serverQuery.SQGetBraintreeToken;
import driver.insoftdev.androidpassenger.serverQuery.SQPostBraintreeNonce;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.List;

import org.json.JSONObject;

public class BraintreeTransaction extends PaymentTransaction {
    /**
     * May be null; both report helpers then drop the result.
     */
    private ChargeCompleteCallback transactionCompletionBlock;
    /**
     * Read later by the nonce listener and finishBraintreeTransaction, so they use the amount of
     * the latest charge.
     */
    private Double chargeAmount;
    private BraintreeFragment braintreeFragment = null;

    @Override
    public void charge(CardDetails cardDetails, String voucherNumber, Double amount, List<Booking_Obj> bookingIds, ChargeCompleteCallback callback) {
        this.chargeAmount = amount;
        this.transactionCompletionBlock = callback;
        SQGetBraintreeToken queryToken = new SQGetBraintreeToken(AppSettings.getDefaultContext());
        queryToken.Start(() -> {
            // Checks run in order (server error, missing token, incomplete card), and only the
            // first failure is reported.
            if (!queryToken.errorString.equals(SQError.NoErr)) {
                tranzactionFailedWithError(queryToken.errorString);
            } else if (queryToken.token == null) {
                tranzactionFailedWithError(Localization.capitalizedSentence(R.string.initialize_payment_failed) + "\n" + Localization.capitalizedSentence(R.string.invalid_client_token));
            } else if (cardDetails == null || cardDetails.card_number == null || cardDetails.expiry_year == null || cardDetails.expiry_month == null || cardDetails.cvc == null) {
                tranzactionFailedWithError(Localization.capitalizedSentence(R.string.invalid_credit_card));
            } else {
                // Stays NoErr when the fragment is created.
                String fragmentError = SQError.NoErr;
                // Reset so that a fragment from an earlier charge does not remain when newInstance
                // throws.
                braintreeFragment = null;
                try {
                    braintreeFragment = BraintreeFragment.newInstance(AppSettings.getDefaultActivity(), queryToken.token);
                } catch (Exception e) {
                    fragmentError = Localization.capitalizedSentence(R.string.unexpected_error);
                }
                if (!fragmentError.equals(SQError.NoErr)) {
                    tranzactionFailedWithError(fragmentError);
                } else {
                    // The expiry is sent as the stored month and year joined by a slash, with no
                    // padding or reformatting.
                    CardBuilder cardBuilder = new CardBuilder()
                            .streetAddress(cardDetails.address)
                            .postalCode(cardDetails.postal_code)
                            .cvv(cardDetails.cvc)
                            .cardNumber(cardDetails.card_number)
                            .expirationDate(cardDetails.expiry_month + "/" + cardDetails.expiry_year);
                    Card.tokenize(braintreeFragment, cardBuilder);
                    // Starts 3-D Secure for a CardNonce. Any other nonce type is passed over by
                    // this listener without calling back.
                    braintreeFragment.addListener((PaymentMethodNonceCreatedListener) paymentMethodNonce -> {
                                if (paymentMethodNonce instanceof CardNonce) {
                                    CardNonce cardNonce = (CardNonce) paymentMethodNonce;
                                    ThreeDSecurePostalAddress address = new ThreeDSecurePostalAddress();
                                    ThreeDSecureAdditionalInformation additionalInformation = new ThreeDSecureAdditionalInformation();
                                    Client client = AccountManager.getInstance().client;

                                    // Only the first and last words are used: "A B C" gives given
                                    // name A and surname C, while a one-word name sets only the
                                    // given name.
                                    String[] nameSplitted = client.name.split(" ");
                                    if (nameSplitted.length > 0) {
                                        address = address.givenName(nameSplitted[0]);
                                    }
                                    if (nameSplitted.length > 1) {
                                        address = address.surname(nameSplitted[nameSplitted.length - 1]);
                                    }

                                    // Phone, street and city come from the client record, but the
                                    // postal code comes from the card details.
                                    address.phoneNumber(client.mobile_number)
                                            .streetAddress(client.street)
                                            .locality(client.city)
                                            .postalCode(cardDetails.postal_code);

                                    // The same address object serves as the shipping address here
                                    // and as the billing address in the request.
                                    additionalInformation = additionalInformation.shippingAddress(address);

                                    // The amount goes in as Double.toString, so 12.5 becomes
                                    // "12.5". Version 2 of 3-D Secure is requested.
                                    ThreeDSecureRequest threeDSecureRequest = new ThreeDSecureRequest()
                                            .amount(chargeAmount.toString())
                                            .email(client.email)
                                            .billingAddress(address)
                                            .nonce(cardNonce.getNonce())
                                            .versionRequested("2")
                                            .additionalInformation(additionalInformation);

                                    // Registered inside the first listener, before verification is
                                    // started. A non-card result is reported as an unexpected
                                    // error.
                                    braintreeFragment.addListener((PaymentMethodNonceCreatedListener) verifiedNonce -> {
                                        if (verifiedNonce instanceof CardNonce) {
                                            finishBraintreeTransaction(verifiedNonce.getNonce());
                                        } else {
                                            tranzactionFailedWithError(Localization.capitalizedSentence(R.string.unexpected_error));
                                        }
                                    });

                                    // The lookup callback continues verification straight away
                                    // with the same fragment and request, with no app-side step in
                                    // between.
                                    ThreeDSecure.performVerification(braintreeFragment, threeDSecureRequest, (request, lookup) -> ThreeDSecure.continuePerformVerification(braintreeFragment, request, lookup));
                                }
                            }
                    );

                    // Any error the fragment reports ends the charge with that error's message as
                    // the description.
                    braintreeFragment.addListener((BraintreeErrorListener) error -> tranzactionFailedWithError(error.getMessage()));

                    braintreeFragment.addListener((BraintreeErrorListener) error -> tranzactionFailedWithError(error.getMessage()));
                }
            }
        });
    }

    /**
     * Relies on chargeAmount and the callback stored by charge(), so it must run after charge() on
     * the same instance.
     */
    public void finishBraintreeTransaction(String braintreeToken) {
        JSONObject jsonBraintree = new JSONObject();
        try {
            jsonBraintree.put("paymentMethodNonce", braintreeToken);
            jsonBraintree.put("amount", chargeAmount);
        } catch (Exception e) {
            // org.json's put throws for a NaN or infinite amount. The null then routes to the
            // unexpected-error branch.
            jsonBraintree = null;
        }

        if (jsonBraintree != null) {
            SQPostBraintreeNonce queryPostNonce = new SQPostBraintreeNonce(AppSettings.getDefaultContext());
            queryPostNonce.Start(jsonBraintree, () -> {
                if (queryPostNonce.errorString.equals(SQError.NoErr)) {
                    // Success hands the server's transaction ID back as the order ID, with a null
                    // error.
                    tranzactionSuccessWithOrderID(queryPostNonce.transactionId);
                } else {
                    tranzactionFailedWithError(queryPostNonce.errorString);
                }
            });
        } else {
            tranzactionFailedWithError(Localization.capitalizedSentence(R.string.unexpected_error));
        }
    }

    private void tranzactionFailedWithError(String descr) {
        if (transactionCompletionBlock != null) {
            // The description is wrapped into an SQError with a null ID. Success passes the
            // reverse.
            transactionCompletionBlock.onComplete(null, SQError.fromMessage(descr));
        }
    }

    private void tranzactionSuccessWithOrderID(String orderId) {
        if (transactionCompletionBlock != null) {
            transactionCompletionBlock.onComplete(orderId, null);
        }
    }
}
