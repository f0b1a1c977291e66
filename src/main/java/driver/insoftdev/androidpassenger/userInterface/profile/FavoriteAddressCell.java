/*
 * Inflates favorites_list_item into itself and exposes its two labels for the caller to fill; the
 * cell itself only sets their colours.
 */
package driver.insoftdev.androidpassenger.userInterface.profile;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.ColorManager;

// a row of the profile's favourite addresses: the address over its alias
public class FavoriteAddressCell extends FrameLayout
{
    public final TextView titleLabel;
    public final TextView subtitleLabel;

    public FavoriteAddressCell(Context context)
    {
        super(context);
        // Inflates into this frame, so the labels are found in this view's own tree just below.
        inflate(context,R.layout.favorites_list_item,this);
        titleLabel=findViewById(R.id.titleLabel);
        subtitleLabel=findViewById(R.id.subtitleLabel);
        titleLabel.setTextColor(ColorManager.textColor);
        subtitleLabel.setTextColor(ColorManager.labelsColor);
    }
}
