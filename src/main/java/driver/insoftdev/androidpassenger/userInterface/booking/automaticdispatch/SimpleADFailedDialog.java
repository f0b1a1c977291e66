/*
 * All fields must be set before show: the title lists the booking ids through BookingManager, the
 * message holds the search time, and each button calls its callback.
 */
package driver.insoftdev.androidpassenger.userInterface.booking.automaticdispatch;

import android.app.AlertDialog;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.booking.ADRule;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import java.util.ArrayList;

// no driver took the bookings within the rule's search time: a new booking, or the client's bookings
public class SimpleADFailedDialog
{
    /**
     * Starts empty; the caller adds the bookings the failed search covered.
     */
    public ArrayList<Booking_Obj> bookings=new ArrayList<>();
    public ADRule adRule;
    public SQResult resetBookingFormCallback;
    public SQResult showBookingsCallback;

    public void show()
    {
        // Not cancelable, so it closes only through one of its buttons, each handing control to a
        // callback; adRule.search_time is in seconds and is turned into readable text.
        new AlertDialog.Builder(AppSettings.getDefaultActivity())
                .setTitle(Localization.capitalizedSentence(R.string.booking)+" "+BookingManager.getBookingIDsForBookings(bookings))
                .setMessage(String.format(Localization.capitalizedSentence(R.string.no_driver_found_within_X),
                        Utilities.getPrettyCalendaristicDurationFromSeconds(adRule.search_time)))
                .setCancelable(false)
                .setPositiveButton(Localization.capitalizeEachWord(R.string.new_booking),(dialog,which) -> resetBookingFormCallback.onComplete())
                .setNegativeButton(Localization.capitalizeEachWord(R.string.my_bookings),(dialog,which) -> showBookingsCallback.onComplete())
                .show();
    }
}
