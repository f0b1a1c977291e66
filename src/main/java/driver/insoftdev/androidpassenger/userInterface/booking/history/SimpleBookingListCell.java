/*
 * Lays out one booking in the history list: the route in bold, then date, status and price on one
 * row, then a row where the caller's action icons fill the left part and the fixed details icon
 * sits at the right. Callers call update for each booking and then addDetail for each action,
 * because update clears the icons from before.
 */
package driver.insoftdev.androidpassenger.userInterface.booking.history;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.userInterface.views.fontawesome.FAIcon;

import java.util.Locale;

// a booking row of the history: route, date, status, price, and a row of action icons with the details icon at its end
public class SimpleBookingListCell extends LinearLayout
{
    private final TextView routeLabel;
    private final TextView dateLabel;
    private final TextView statusLabel;
    private final TextView priceLabel;
    private final LinearLayout detailsRow;
    public final FAIcon moreDetailsIcon;

    public SimpleBookingListCell(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
        int padding=Utilities.getDPFromPixels(10);
        setPadding(padding,padding,padding,padding);
        routeLabel=label(Typeface.BOLD);
        addView(routeLabel);
        LinearLayout infoRow=new LinearLayout(context);
        dateLabel=label(Typeface.NORMAL);
        statusLabel=label(Typeface.NORMAL);
        priceLabel=label(Typeface.BOLD);
        // Date and status each get half of the width the price leaves over, and the price takes
        // only the width it needs at the right.
        infoRow.addView(dateLabel,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
        infoRow.addView(statusLabel,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
        infoRow.addView(priceLabel);
        addView(infoRow);
        LinearLayout iconsRow=new LinearLayout(context);
        iconsRow.setGravity(Gravity.CENTER_VERTICAL);
        detailsRow=new LinearLayout(context);
        moreDetailsIcon=new FAIcon(context);
        moreDetailsIcon.setIcon(R.string.fa_info_circle_solid,22,ColorManager.themeColor,8);
        // The action row takes all leftover width, which keeps moreDetailsIcon at the row's end
        // however many icons there are.
        iconsRow.addView(detailsRow,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
        iconsRow.addView(moreDetailsIcon);
        addView(iconsRow);
    }

    private TextView label(int style)
    {
        TextView label=new TextView(getContext());
        label.setTextColor(ColorManager.textColor);
        label.setTypeface(null,style);
        return label;
    }

    // a recycled row drops the previous booking's action icons
    public void update(Booking_Obj booking)
    {
        // With a dropoff, both addresses are joined by an arrow; without one, only the pickup is
        // shown.
        routeLabel.setText(booking.hasDropoff()?booking.Booking.pickup_address+" \u2192 "+booking.Booking.dropoff_address
                :booking.Booking.pickup_address);
        dateLabel.setText(booking.Booking.pickup_time);
        statusLabel.setText(booking.Booking.status);
        Double total=booking.BookingCharge.total_journey;
        // Locale.US fixes the dot as the decimal separator with two decimals, so 12.5 prints as
        // 12.50 followed by the currency code; a missing total leaves the price blank.
        priceLabel.setText(total==null?"":String.format(Locale.US,"%.2f %s",total,AppSettings.getInstance().CSLocalizationCurrencyCode));
        detailsRow.removeAllViews();
    }

    public void addDetail(int faIcon,SQResult action)
    {
        addDetail(faIcon,ColorManager.themeColor,action);
    }

    /**
     * Each call appends one tappable icon at the action row's end, so icons appear in the order
     * they are added.
     */
    public void addDetail(int faIcon,int color,SQResult action)
    {
        FAIcon icon=new FAIcon(getContext());
        icon.setIcon(faIcon,22,color,8);
        icon.setOnClickListener(view -> action.onComplete());
        detailsRow.addView(icon);
    }
}
