/*
 * Opens an AlertDialog with an EditText for the flight number, filled in from the booking that
 * BookingManager holds. It reports ok or cancel through the callback.
 */
package driver.insoftdev.androidpassenger.userInterface.booking;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.BoolCallback;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.enums.CSFlightType;

// the flight of an airport booking, arrival or departure, and its number; when editable the number typed is written to
// the booking being made; the callback gets true for ok
public class AirportView
{
    private final Context context;

    public AirportView(Context context)
    {
        this.context=context;
    }

    public void show(String flightType,boolean editable,BoolCallback callback)
    {
        // A reference to the booking BookingManager holds, so writing flight_number here changes
        // that booking directly.
        Booking_Obj.Booking booking=BookingManager.getInstance().bookingObj.Booking;
        EditText numberInput=new EditText(context);
        numberInput.setHint(Localization.capitalizedSentence(R.string.flight_number));
        numberInput.setText(booking.flight_number);
        // A disabled field shows the number read-only.
        numberInput.setEnabled(editable);
        // Any flightType other than CSFlightType.Arrival, null included, shows the departure
        // label.
        new AlertDialog.Builder(context)
                .setTitle(Localization.capitalizeEachWord(R.string.flight_details))
                .setMessage(Localization.capitalizeEachWord(CSFlightType.Arrival.equals(flightType)?R.string.arrival:R.string.departure))
                .setView(numberInput)
                .setPositiveButton(Localization.capitalizeEachWord(R.string.ok),(dialog,which) ->
                {
                    // Only an editable dialog writes the number back, but a read-only ok still
                    // reports true; cancel leaves the booking unchanged and reports false.
                    if(editable) booking.flight_number=numberInput.getText().toString();
                    callback.onComplete(true);
                })
                .setNegativeButton(Localization.capitalizeEachWord(R.string.cancel),(dialog,which) -> callback.onComplete(false))
                .show();
    }
}
