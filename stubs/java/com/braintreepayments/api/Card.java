// Stand-in of Braintree's card tokenizing (see BraintreeFragment): a card with a number and an expiry becomes a nonce
// made for it, one without goes to the error listener.
package com.braintreepayments.api;

import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.CardNonce;

import java.util.UUID;

public class Card
{
    public static void tokenize(BraintreeFragment fragment,CardBuilder card)
    {
        String number=card.cardNumber==null?"":card.cardNumber;
        // Checked and answered on the device here, whereas Braintree's tokenize sends the card to
        // its gateway.
        if(number.isEmpty()||card.expirationDate==null||!card.expirationDate.matches("\\d+/\\d+"))
            fragment.post(() -> fragment.errorListener.onError(new Exception("Credit card number and expiration date are required")));
        else
            fragment.post(() -> fragment.nonceListener.onPaymentMethodNonceCreated(new CardNonce("tokencc_"+number.substring(Math.max(0,number.length()-4))+"_"+UUID.randomUUID())));
    }
}
