// Stand-in of Braintree's nonce listener (see com.braintreepayments.api.BraintreeFragment): the stand-in makes card
// nonces only.
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.CardNonce;

public interface PaymentMethodNonceCreatedListener
{
    /**
     * Braintree's listener takes a PaymentMethodNonce, of which CardNonce is a subtype.
     */
    void onPaymentMethodNonceCreated(CardNonce paymentMethodNonce);
}
