/*
 * Its fields are set before show, which opens one SimpleInfoDialog with a car icon in the success
 * colour. The booking id is the title, and the driver's name, car and phone are three body lines.
 */
package driver.insoftdev.androidpassenger.userInterface.booking.automaticdispatch;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.model.DriverProfile;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleInfoDialog;

// the driver who took the booking and their car; without a profile (its fetch failed) only the booking
public class SimpleADDriverProfileView
{
    public Booking_Obj booking;
    public DriverProfile driverProfile;

    public void show()
    {
        // Without a profile the body is an empty string.
        String details=driverProfile==null?"":Localization.capitalizeEachWord(R.string.driver)+": "+driverProfile.name
                +"\n"+driverProfile.car_model+" "+driverProfile.car_plate+"\n"+driverProfile.phone_number;
        new SimpleInfoDialog().show(R.string.fa_car_alt_solid,ColorManager.successColor,
                Localization.capitalizedSentence(R.string.booking)+" "+booking.Booking.id_booking,details,
                Localization.capitalizeEachWord(R.string.ok),null,null);
    }
}
