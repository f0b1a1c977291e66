/*
 * Describes one payment option from the settings and answers two questions about it: whether it
 * can be charged at the end of a ride, and whether its icon is the app's default, tintable one.
 */
package driver.insoftdev.androidpassenger.managers.model;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.payment.PaymentManager;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentMethod;

// a way to pay that the company offers
public class PaymentMethod
{
    public String name;
    public String friendlyName;
    // CSPaymentMethod.TypeCard, TypeWallet, or another kind
    public String type="";
    // the address of its image, "" for the default icon
    public String icon="";

    // a card or the wallet: the company charges it by itself when the ride ends
    public boolean canPayAtTheEnd()
    {
        return CSPaymentMethod.TypeCard.equals(type) || CSPaymentMethod.TypeWallet.equals(type);
    }

    public static boolean canPayAtTheEnd(String methodName)
    {
        // An unknown name makes the lookup return null, and so the answer is false.
        PaymentMethod method=PaymentManager.getPaymentForName(methodName);
        return method!=null && method.canPayAtTheEnd();
    }

    public int getDefaultIcon()
    {
        return R.drawable.payment_method_icon;
    }

    // the default icon is a single-colour shape that takes the theme's tint
    public boolean iconIsTemplate()
    {
        // A null icon counts as empty and also falls back to the default icon.
        return icon==null || icon.equals("");
    }
}
