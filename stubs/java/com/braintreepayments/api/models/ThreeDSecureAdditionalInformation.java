// Stand-in of Braintree's 3-D Secure additional information (see com.braintreepayments.api.BraintreeFragment): the
// stand-in's verification does not read it.
package com.braintreepayments.api.models;

public class ThreeDSecureAdditionalInformation
{
    public ThreeDSecureAdditionalInformation shippingAddress(ThreeDSecurePostalAddress shippingAddress) { return this; }
}
