/*
 * Shows one AlertDialog titled with the booking id, with the registered text followed by the
 * pickup time.
 */
package driver.insoftdev.androidpassenger.userInterface.booking;

import android.app.Activity;
import android.app.AlertDialog;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

// the booking was registered: its number and pickup time
public class BookingRegisteredDialog
{
    private final Activity activity;

    public BookingRegisteredDialog(Activity activity)
    {
        this.activity=activity;
    }

    public void show(Booking_Obj booking)
    {
        // The pickup_at_X text is a format pattern filled with the date from
        // Utilities.getNiceStringFromDate; ok has no listener and only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(Localization.capitalizedSentence(R.string.booking)+" "+booking.Booking.id_booking)
                .setMessage(Localization.capitalizedSentence(R.string.booking_registered)+"\n"
                        +String.format(Localization.capitalizedSentence(R.string.pickup_at_X),Utilities.getNiceStringFromDate(booking.pickupDate())))
                .setPositiveButton(Localization.capitalizeEachWord(R.string.ok),null)
                .show();
    }
}
