/*
 * Inflates the booking list layout and binds its top bar, three status labels, a line view, a
 * paging list and a no-data panel with its icon and label, each found once by id.
 */
package driver.insoftdev.androidpassenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.userInterface.views.PagingListView;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleTopBar;
import driver.insoftdev.androidpassenger.userInterface.views.fontawesome.FAIcon;

// binding of res/layout/simple_booking_list_layout.xml
public final class SimpleBookingListLayoutBinding implements ViewBinding
{
    private final LinearLayout rootView;
    public final SimpleTopBar topBar;
    public final TextView status1;
    public final TextView status2;
    public final TextView status3;
    public final View lineView;
    public final PagingListView listView;
    public final LinearLayout noDataView;
    public final FAIcon noDataIcon;
    public final TextView noDataLabel;

    /**
     * Lookups run in the constructor, so every field is fixed at construction, and an id missing
     * from the layout leaves that field null.
     */
    private SimpleBookingListLayoutBinding(LinearLayout rootView)
    {
        this.rootView=rootView;
        topBar=rootView.findViewById(R.id.topBar);
        status1=rootView.findViewById(R.id.status1);
        status2=rootView.findViewById(R.id.status2);
        status3=rootView.findViewById(R.id.status3);
        lineView=rootView.findViewById(R.id.lineView);
        listView=rootView.findViewById(R.id.listView);
        noDataView=rootView.findViewById(R.id.noDataView);
        noDataIcon=rootView.findViewById(R.id.noDataIcon);
        noDataLabel=rootView.findViewById(R.id.noDataLabel);
    }

    @Override
    public LinearLayout getRoot()
    {
        return rootView;
    }

    public static SimpleBookingListLayoutBinding inflate(LayoutInflater inflater)
    {
        // Inflates with no parent and casts the root to LinearLayout, which throws
        // ClassCastException if the layout's root is another class; the caller must attach the
        // returned root itself.
        return new SimpleBookingListLayoutBinding((LinearLayout)inflater.inflate(R.layout.simple_booking_list_layout,null,false));
    }
}
