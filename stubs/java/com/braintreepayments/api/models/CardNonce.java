// Stand-in of Braintree's card nonce (see com.braintreepayments.api.BraintreeFragment).
package com.braintreepayments.api.models;

public class CardNonce
{
    private final String nonce;

    public CardNonce(String nonce)
    {
        this.nonce=nonce;
    }

    public String getNonce()
    {
        return nonce;
    }
}
