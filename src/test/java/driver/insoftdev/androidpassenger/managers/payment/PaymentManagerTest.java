/*
 * Exercises PaymentManager's static payment flow against the test server, with a signed-in host
 * activity created before each test. Bookings are fetched through TrackingManager, and payment
 * methods are looked up by name. The two MyTMoney helpers must be used in order: myTMoneyPage
 * takes the intent PaymentManager started and builds that page over a paused main screen. payOn
 * then presses the pay control and replays the device lifecycle. The tests cover choosing a
 * method, hiding Account, bookings without a dropoff, card input, declined and retried charges,
 * repricing, automatic credit checks and pay-later confirmation.
 */
package driver.insoftdev.androidpassenger.managers.payment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.model.PaymentMethod;
import driver.insoftdev.androidpassenger.managers.payment.transaction.mytmoney.MyTMoneyActivity;
import driver.insoftdev.androidpassenger.managers.tracking.TrackingManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentStatus;
import driver.insoftdev.androidpassenger.model.payment.CardDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.userInterface.activities.SimpleMainActivity;
import driver.insoftdev.androidpassenger.userInterface.creditCard.CreditCardInputDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest
{
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception
    {
        // PaymentManager's dialogs and fragments appear over this activity; the card-input test
        // looks for its fragment in this activity's fragment manager.
        activity=TestSupport.signedInHost();
    }

    private static Booking_Obj booking(int id)
    {
        // Waits until fetchBooking's callback delivers a non-null booking; a fetch that answers
        // null keeps the wait going.
        Booking_Obj[] found={null};
        TrackingManager.getInstance().fetchBooking(id,(booking,error) -> found[0]=booking);
        TestSupport.await(() -> found[0]!=null);
        return found[0];
    }

    private static PaymentMethod method(String name)
    {
        // Returns null for a method the signed-in client is not offered, as the Account test
        // shows.
        return PaymentManager.getPaymentForName(name);
    }

    // MyTMoney's page, over the main screen, which pauses: the test pays there
    private ActivityController<MyTMoneyActivity> myTMoneyPage(ActivityController<?> main)
    {
        // getNextStartedActivity takes the next queued intent, so each call consumes one start;
        // with none queued it returns null and the next line would throw.
        Intent started=shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MyTMoneyActivity.class.getName(),started.getComponent().getClassName());
        // Main is paused before the page is built, matching device order where the caller pauses
        // before the new activity appears.
        main.pause();
        return Robolectric.buildActivity(MyTMoneyActivity.class,started).setup();
    }

    // the page closes as on a device: the main screen resumes before the page is destroyed
    private static void payOn(ActivityController<MyTMoneyActivity> page,ActivityController<?> main)
    {
        // The first child of the content root is the page's layout, and its child 1 is the pay
        // control; reordering the page's views breaks this lookup.
        android.view.ViewGroup layout=(android.view.ViewGroup)((android.view.ViewGroup)page.get().findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(1).performClick();
        // The page finishes itself once payment is handled, and only then is its lifecycle wound
        // down.
        TestSupport.await(() -> page.get().isFinishing());
        page.pause();
        main.resume();
        page.stop().destroy();
    }

    @Test
    public void oneMethodIsChosenWithoutAskingAndNoneGivesTheDisabledMessage()
    {
        String[] result=new String[2];
        // With exactly one method the callback gets that method and NoErr without asking, so the
        // result is the name followed by NoErr; an empty list gives the all-disabled message
        // instead.
        PaymentManager.selectPaymentMethod(Collections.singletonList(method("Cash")),(chosen,error) -> result[0]=chosen.name+error,null);
        assertEquals("Cash"+SQError.NoErr,result[0]);
        PaymentManager.selectPaymentMethod(new ArrayList<>(),(chosen,error) -> result[1]=error,null);
        assertEquals(Localization.capitalizedSentence(R.string.cannot_initiate_payment_all_disabled),result[1]);
    }

    @Test
    public void accountPaymentIsHiddenFromAClientWithoutPin()
    {
        // A null pin makes the lookup return null; any pin, here "1234", brings the Account method
        // back.
        AccountManager.getInstance().client.pin=null;
        assertNull(method("Account"));
        AccountManager.getInstance().client.pin="1234";
        assertNotNull(method("Account"));
    }

    @Test
    public void bookingWithoutDropoffCompletesWithoutCharging()
    {
        Booking_Obj booking=booking(103);
        // Removing checkpoint 1 leaves no dropoff, so payWith calls back synchronously with a null
        // error and starts no MyTMoney page.
        booking.RouteCheckpoints.remove(1);
        SQError[] result={SQError.fromMessage("not called")};
        PaymentManager.payWith(method("MyTMoney"),new ArrayList<>(Collections.singletonList(booking)),(bookings,error) -> result[0]=error);
        assertNull(result[0]);
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void cardPaymentWithNoCardOpensTheCardInput() throws Exception
    {
        // With no stored cards, showAccountCardDetails shows a CreditCardInputDialog on the host
        // once the main looper idles.
        AccountManager.getInstance().creditCards.clear();
        PaymentManager.showAccountCardDetails(null,true,(card,error) -> {});
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CreditCardInputDialog));
    }

    @Test
    public void approvedChargeMarksTheBookingPaidOnTheServerAndDeclinedOneRetriesOverTheMainScreen() throws Exception
    {
        // The main screen is started so that the failure dialog is shown over it, which the
        // base-context check below proves.
        ActivityController<SimpleMainActivity> main=TestSupport.startSignedIn();
        ArrayList<Booking_Obj> bookings=new ArrayList<>(Collections.singletonList(booking(103)));
        SQError[] result={SQError.fromMessage("not called")};
        PaymentManager.payWith(method("MyTMoney"),bookings,(paid,error) -> result[0]=error);
        // The first charge is declined, because approval is only switched on later through
        // test/approve_payments, so a failure dialog of actions appears.
        payOn(myTMoneyPage(main),main);
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog()!=null);
        AlertDialog failed=ShadowAlertDialog.getLatestAlertDialog();
        assertSame(main.get(),((android.view.ContextThemeWrapper)failed.getContext()).getBaseContext());
        ListView actions=(ListView)shadowOf(failed).getView();
        // retry: the page opens again, and now the charge is approved
        TestSupport.post("test/approve_payments","{}");
        // Item 0 of the failure actions retries, which starts the MyTMoney page again.
        shadowOf(actions).performItemClick(0);
        payOn(myTMoneyPage(main),main);
        TestSupport.await(() -> result[0]==null);
        assertEquals(CSPaymentStatus.Paid,bookings.get(0).Payment.payment_status);
        // The Paid status is checked both on the local booking and on the server's copy of booking
        // 103.
        assertEquals(CSPaymentStatus.Paid,new JSONObject(TestSupport.get("booking/103")).getJSONObject("Payment").getString("payment_status"));
    }

    @Test
    public void anotherMethodChosenAfterAFailureEndsWithTheRepricingError()
    {
        Booking_Obj booking=booking(103);
        booking.isCurrentBooking=true;
        // Service 99 is one the server does not know, so repricing fails; MyTMoney is the only
        // method set.
        booking.Booking.id_service=99;
        PaymentManager.setPaymentMethods(Collections.singletonList(method("MyTMoney")));
        SQError[] result={null};
        PaymentManager.paymentFailed(method("MyTMoney"),new ArrayList<>(Collections.singletonList(booking)),SQError.fromMessage("Declined"),(paid,error) -> result[0]=error);
        // Item 1 of the failure dialog picks another method, which reprices the booking and ends
        // with the server's error.
        shadowOf((ListView)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(1);
        TestSupport.await(() -> result[0]!=null);
        assertEquals("Unknown travel service",result[0].errorString);
    }

    @Test
    public void automaticCreditRefusesACardExpiringBeforePickupAndAShortWallet()
    {
        List<Booking_Obj> bookings=Collections.singletonList(booking(103));
        CardDetails card=AccountManager.getInstance().getActiveCreditCard();
        // The card expiry is set before the booking's pickup, which is refused synchronously, so
        // no await is needed for the first result.
        card.expiry_year="2026";
        card.expiry_month="01";
        SQError[] result=new SQError[2];
        PaymentMethod wallet=PaymentManager.getWalletMethods().get(0);
        PaymentManager.setAutomaticCreditPayment(bookings,wallet,error -> result[0]=error);
        assertEquals(Localization.capitalizedSentence(R.string.pickup_date_cannot_be_less_than_card_expiry),result[0].errorString);
        card.expiry_year="2099";
        // Then the expiry is moved far out and the journey total raised to 1000.0, so the check
        // reaches the first wallet method, which answers asynchronously with insufficient funds.
        bookings.get(0).BookingCharge.total_journey=1000.0;
        PaymentManager.setAutomaticCreditPayment(bookings,wallet,error -> result[1]=error);
        TestSupport.await(() -> result[1]!=null);
        assertEquals(Localization.capitalizedSentence(R.string.account_insufficient_funds_for_transaction),result[1].errorString);
    }

    @Test
    public void payLaterRepricesWithTheChosenMethodAndAsksForConfirmation()
    {
        SQError[] result={SQError.fromMessage("not called")};
        // With MyTMoney as the only pay-later method, postBookingPayment reprices with it and
        // shows a confirmation carrying the total price.
        PaymentManager.setPayLaterMethods(Collections.singletonList(method("MyTMoney")));
        PaymentManager.postBookingPayment(booking(103),(booking,error) -> result[0]=error);
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog()!=null);
        AlertDialog confirm=ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains(Localization.capitalizedSentence(R.string.total_price_is)));
        // The negative button cancels; after idling, the callback carries the cancelled-payment
        // message.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Localization.capitalizedSentence(R.string.you_cancelled_payment_request),result[0].errorString);
    }
}
