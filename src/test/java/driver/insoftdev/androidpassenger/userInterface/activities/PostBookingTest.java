/*
 * Drives BaseMainActivity's booking post under Robolectric, from the CSRequestPostBooking
 * notification to the booking the test server stores. The helpers fill the shared BookingManager
 * booking with a two-point route and a payment method, then post the notification. Each test then
 * waits on the latest AlertDialog. A title of "Booking <id>" carries the new booking's id, which
 * is read back through TestSupport.get to check what was stored. Card payments run one declined
 * attempt and one approved retry, and PayHost also passes its 3-D Secure page by hand. The
 * automatic-dispatch tests wait for an id and then drive the dispatcher or the clock.
 */
package driver.insoftdev.androidpassenger.userInterface.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.payment.PaymentManager;
import driver.insoftdev.androidpassenger.managers.payment.transaction.payHost.PayHostRedirectDialog;
import driver.insoftdev.androidpassenger.managers.tracking.TrackingManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.userInterface.booking.form.SimpleBookingEntry;
import driver.insoftdev.androidpassenger.userInterface.booking.form.SimpleCheckpointDetailsView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Supplier;

// BaseMainActivity.postBooking, from the form's request to the booking's dialog
@RunWith(RobolectricTestRunner.class)
public class PostBookingTest
{
    @Before
    public void setUp() throws Exception
    {
        // The returned activity is dropped: the tests reach it only through
        // AppSettings.getDefaultActivity and the manager singletons.
        TestSupport.startSignedIn();
    }

    // the booking the form has made, paid by the given method, and the form's request to post it
    private static void post(int id_service,String method)
    {
        // The route and payment method must be on the shared booking before the notification is
        // posted, because the post handler reads them from BookingManager.
        route(id_service,51.5416,-0.1022,51.5308,-0.1238);
        BookingManager.getInstance().setPaymentMethod(PaymentManager.getPaymentForName(method));
        NotificationCenter.postNotification(NotificationCenter.CSRequestPostBooking);
    }

    /**
     * latLngs must hold exactly four values: the pickup's lat and lng, then the dropoff's. The two
     * points are appended to any checkpoints the booking already holds.
     */
    private static void route(int id_service,double... latLngs)
    {
        BookingManager manager=BookingManager.getInstance();
        // The manager's travel service and the booking's id_service are set from the same id so
        // that they agree.
        manager.travelService=AccountManager.getInstance().getTravelService(id_service);
        manager.bookingObj.Booking.id_service=id_service;
        manager.bookingObj.RouteCheckpoints.addAll(Arrays.asList(TestSupport.point("1 High Street, London",latLngs[0],latLngs[1]),TestSupport.point("King's Cross, London",latLngs[2],latLngs[3])));
    }

    // automatic dispatch keeps the posted booking while it waits for a driver
    private static Booking_Obj postWaitingForDriver()
    {
        post(1,"Cash");
        // A non-null id_booking is the only sign the test has that the server accepted the post.
        TestSupport.await(() -> BookingManager.getInstance().bookingObj.Booking.id_booking!=null);
        return BookingManager.getInstance().bookingObj;
    }

    /**
     * Collects the text of every TextView in the tree, depth first, one per line, so a value can
     * be found in a dialog's custom view without knowing its layout. Non-text leaves add nothing.
     */
    private static String texts(View view)
    {
        if(view instanceof TextView) return ((TextView)view).getText()+"\n";
        StringBuilder texts=new StringBuilder();
        if(view instanceof ViewGroup) for(int i=0;i<((ViewGroup)view).getChildCount();i++) texts.append(texts(((ViewGroup)view).getChildAt(i)));
        return texts.toString();
    }

    @Test
    public void aPlainPostIsPaidAndShowsTheRegisteredDialog() throws Exception
    {
        post(3,"Cash");
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog()!=null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Booking "));
        // substring(8) drops the 8 characters of "Booking ", so a title of "Booking 110" gives
        // "110".
        String id=shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().substring(8);
        assertEquals(3,new JSONObject(TestSupport.get("booking/"+id)).getJSONObject("Booking").getInt("id_service"));
    }

    /**
     * Matches on a title prefix and on isShowing, so a dismissed dialog with the same title does
     * not end the wait. It returns whatever dialog is latest once the condition holds.
     */
    private static AlertDialog awaitDialog(String title)
    {
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog()!=null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith(title));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // the host's part of PayHost's 3-D Secure page (Robolectric's WebView loads nothing): it posts the dialog's form
    // and hands the page's redirect to the dialog's WebViewClient
    private static void passThreeDSecurePage() throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle(); // the page of an earlier try goes
        // Evaluated afresh on each call; a PayHostRedirectDialog counts only once its view exists,
        // since that view is the WebView used below.
        Supplier<Fragment> shown=() -> AppSettings.getDefaultActivity().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PayHostRedirectDialog && f.getView()!=null).findFirst().orElse(null);
        TestSupport.await(() -> shown.get()!=null);
        Fragment page=shown.get();
        // The private redirect URL and parameters are read by reflection so the test can post the
        // same form the page would post.
        Field url=PayHostRedirectDialog.class.getDeclaredField("redirectUrl");
        Field params=PayHostRedirectDialog.class.getDeclaredField("urlParams");
        url.setAccessible(true);
        params.setAccessible(true);
        HttpURLConnection form=(HttpURLConnection)new URL((String)url.get(page)).openConnection();
        // Redirects are not followed, so the response's Location header stays readable and can be
        // handed to the dialog's client.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        // Writing a body turns the request into a POST. The body carries only PAY_REQUEST_ID.
        form.getOutputStream().write(("PAY_REQUEST_ID="+((Map<?,?>)params.get(page)).get("PAY_REQUEST_ID")).getBytes());
        WebView view=(WebView)page.getView();
        // true means the dialog's WebViewClient took over the redirect rather than letting the
        // WebView load it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,form.getHeaderField("Location")));
    }

    // a booking paid with the active card through the gateway: declined, and after the test's approval the retry pays it
    private static void payByCard(String method) throws Exception
    {
        post(3,method);
        // The first pass (false) submits, meets the decline, approves payments on the server and
        // retries. The second pass (true) submits again and leaves the loop before any failure
        // dialog is expected.
        for(boolean approved:new boolean[]{false,true})
        {
            awaitDialog("Pay with credit card").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            if(method.equals("PayHost")) passThreeDSecurePage();
            if(approved) break;
            AlertDialog failed=awaitDialog("Payment request failed");
            assertEquals("Transaction declined",shadowOf(failed).getMessage().toString());
            TestSupport.post("test/approve_payments","{}");
            // Item 0 of the failure dialog's list is the retry; it brings the "Pay with credit
            // card" dialog back for the next pass.
            shadowOf((ListView)shadowOf(failed).getView()).performItemClick(0);
        }
        String id=shadowOf(awaitDialog("Booking ")).getTitle().toString().substring(8);
        JSONObject payment=new JSONObject(TestSupport.get("booking/"+id)).getJSONObject("Payment");
        assertEquals("Paid",payment.getString("payment_status"));
        // A non-null order_id shows the gateway transaction was recorded against the booking.
        assertFalse(payment.isNull("order_id"));
    }

    @Test
    public void aBraintreeCardPaymentIsDeclinedUntilApprovedThenPaysTheBooking() throws Exception
    {
        payByCard("Braintree");
    }

    @Test
    public void aPayHostPaymentPassesThreeDSecureDeclinedUntilApprovedThenPaysTheBooking() throws Exception
    {
        payByCard("PayHost");
    }

    // Courier over 6 km costs £12.00; the vouchers are added from the promo row of the last route point's details
    @Test
    public void thePrimaryVoucherChangesThePriceShownPostedAndStored() throws Exception
    {
        route(3,51.5,-0.1,51.5539593,-0.1);
        // The details view is built directly, without the form, and marked as the last entry. That
        // is the state in which the test reads its price label and promo row.
        SimpleCheckpointDetailsView details=new SimpleCheckpointDetailsView(AppSettings.getDefaultActivity());
        details.isLastEntry=true;
        details.setup(new SimpleBookingEntry(2,BookingManager.getInstance().bookingObj.RouteCheckpoints.get(1)),() -> { });
        BookingManager.getInstance().requestPriceForCurrentBookings(null);
        TestSupport.await(() -> details.self.paymentValueLabel.getText().toString().equals("£12.00"));
        // Each pair is a code and the price expected after it. £10.80 is 0.9 × £12.00, not
        // anything derived from £7.00, so the second code is priced from the base fare rather than
        // on top of the first.
        for(String[] voucher:new String[][]{{"SAVE5","£7.00"},{"TENOFF","£10.80"}})
        {
            details.self.promoLabel.performClick();
            AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
            ((EditText)((ViewGroup)shadowOf(dialog).getView()).getChildAt(0)).setText(voucher[0]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.await(() -> details.self.paymentValueLabel.getText().toString().equals(voucher[1]));
        }
        BookingManager.getInstance().setPaymentMethod(PaymentManager.getPaymentForName("Cash"));
        NotificationCenter.postNotification(NotificationCenter.CSRequestPostBooking);
        String id=shadowOf(awaitDialog("Booking ")).getTitle().toString().substring(8);
        // A delta of 0 demands that the stored total equal the shown £10.80 exactly.
        assertEquals(10.8,new JSONObject(TestSupport.get("booking/"+id)).getJSONObject("BookingCharge").getDouble("total_journey"),0);
    }

    @Test
    public void automaticDispatchWaitsForADriverAndShowsTheOneWhoTookIt() throws Exception
    {
        // with automatic tracking off the driver shows in a dialog, not in the tracking view
        DefaultsManager.writeBoolToFile(false,"CSAutoTracking");
        Booking_Obj posted=postWaitingForDriver();
        // Read straight after the post, the latest dialog is the one waiting for a driver.
        AlertDialog waiting=ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(waiting.isShowing());
        // The dispatcher's push allocates driver 8 to the posted booking.
        TestSupport.post("dispatcher/booking/"+posted.Booking.id_booking,"{\"status\":\"Allocated\",\"id_driver_to_car\":8}");
        TestSupport.await(() -> texts(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).contains("Ann Lee"));
        // Both must hold: the waiting dialog is gone, and no tracking began in its place.
        assertFalse(waiting.isShowing() || TrackingManager.getInstance().isTracking());
        assertEquals("Allocated",new JSONObject(TestSupport.get("booking/"+posted.Booking.id_booking)).getJSONObject("Booking").getString("status"));
    }

    @Test
    public void automaticDispatchWithNoDriverInTimeShowsTheNoDriverDialog()
    {
        Booking_Obj posted=postWaitingForDriver();
        // 61 seconds is one second past the 60-second search window that AutomaticDispatchTest
        // measures from the stored start and stop times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The no-driver dialog is recognised by its exact title of "Booking " followed by the
        // booking's id.
        TestSupport.await(() -> ("Booking "+posted.Booking.id_booking).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }
}
