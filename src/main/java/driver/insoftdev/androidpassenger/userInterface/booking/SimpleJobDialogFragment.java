/*
 * booking and driverProfile are set as fields before show. onCreateView then builds a top bar
 * titled with the booking id and one text row for each known value. Driver rows are added only
 * when driverProfile is present.
 */
package driver.insoftdev.androidpassenger.userInterface.booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.model.DriverProfile;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleTopBar;

// a booking's details and, when known, its driver
public class SimpleJobDialogFragment extends BaseDialogFragment
{
    public Booking_Obj booking;
    public DriverProfile driverProfile;
    /**
     * addRow appends to this layout, so it must be built before the first addRow.
     */
    private LinearLayout layout;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        layout=new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        SimpleTopBar topBar=new SimpleTopBar(getContext());
        topBar.setTitle(Localization.capitalizeEachWord(R.string.booking)+" "+booking.Booking.id_booking);
        topBar.setLeftIcon(R.string.fa_chevron_left_solid,this::dismiss);
        layout.addView(topBar);
        addRow(R.string.pickup_information,booking.Booking.pickup_address);
        addRow(R.string.dropoff_information,booking.Booking.dropoff_address);
        addRow(R.string.date,booking.Booking.pickup_time);
        addRow(R.string.status,booking.Booking.status);
        addRow(R.string.payment,booking.Booking.payment_method);
        // A null total_journey becomes null and addRow drops the price row; otherwise its string
        // value is shown, for example 25.5 as "25.5".
        addRow(R.string.price,booking.BookingCharge.total_journey==null?null:String.valueOf(booking.BookingCharge.total_journey));
        if(driverProfile!=null)
        {
            // The driver row joins name, car model and plate into one line.
            addRow(R.string.driver,driverProfile.name+", "+driverProfile.car_model+" "+driverProfile.car_plate);
            addRow(R.string.phone_number,driverProfile.phone_number);
        }
        return layout;
    }

    private void addRow(int titleRes,String value)
    {
        // Null means the field is unknown: no row at all, not an empty one.
        if(value==null) return;
        TextView row=new TextView(getContext());
        int padding=Utilities.getDPFromPixels(10);
        row.setPadding(padding,padding,padding,0);
        row.setTextColor(ColorManager.textColor);
        row.setText(Localization.capitalizedSentence(titleRes)+": "+value);
        layout.addView(row);
    }
}
