// Stand-in of Braintree's 3-D Secure address (see com.braintreepayments.api.BraintreeFragment): the stand-in's
// verification does not read it.
package com.braintreepayments.api.models;

public class ThreeDSecurePostalAddress
{
    public ThreeDSecurePostalAddress givenName(String givenName) { return this; }

    public ThreeDSecurePostalAddress surname(String surname) { return this; }

    public ThreeDSecurePostalAddress phoneNumber(String phoneNumber) { return this; }

    public ThreeDSecurePostalAddress streetAddress(String streetAddress) { return this; }

    public ThreeDSecurePostalAddress locality(String locality) { return this; }

    public ThreeDSecurePostalAddress postalCode(String postalCode) { return this; }
}
