// Stand-in of Braintree's 3-D Secure request (see com.braintreepayments.api.BraintreeFragment): the stand-in's
// verification reads the nonce only.
package com.braintreepayments.api.models;

public class ThreeDSecureRequest
{
    private String nonce;

    public ThreeDSecureRequest nonce(String nonce)
    {
        this.nonce=nonce;
        return this;
    }

    public String getNonce()
    {
        return nonce;
    }

    /**
     * Amount and the setters below discard their value here, whereas Braintree's request sends
     * them.
     */
    public ThreeDSecureRequest amount(String amount) { return this; }

    public ThreeDSecureRequest email(String email) { return this; }

    public ThreeDSecureRequest billingAddress(ThreeDSecurePostalAddress billingAddress) { return this; }

    public ThreeDSecureRequest versionRequested(String versionRequested) { return this; }

    public ThreeDSecureRequest additionalInformation(ThreeDSecureAdditionalInformation additionalInformation) { return this; }
}
