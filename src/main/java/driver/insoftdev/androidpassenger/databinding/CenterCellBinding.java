/*
 * Inflates center_cell and holds its root and title label for a caller to fill in and attach.
 */
package driver.insoftdev.androidpassenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import driver.insoftdev.androidpassenger.R;

// binding of res/layout/center_cell.xml
public final class CenterCellBinding implements ViewBinding
{
    private final View rootView;
    public final TextView titleLabel;

    private CenterCellBinding(View rootView,TextView titleLabel)
    {
        this.rootView=rootView;
        this.titleLabel=titleLabel;
    }

    @Override
    public View getRoot()
    {
        return rootView;
    }

    public static CenterCellBinding inflate(LayoutInflater inflater)
    {
        // With no parent, the root's layout_ attributes are not applied and the caller must attach
        // the root; titleLabel is null if the layout lacks that id.
        View root=inflater.inflate(R.layout.center_cell,null,false);
        return new CenterCellBinding(root,root.findViewById(R.id.titleLabel));
    }
}
