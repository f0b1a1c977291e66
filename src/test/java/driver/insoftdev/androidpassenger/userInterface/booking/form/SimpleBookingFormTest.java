package driver.insoftdev.androidpassenger.userInterface.booking.form;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.GPSManager;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.notification.NotificationObserver;
import driver.insoftdev.androidpassenger.userInterface.views.IconEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SimpleBookingFormTest
{
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bookingFormWalksTheRouteDetailsAndPostsTheBooking() throws Exception
    {
        AppCompatActivity activity=TestSupport.signedInHost();
        BookingManager.getInstance().resetAllBookingData();
        GPSManager.lastKnownDeviceAddress="King's Cross, London";
        ConstraintLayout mainView=new ConstraintLayout(activity);
        activity.setContentView(mainView);
        SimpleBookingForm form=new SimpleBookingForm(activity);
        mainView.addView(form);
        form.initComponents(mainView,activity);
        ViewGroup panel=(ViewGroup)((ViewGroup)form.getChildAt(2)).getChildAt(0);
        assertEquals("Pickup: King's Cross, London",((TextView)panel.getChildAt(0)).getText().toString());
        assertFalse(panel.getChildAt(3).isEnabled());

        // the dropoff from the client's favourites
        panel.getChildAt(1).performClick();
        idle();
        ListView places=(ListView)((ViewGroup)activity.getSupportFragmentManager().findFragmentByTag("SimpleAddressSelectorDialogFragment").getView()).getChildAt(3);
        shadowOf(places).performItemClick(0);
        assertEquals("Service: Taxi",((TextView)panel.getChildAt(2)).getText().toString());
        panel.getChildAt(3).performClick();

        // the pickup's details start from the client; an empty name or a bad phone disables the submit
        SimpleCheckpointDetailsView pickup=(SimpleCheckpointDetailsView)((ViewGroup)form.getChildAt(2)).getChildAt(0);
        assertEquals("Jane Doe",pickup.self.nameEditText.getText().toString());
        assertEquals("441111111111",pickup.self.countryCodePicker.getFullNumber());
        assertTrue(pickup.self.saveTextView.isEnabled());
        assertEquals(ViewGroup.GONE,pickup.self.paymentLayout.getVisibility());
        pickup.self.seccondaryPassengerNumber.performClick();
        AlertDialog details=ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker passengers=(NumberPicker)shadowOf(details).getView();
        assertEquals(4,passengers.getMaxValue());
        passengers.setValue(3);
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("3",pickup.self.seccondaryPassengerNumber.self.editText.getText().toString());
        pickup.self.nameEditText.setText("");
        assertFalse(pickup.self.saveTextView.isEnabled());
        pickup.self.nameEditText.setText("Jane Doe");
        pickup.self.phoneEditText.setText("12ab");
        assertFalse(pickup.self.saveTextView.isEnabled());
        pickup.self.countryCodePicker.setFullNumber("+441111111111");
        pickup.self.saveTextView.performClick();
        assertEquals("+441111111111",BookingManager.getInstance().bookingObj.RouteCheckpoints.get(0).phone_number);

        // the last point: price, charges, promo, payment and extras; the mandatory luggage field is picked from its list
        SimpleCheckpointDetailsView last=(SimpleCheckpointDetailsView)((ViewGroup)form.getChildAt(2)).getChildAt(0);
        assertTrue(last.isLastEntry);
        TextView price=last.self.paymentValueLabel;
        TestSupport.await(() -> price.getText().length()>0);
        String total=price.getText().toString();
        assertEquals(ViewGroup.VISIBLE,last.self.promoLabel.getVisibility());
        assertEquals(ViewGroup.VISIBLE,last.self.customChargesContainer.getVisibility());
        last.self.nameEditText.setText("Ann");
        last.self.countryCodePicker.setFullNumber("+442222222222");
        IconEditText luggage=last.requiredExtraFields.get(0);
        assertFalse(last.self.saveTextView.isEnabled());
        luggage.self.editText.requestFocus();
        shadowOf((ListView)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(1);
        assertEquals("One bag",BookingManager.getInstance().getBookingExtraField("luggage"));
        assertTrue(last.self.saveTextView.isEnabled());

        // a custom charge is set on the booking and priced again
        CheckBox childSeat=(CheckBox)((ViewGroup)last.self.customChargesContainer.getChildAt(0)).getChildAt(0);
        childSeat.setChecked(true);
        assertEquals(1,BookingManager.getInstance().bookingObj.Overwrite.get("child_seat").overwrite);
        TestSupport.await(() -> !price.getText().toString().equals(total) && last.self.paymentLoadingIndicator.getVisibility()==ViewGroup.GONE);

        // a price failure shows its message
        BookingManager.getInstance().bookingObj.Booking.id_service=99;
        BookingManager.getInstance().requestPriceForCurrentBookings(null);
        TestSupport.await(() -> price.getText().toString().contains("Unknown travel service"));
        BookingManager.getInstance().bookingObj.Booking.id_service=1;

        // submitting asks BaseMainActivity to post the booking (PostBookingTest follows it from there)
        boolean[] requested={false};
        NotificationObserver observer=new NotificationObserver();
        observer.registerNotification(NotificationCenter.CSRequestPostBooking,() ->
        {
            requested[0]=true;
            return null;
        });
        last.self.saveTextView.performClick();
        TestSupport.await(() -> requested[0]);
        assertEquals("Ann",BookingManager.getInstance().bookingObj.RouteCheckpoints.get(1).recipient_name);
        assertEquals(3,(int)BookingManager.getInstance().bookingObj.Booking.passengers_number);
        assertEquals("One bag",BookingManager.getInstance().getBookingExtraField("luggage"));
        observer.unregisterNotifications();
        form.removeForm();
        assertEquals(0,mainView.getChildCount());
    }
}
