package driver.insoftdev.androidpassenger.userInterface.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.payment.PaymentManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.userInterface.booking.form.SimpleBookingEntry;
import driver.insoftdev.androidpassenger.userInterface.booking.form.SimpleCheckpointDetailsView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

// BaseMainActivity.postBooking, from the form's request to the booking's dialog
@RunWith(RobolectricTestRunner.class)
public class PostBookingTest
{
    @Before
    public void setUp() throws Exception
    {
        TestSupport.startSignedIn();
    }

    // the booking the form has made, paid in cash, and the form's request to post it
    private static void post(int id_service)
    {
        route(id_service,51.5416,-0.1022,51.5308,-0.1238);
        BookingManager manager=BookingManager.getInstance();
        manager.setPaymentMethod(PaymentManager.getPaymentForName("Cash"));
        NotificationCenter.postNotification(NotificationCenter.CSRequestPostBooking);
    }

    private static void route(int id_service,double... latLngs)
    {
        BookingManager manager=BookingManager.getInstance();
        manager.travelService=AccountManager.getInstance().getTravelService(id_service);
        manager.bookingObj.Booking.id_service=id_service;
        manager.bookingObj.RouteCheckpoints.addAll(Arrays.asList(TestSupport.point("1 High Street, London",latLngs[0],latLngs[1]),TestSupport.point("King's Cross, London",latLngs[2],latLngs[3])));
    }

    // automatic dispatch keeps the posted booking while it waits for a driver
    private static Booking_Obj postWaitingForDriver()
    {
        post(1);
        TestSupport.await(() -> BookingManager.getInstance().bookingObj.Booking.id_booking!=null);
        return BookingManager.getInstance().bookingObj;
    }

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
        post(3);
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog()!=null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Booking "));
        String id=shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().substring(8);
        assertEquals(3,new JSONObject(TestSupport.get("booking/"+id)).getJSONObject("Booking").getInt("id_service"));
    }

    // Courier over 6 km costs £12.00; the vouchers are added from the promo row of the last route point's details
    @Test
    public void thePrimaryVoucherChangesThePriceShownPostedAndStored() throws Exception
    {
        route(3,51.5,-0.1,51.5539593,-0.1);
        SimpleCheckpointDetailsView details=new SimpleCheckpointDetailsView(AppSettings.getDefaultActivity());
        details.isLastEntry=true;
        details.setup(new SimpleBookingEntry(2,BookingManager.getInstance().bookingObj.RouteCheckpoints.get(1)),() -> { });
        BookingManager.getInstance().requestPriceForCurrentBookings(null);
        TestSupport.await(() -> details.self.paymentValueLabel.getText().toString().equals("£12.00"));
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
        TestSupport.await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Booking "));
        String id=shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().substring(8);
        assertEquals(10.8,new JSONObject(TestSupport.get("booking/"+id)).getJSONObject("BookingCharge").getDouble("total_journey"),0);
    }

    @Test
    public void automaticDispatchWaitsForADriverAndShowsTheOneWhoTookIt() throws Exception
    {
        Booking_Obj posted=postWaitingForDriver();
        AlertDialog waiting=ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(waiting.isShowing());
        TestSupport.post("dispatcher/booking/"+posted.Booking.id_booking,"{\"status\":\"Allocated\",\"id_driver_to_car\":8}");
        TestSupport.await(() -> texts(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).contains("Ann Lee"));
        assertFalse(waiting.isShowing());
        assertEquals("Allocated",new JSONObject(TestSupport.get("booking/"+posted.Booking.id_booking)).getJSONObject("Booking").getString("status"));
    }

    @Test
    public void automaticDispatchWithNoDriverInTimeShowsTheNoDriverDialog()
    {
        Booking_Obj posted=postWaitingForDriver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TestSupport.await(() -> ("Booking "+posted.Booking.id_booking).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }
}
