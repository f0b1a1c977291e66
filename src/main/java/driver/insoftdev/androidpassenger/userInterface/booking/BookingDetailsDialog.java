/*
 * Puts a NumberPicker in an AlertDialog and writes Booking.passengers_number on the given booking
 * only when ok is pressed.
 */
package driver.insoftdev.androidpassenger.userInterface.booking;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.NumberPicker;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.BoolCallback;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.CarType;

// the number of passengers, from 1 to what the car type seats, written to the booking; the callback gets true for ok
public class BookingDetailsDialog
{
    private final Context context;

    public BookingDetailsDialog(Context context)
    {
        this.context=context;
    }

    public void show(Booking_Obj booking,CarType carType,BoolCallback callback)
    {
        NumberPicker picker=new NumberPicker(context);
        picker.setMinValue(1);
        // The upper bound is the car type's passenger count when there is one, else the booking's
        // current count; a car seating 4 gives 1 to 4, while no car type with 2 booked gives 1 to
        // 2.
        picker.setMaxValue(carType!=null && carType.passengers!=null?carType.passengers:booking.Booking.passengers_number);
        picker.setValue(booking.Booking.passengers_number);
        new AlertDialog.Builder(context)
                .setTitle(Localization.capitalizeEachWord(R.string.passengers))
                .setMessage(carType!=null?carType.car_type:null)
                .setView(picker)
                .setPositiveButton(Localization.capitalizeEachWord(R.string.ok),(dialog,which) ->
                {
                    // Written only on ok; cancel leaves the count as it was and reports false.
                    booking.Booking.passengers_number=picker.getValue();
                    callback.onComplete(true);
                })
                .setNegativeButton(Localization.capitalizeEachWord(R.string.cancel),(dialog,which) -> callback.onComplete(false))
                .show();
    }
}
