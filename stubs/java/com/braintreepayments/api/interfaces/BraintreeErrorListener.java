// Stand-in of Braintree's error listener (see com.braintreepayments.api.BraintreeFragment).
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener
{
    void onError(Exception error);
}
