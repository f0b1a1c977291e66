/*
 * Inflates or wraps one card-list row and resolves its views by id once, so callers use the fields
 * instead of repeating lookups. inflate hands off to bind, which hands off to the constructor.
 */
package driver.insoftdev.androidpassenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.userInterface.creditCard.CreditCardIcon;
import driver.insoftdev.androidpassenger.userInterface.views.fontawesome.FAIcon;

// binding of res/layout/credit_card_list_cell_layout.xml
public final class CreditCardListCellLayoutBinding implements ViewBinding
{
    private final FrameLayout rootView;
    public final LinearLayout contentView;
    public final CreditCardIcon cardIcon;
    public final LinearLayout cardNumberContainer;
    public final FAIcon deleteIcon;
    public final TextView activeCardLabel;

    /**
     * Each field is null when the layout has no view with that id, and a view of another class
     * under that id throws ClassCastException on assignment.
     */
    private CreditCardListCellLayoutBinding(FrameLayout rootView)
    {
        this.rootView=rootView;
        contentView=rootView.findViewById(R.id.contentView);
        cardIcon=rootView.findViewById(R.id.cardIcon);
        cardNumberContainer=rootView.findViewById(R.id.cardNumberContainer);
        deleteIcon=rootView.findViewById(R.id.deleteIcon);
        activeCardLabel=rootView.findViewById(R.id.activeCardLabel);
    }

    @Override
    public FrameLayout getRoot()
    {
        return rootView;
    }

    public static CreditCardListCellLayoutBinding inflate(LayoutInflater inflater)
    {
        return inflate(inflater,null,false);
    }

    public static CreditCardListCellLayoutBinding inflate(LayoutInflater inflater,ViewGroup parent,boolean attachToParent)
    {
        // Passing the parent lets it supply LayoutParams from the root's layout_ attributes
        // without attaching the root. Attaching happens on the next line, so parent must not be
        // null when attachToParent is true.
        View root=inflater.inflate(R.layout.credit_card_list_cell_layout,parent,false);
        if(attachToParent) parent.addView(root);
        return bind(root);
    }

    public static CreditCardListCellLayoutBinding bind(View rootView)
    {
        // Throws ClassCastException unless the root is a FrameLayout.
        return new CreditCardListCellLayoutBinding((FrameLayout)rootView);
    }
}
