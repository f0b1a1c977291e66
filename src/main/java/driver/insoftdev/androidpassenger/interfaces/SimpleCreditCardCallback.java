/*
 * Callback that hands back one card details object, with no error string.
 */
package driver.insoftdev.androidpassenger.interfaces;

import driver.insoftdev.androidpassenger.model.payment.CardDetails;

// null when the user closed the dialog without a card
public interface SimpleCreditCardCallback
{
    void onComplete(CardDetails card);
}
