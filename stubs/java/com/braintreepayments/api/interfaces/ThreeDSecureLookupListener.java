// Stand-in of Braintree's 3-D Secure lookup listener (see com.braintreepayments.api.BraintreeFragment).
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.ThreeDSecureLookup;
import com.braintreepayments.api.models.ThreeDSecureRequest;

public interface ThreeDSecureLookupListener
{
    void onLookupComplete(ThreeDSecureRequest request,ThreeDSecureLookup lookup);
}
