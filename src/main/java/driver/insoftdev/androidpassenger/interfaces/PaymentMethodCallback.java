/*
 * Callback giving a chosen or loaded payment method together with an error string.
 */
package driver.insoftdev.androidpassenger.interfaces;

import driver.insoftdev.androidpassenger.managers.model.PaymentMethod;

public interface PaymentMethodCallback
{
    void onComplete(PaymentMethod paymentMethod,String errorString);
}
