/*
 * Walks the booking form through its view children: the route panel, each checkpoint's details
 * view, and the dialogs they open. It checks what reaches BookingManager's shared booking and, in
 * the second test, what the server stores. The first test hosts the form in its own
 * ConstraintLayout and stops at the CSRequestPostBooking notification. The second uses the main
 * activity's form, so the post runs through to a "Booking <id>" dialog. The helpers pick favourite
 * addresses, choose items in the latest dialog's list and fetch the details view currently shown.
 */
package driver.insoftdev.androidpassenger.userInterface.booking.form;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.GPSManager;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.notification.NotificationObserver;
import driver.insoftdev.androidpassenger.managers.payment.PaymentManager;
import driver.insoftdev.androidpassenger.userInterface.views.IconEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SimpleBookingFormTest
{
    private static void idle()
    {
        // Runs every task queued on the main looper, so dialogs and fragments opened by a click
        // exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the address of the panel's row from the client's favourites
    private static void pickAddress(AppCompatActivity activity,ViewGroup panel,int row)
    {
        // Clicking a row opens the address selector fragment. Idling lets its view be created
        // before the lookup by tag.
        panel.getChildAt(row).performClick();
        idle();
        // Child 3 of the selector's view is the favourites list; item 0 is picked.
        ListView places=(ListView)((ViewGroup)activity.getSupportFragmentManager().findFragmentByTag("SimpleAddressSelectorDialogFragment").getView()).getChildAt(3);
        shadowOf(places).performItemClick(0);
    }

    private static void pick(int item)
    {
        shadowOf((ListView)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(item);
    }

    private static SimpleCheckpointDetailsView details(SimpleBookingForm form)
    {
        // The details view is re-read after each save, because the form swaps in the next
        // checkpoint's view.
        return (SimpleCheckpointDetailsView)((ViewGroup)form.getChildAt(2)).getChildAt(0);
    }

    @Test
    public void bookingFormWalksTheRouteDetailsAndPostsTheBooking() throws Exception
    {
        AppCompatActivity activity=TestSupport.signedInHost();
        // The host is not the main activity, so the shared booking is reset here before the form
        // reads it.
        BookingManager.getInstance().resetAllBookingData();
        // The pickup row takes its address from this last known device address.
        GPSManager.lastKnownDeviceAddress="King's Cross, London";
        ConstraintLayout mainView=new ConstraintLayout(activity);
        activity.setContentView(mainView);
        SimpleBookingForm form=new SimpleBookingForm(activity);
        mainView.addView(form);
        form.initComponents(mainView,activity);
        ViewGroup panel=(ViewGroup)((ViewGroup)form.getChildAt(2)).getChildAt(0);
        assertEquals("Pickup: King's Cross, London",((TextView)panel.getChildAt(0)).getText().toString());
        // With one route point there is no Next yet: row 7 starts disabled.
        assertFalse(panel.getChildAt(7).isEnabled());

        // Row 1 is the dropoff. A kept stop shifts the rows below it down by one, which is why
        // Service is row 4 and Next is row 8 here but rows 3 and 7 in the second test.
        pickAddress(activity,panel,1);
        // a stop added and removed again, then one kept: it stands between the pickup and the dropoff
        pickAddress(activity,panel,2);
        // After the first stop is added it is row 1; item 0 of its menu removes it.
        panel.getChildAt(1).performClick();
        pick(0);
        pickAddress(activity,panel,2);
        assertEquals("Via Location: 1 High Street, London",((TextView)panel.getChildAt(1)).getText().toString());
        assertEquals("Service: Taxi",((TextView)panel.getChildAt(4)).getText().toString());
        panel.getChildAt(8).performClick();

        // the pickup's details start from the client; an empty name or a bad phone disables the submit
        SimpleCheckpointDetailsView pickup=details(form);
        assertEquals("Jane Doe",pickup.self.nameEditText.getText().toString());
        // getFullNumber gives the digits without the leading plus.
        assertEquals("441111111111",pickup.self.countryCodePicker.getFullNumber());
        assertTrue(pickup.self.saveTextView.isEnabled());
        assertEquals(ViewGroup.GONE,pickup.self.paymentLayout.getVisibility());
        pickup.self.seccondaryPassengerNumber.self.editText.performClick();
        AlertDialog details=ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker passengers=(NumberPicker)shadowOf(details).getView();
        // This service allows up to 4 passengers, against 7 for the MPV in the second test.
        assertEquals(4,passengers.getMaxValue());
        passengers.setValue(3);
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("3",pickup.self.seccondaryPassengerNumber.self.editText.getText().toString());
        pickup.self.nameEditText.setText("");
        assertFalse(pickup.self.saveTextView.isEnabled());
        pickup.self.nameEditText.setText("Jane Doe");
        // A phone with letters disables the save, just as an empty name does.
        pickup.self.phoneEditText.setText("12ab");
        assertFalse(pickup.self.saveTextView.isEnabled());
        pickup.self.countryCodePicker.setFullNumber("+441111111111");
        pickup.self.saveTextView.performClick();
        // The saved phone keeps the plus it was set with.
        assertEquals("+441111111111",BookingManager.getInstance().bookingObj.RouteCheckpoints.get(0).phone_number);
        SimpleCheckpointDetailsView stop=details(form);
        // The second details view is the stop, so it shows no price or extras.
        assertFalse(stop.isLastEntry);
        stop.self.nameEditText.setText("Bob");
        stop.self.countryCodePicker.setFullNumber("+443333333333");
        stop.self.saveTextView.performClick();

        // the last point: price, charges, promo, payment and extras; the mandatory luggage field is picked from its list
        SimpleCheckpointDetailsView last=details(form);
        assertTrue(last.isLastEntry);
        TextView price=last.self.paymentValueLabel;
        // The price is fetched asynchronously; the total seen here is the baseline for the
        // custom-charge check.
        TestSupport.await(() -> price.getText().length()>0);
        String total=price.getText().toString();
        assertEquals(ViewGroup.VISIBLE,last.self.promoLabel.getVisibility());
        assertEquals(ViewGroup.VISIBLE,last.self.customChargesContainer.getVisibility());
        last.self.nameEditText.setText("Ann");
        last.self.countryCodePicker.setFullNumber("+442222222222");
        IconEditText luggage=last.requiredExtraFields.get(0);
        assertFalse(last.self.saveTextView.isEnabled());
        // Focusing the mandatory field opens its list of choices instead of the keyboard; item 1
        // is chosen.
        luggage.self.editText.requestFocus();
        pick(1);
        assertEquals("One bag",BookingManager.getInstance().getBookingExtraField("luggage"));
        assertTrue(last.self.saveTextView.isEnabled());

        // a custom charge is set on the booking and priced again
        CheckBox childSeat=(CheckBox)((ViewGroup)last.self.customChargesContainer.getChildAt(0)).getChildAt(0);
        childSeat.setChecked(true);
        // Checking the box sets the child_seat overwrite to 1 on the booking.
        assertEquals(1,BookingManager.getInstance().bookingObj.Overwrite.get("child_seat").overwrite);
        // The new price is settled only once it differs from the baseline and the loading
        // indicator is gone.
        TestSupport.await(() -> !price.getText().toString().equals(total) && last.self.paymentLoadingIndicator.getVisibility()==ViewGroup.GONE);

        // a price failure shows its message
        BookingManager.getInstance().bookingObj.Booking.id_service=99;
        BookingManager.getInstance().requestPriceForCurrentBookings(null);
        TestSupport.await(() -> price.getText().toString().contains("Unknown travel service"));
        BookingManager.getInstance().bookingObj.Booking.id_service=1;

        // submitting asks BaseMainActivity to post the booking (PostBookingTest follows it from there)
        boolean[] requested={false};
        // The observer must be registered before the click, because the notification is the only
        // thing the test waits on.
        NotificationObserver observer=new NotificationObserver();
        observer.registerNotification(NotificationCenter.CSRequestPostBooking,() ->
        {
            requested[0]=true;
            return null;
        });
        last.self.saveTextView.performClick();
        TestSupport.await(() -> requested[0]);
        // Checkpoints are in route order: 0 pickup, 1 stop, 2 dropoff.
        assertEquals("Bob",BookingManager.getInstance().bookingObj.RouteCheckpoints.get(1).recipient_name);
        assertEquals("Ann",BookingManager.getInstance().bookingObj.RouteCheckpoints.get(2).recipient_name);
        assertEquals(3,(int)BookingManager.getInstance().bookingObj.Booking.passengers_number);
        assertEquals("One bag",BookingManager.getInstance().getBookingExtraField("luggage"));
        // Unregistering keeps this observer from catching the notifications of later tests.
        observer.unregisterNotifications();
        form.removeForm();
        // removeForm takes the form out of the host layout, leaving it empty.
        assertEquals(0,mainView.getChildCount());
    }

    // the car type of a service with several, a rental's duration and a flight, kept in the booking the app posts
    @Test
    public void carTypeAndRentalDurationAreChosenInTheFormAndPosted() throws Exception
    {
        AppCompatActivity activity=TestSupport.startSignedIn().get();
        ViewGroup main=activity.findViewById(R.id.main_layout);
        // The main activity's booking form is the top child of its main layout.
        SimpleBookingForm form=(SimpleBookingForm)main.getChildAt(main.getChildCount()-1);
        ViewGroup panel=(ViewGroup)((ViewGroup)form.getChildAt(2)).getChildAt(0);
        // Row 0 is the pickup and row 1 the dropoff, each taken from the favourites.
        pickAddress(activity,panel,0);
        pickAddress(activity,panel,1);
        TextView carType=(TextView)panel.getChildAt(4);
        carType.performClick();
        pick(1);
        assertEquals("Car: MPV",carType.getText().toString());
        panel.getChildAt(7).performClick();
        details(form).self.seccondaryPassengerNumber.performClick();
        // Choosing the MPV raises the passenger limit to 7.
        assertEquals(7,((NumberPicker)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getMaxValue());

        // back to the panel: a rental has one car type and asks its duration before Next
        ((ViewGroup)form.getChildAt(0)).getChildAt(0).performClick();
        // Item 1 of the service list is the rental. It has a single car type, so the car row hides
        // and Next stays disabled until a duration is chosen.
        panel.getChildAt(3).performClick();
        pick(1);
        assertEquals(ViewGroup.GONE,carType.getVisibility());
        assertFalse(panel.getChildAt(7).isEnabled());
        // Item 2 of the duration list is the three-hour option that the summary and the stored
        // duration show below.
        panel.getChildAt(5).performClick();
        pick(2);
        // it meets an arriving flight
        panel.getChildAt(6).performClick();
        pick(1);
        AlertDialog flight=ShadowAlertDialog.getLatestAlertDialog();
        ((EditText)shadowOf(flight).getView()).setText("BA123");
        // The flight number is entered in the flight dialog's single EditText and confirmed.
        flight.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        panel.getChildAt(7).performClick();
        // The details view's left text ends with a summary line for the rental.
        assertTrue(details(form).self.leftTextView.getText().toString().endsWith("\nRent COMPACT for 3 hours"));
        assertEquals(ViewGroup.VISIBLE,details(form).self.rightTextView.getVisibility());
        details(form).self.saveTextView.performClick();
        SimpleCheckpointDetailsView dropoff=details(form);
        dropoff.self.nameEditText.setText("Ann");
        dropoff.self.countryCodePicker.setFullNumber("+442222222222");
        TestSupport.await(() -> dropoff.self.paymentValueLabel.getText().length()>0);
        // Cash is set before the final save, so the post needs no card dialog.
        BookingManager.getInstance().setPaymentMethod(PaymentManager.getPaymentForName("Cash"));
        dropoff.self.saveTextView.performClick();
        TestSupport.await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Booking "));
        JSONObject posted=new JSONObject(TestSupport.get("booking/"+shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().substring(8))).getJSONObject("Booking");
        // The duration is stored in seconds: 3 hours is 3 × 3600 = 10800.
        assertEquals(3*3600,posted.getInt("duration"));
        assertEquals(3,posted.getInt("id_car_type"));
        assertEquals("arrival BA123",posted.getString("flight_type")+" "+posted.getString("flight_number"));
        // pickup_time is stored as "yyyy-MM-dd HH:mm:ss", with no time zone.
        assertTrue(posted.getString("pickup_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}
