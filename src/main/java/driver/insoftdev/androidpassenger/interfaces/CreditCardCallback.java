/*
 * Callback for card operations, giving the card details together with an error string.
 */
package driver.insoftdev.androidpassenger.interfaces;

import driver.insoftdev.androidpassenger.model.payment.CardDetails;

public interface CreditCardCallback
{
    void onComplete(CardDetails card,String errorString);
}
