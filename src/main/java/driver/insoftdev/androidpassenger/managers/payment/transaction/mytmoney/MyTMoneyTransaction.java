/*
 * Starts a mobile-money payment by filling a shared Details record in the public static
 * currentTransaction field and then launching MyTMoneyActivity. The record carries a description,
 * a merchant trade number, the amount and a wrapped callback. The wrapper clears
 * currentTransaction before it passes the result to the caller. The card argument is not read.
 */
package driver.insoftdev.androidpassenger.managers.payment.transaction.mytmoney;

import android.content.Intent;

import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.payment.transaction.PaymentTransaction;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.payment.CardDetails;

import java.util.Date;
import java.util.List;
import java.util.Random;

public class MyTMoneyTransaction extends PaymentTransaction {
	public static Details currentTransaction;
	
    @Override
    public void charge(CardDetails card, String description, Double amount, List<Booking_Obj> bookings, ChargeCompleteCallback completionBlock) {
    	currentTransaction = new Details();
        
        // With bookings, both values come from the first booking's id, and the trade number
        // appends Unix seconds: id 42 at 1,000,000 seconds gives "421000000".
        if (bookings != null && bookings.size() > 0) {
        	currentTransaction.description = bookings.get(0).Booking.id_booking.toString();
        	currentTransaction.merchantTradeNumber = bookings.get(0).Booking.id_booking.toString() + ((Long)(new Date().getTime() / 1000)).toString();
        } else {
        	currentTransaction.description = "payment";
        	// Random.nextInt can be negative, so the fallback trade number may start with "-".
        	currentTransaction.merchantTradeNumber = "" + (new Random().nextInt());                	
        }
        currentTransaction.amount = amount;        
        
        // The shared field is set to null before the caller's callback runs, so it is already
        // empty when the caller hears the result.
        currentTransaction.callback = (orderId, errorMessage) -> {
			currentTransaction = null;
			completionBlock.onComplete(orderId, errorMessage);
		};		
        
		Intent intent = new Intent(AppSettings.getDefaultContext(), MyTMoneyActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		AppSettings.getDefaultContext().startActivity(intent);
    }

	@Override
	public boolean requiresCreditCard() {
		// False because charge takes no card data; payment happens in the launched activity.
		return false;
	}

    class Details {
    	String description;
    	String merchantTradeNumber;
		Double amount;
		ChargeCompleteCallback callback;
    }
}
