// Stand-in of Braintree's 3-D Secure lookup result (see com.braintreepayments.api.BraintreeFragment): the stand-in's
// lookup asks no challenge, so it carries nothing.
package com.braintreepayments.api.models;

public class ThreeDSecureLookup
{
}
