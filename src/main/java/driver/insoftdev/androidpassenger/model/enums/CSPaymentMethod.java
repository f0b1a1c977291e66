/*
 * String names of payment methods, compared by exact text. The first group names a method or
 * provider, while TypeWallet and TypeCard are lower-case kinds of payment and form a separate
 * vocabulary.
 */
package driver.insoftdev.androidpassenger.model.enums;

public class CSPaymentMethod
{
    public static final String Account="Account";
    public static final String Cash="Cash";
    public static final String BankTransfer="BankTransfer";
    public static final String Stripe="Stripe";
    public static final String Braintree="Braintree";
    public static final String Instapago="Instapago";
    public static final String MyTMoney="MyTMoney";
    public static final String PayHost="PayHost";
    public static final String PayTabs="PayTabs";

    public static final String TypeWallet="wallet";
    public static final String TypeCard="card";
}
