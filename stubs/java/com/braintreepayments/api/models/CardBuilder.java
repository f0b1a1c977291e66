// Stand-in of Braintree's card details (see com.braintreepayments.api.BraintreeFragment): the stand-in's tokenizing
// reads the number and the expiry only.
package com.braintreepayments.api.models;

public class CardBuilder
{
    public String cardNumber;
    public String expirationDate;

    public CardBuilder cardNumber(String cardNumber)
    {
        this.cardNumber=cardNumber;
        return this;
    }

    public CardBuilder expirationDate(String expirationDate)
    {
        this.expirationDate=expirationDate;
        return this;
    }

    /**
     * These three discard their value here, whereas Braintree's builder sends it.
     */
    public CardBuilder cvv(String cvv) { return this; }

    public CardBuilder postalCode(String postalCode) { return this; }

    public CardBuilder streetAddress(String streetAddress) { return this; }
}
