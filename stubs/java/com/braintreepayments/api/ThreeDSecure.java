// Stand-in of Braintree's 3-D Secure (see BraintreeFragment): the lookup answers its listener, and continuing the
// verification passes the request's nonce on to the nonce listener.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.ThreeDSecureLookupListener;
import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.ThreeDSecureLookup;
import com.braintreepayments.api.models.ThreeDSecureRequest;

public class ThreeDSecure
{
    public static void performVerification(BraintreeFragment fragment,ThreeDSecureRequest request,ThreeDSecureLookupListener listener)
    {
        fragment.post(() -> listener.onLookupComplete(request,new ThreeDSecureLookup()));
    }

    public static void continuePerformVerification(BraintreeFragment fragment,ThreeDSecureRequest request,ThreeDSecureLookup lookup)
    {
        // No challenge is ever shown here, whereas Braintree's continuation may open one before
        // the nonce arrives.
        fragment.post(() -> fragment.nonceListener.onPaymentMethodNonceCreated(new CardNonce(request.getNonce())));
    }
}
