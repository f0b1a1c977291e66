/*
 * Holds typed references to the views of the simple_voucher_list_layout resource, each found once
 * by id when the binding is made. Callers either inflate the layout through one of the inflate
 * methods, which inflate and then bind, or bind a root that is already inflated. Both paths end in
 * the private constructor, and getRoot hands the root back so the layout can be placed on screen.
 */
package driver.insoftdev.androidpassenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleTopBar;
import driver.insoftdev.androidpassenger.userInterface.views.fontawesome.FAIcon;
import driver.insoftdev.androidpassenger.userInterface.voucher.LoyaltyVoucherView;

// binding of res/layout/simple_voucher_list_layout.xml
public final class SimpleVoucherListLayoutBinding implements ViewBinding
{
    /**
     * Root of the inflated layout; every view field below is looked up inside it.
     */
    private final View rootView;
    public final SimpleTopBar topBar;
    public final TextView button1;
    public final TextView button2;
    public final TextView button3;
    public final ListView listView;
    public final View noDataView;
    public final FAIcon noDataIcon;
    public final TextView noDataLabel;
    public final LoyaltyVoucherView loyalityVoucherView;

    /**
     * Each child is looked up by id under this root only, and findViewById returns null for an id
     * the root does not contain, so a field is null when the layout lacks that view.
     */
    private SimpleVoucherListLayoutBinding(View rootView)
    {
        this.rootView=rootView;
        topBar=rootView.findViewById(R.id.top_bar);
        button1=rootView.findViewById(R.id.button1);
        button2=rootView.findViewById(R.id.button2);
        button3=rootView.findViewById(R.id.button3);
        listView=rootView.findViewById(R.id.list_view);
        noDataView=rootView.findViewById(R.id.no_data_view);
        noDataIcon=rootView.findViewById(R.id.no_data_icon);
        noDataLabel=rootView.findViewById(R.id.no_data_label);
        loyalityVoucherView=rootView.findViewById(R.id.loyality_voucher_view);
    }

    @Override
    public View getRoot()
    {
        return rootView;
    }

    public static SimpleVoucherListLayoutBinding inflate(LayoutInflater inflater)
    {
        // With no parent, the root gets no layout parameters from a container and is not attached
        // anywhere.
        return inflate(inflater,null,false);
    }

    public static SimpleVoucherListLayoutBinding inflate(LayoutInflater inflater,ViewGroup parent,boolean attachToParent)
    {
        // Inflating with false lets the parent supply layout parameters without attaching, so the
        // root is added by hand only when attachToParent is set.
        View root=inflater.inflate(R.layout.simple_voucher_list_layout,parent,false);
        if(attachToParent) parent.addView(root);
        return bind(root);
    }

    public static SimpleVoucherListLayoutBinding bind(View rootView)
    {
        return new SimpleVoucherListLayoutBinding(rootView);
    }
}
