/*
 * Base of every gateway charge. create picks the subclass from the payment method's name, and the
 * caller then calls charge, which answers through ChargeCompleteCallback with an order id or an
 * SQError. Methods settled outside the app get an inline transaction that answers at once, with no
 * order id, no error and no card needed.
 */
package driver.insoftdev.androidpassenger.managers.payment.transaction;

import driver.insoftdev.androidpassenger.managers.model.PaymentMethod;
import driver.insoftdev.androidpassenger.managers.payment.transaction.mytmoney.MyTMoneyTransaction;
import driver.insoftdev.androidpassenger.managers.payment.transaction.payHost.PayHostTransaction;
import driver.insoftdev.androidpassenger.managers.payment.transaction.paytabs.PayTabsTransaction;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentMethod;
import driver.insoftdev.androidpassenger.model.payment.CardDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.List;

// one charge through a payment gateway
public abstract class PaymentTransaction
{
    public interface ChargeCompleteCallback
    {
        /**
         * A null error with a null orderId means success with nothing charged, as the inline
         * transaction reports.
         */
        void onComplete(String orderId,SQError error);
    }

    /**
     * Implementations answer through completionBlock, and that answer may come later, e.g. from
     * another screen's result.
     */
    public abstract void charge(CardDetails card,String description,Double amount,List<Booking_Obj> bookings,ChargeCompleteCallback completionBlock);

    /**
     * True by default; subclasses whose gateway takes no card from the app return false.
     */
    public boolean requiresCreditCard()
    {
        return true;
    }

    // the transaction of a method, null when the app can't charge it
    public static PaymentTransaction create(PaymentMethod paymentMethod)
    {
        // Switches on the name string; a name with no case, e.g. an unknown gateway, gives null,
        // which callers have to check.
        switch(paymentMethod.name)
        {
            case CSPaymentMethod.Braintree: return new BraintreeTransaction();
            case CSPaymentMethod.Instapago: return new InstapagoTransaction();
            case CSPaymentMethod.MyTMoney: return new MyTMoneyTransaction();
            case CSPaymentMethod.PayHost: return new PayHostTransaction();
            case CSPaymentMethod.PayTabs: return new PayTabsTransaction();
            case CSPaymentMethod.Cash:
            case CSPaymentMethod.BankTransfer:
            case CSPaymentMethod.Account: return new PaymentTransaction()
            {
                // paid to the driver or invoiced: nothing to charge now
                @Override
                public void charge(CardDetails card,String description,Double amount,List<Booking_Obj> bookings,ChargeCompleteCallback completionBlock)
                {
                    completionBlock.onComplete(null,null);
                }

                @Override
                public boolean requiresCreditCard()
                {
                    return false;
                }
            };
            default: return null;
        }
    }
}
