/*
 * Inflates or wraps the card list screen layout and holds its top bar and list view, which are
 * resolved once by id when the binding is built.
 */
package driver.insoftdev.androidpassenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.viewbinding.ViewBinding;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleTopBar;

// binding of res/layout/credit_card_list_layout.xml
public final class CreditCardListLayoutBinding implements ViewBinding
{
    private final LinearLayout rootView;
    public final SimpleTopBar topBar;
    public final ListView paymentsListView;

    private CreditCardListLayoutBinding(LinearLayout rootView)
    {
        this.rootView=rootView;
        topBar=rootView.findViewById(R.id.topBar);
        paymentsListView=rootView.findViewById(R.id.paymentsListView);
    }

    @Override
    public LinearLayout getRoot()
    {
        return rootView;
    }

    public static CreditCardListLayoutBinding inflate(LayoutInflater inflater)
    {
        return inflate(inflater,null,false);
    }

    public static CreditCardListLayoutBinding inflate(LayoutInflater inflater,ViewGroup parent,boolean attachToParent)
    {
        // Here the parent only supplies layout params, and the root is attached afterwards only
        // when asked; a null parent with attachToParent true throws NullPointerException.
        View root=inflater.inflate(R.layout.credit_card_list_layout,parent,false);
        if(attachToParent) parent.addView(root);
        return bind(root);
    }

    public static CreditCardListLayoutBinding bind(View rootView)
    {
        // The root must be a LinearLayout or the cast throws, and ids missing from the layout
        // leave their fields null.
        return new CreditCardListLayoutBinding((LinearLayout)rootView);
    }
}
