/*
 * Inflates or wraps the card input form and binds its top bar, card view, six text inputs and save
 * button by id, once. The one-argument inflate forwards to the three-argument one, which forwards
 * to bind, which forwards to the private constructor where the lookups happen.
 */
package driver.insoftdev.androidpassenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.userInterface.creditCard.CreditCardView;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleTopBar;
import driver.insoftdev.androidpassenger.userInterface.views.TextInputView;

// binding of res/layout/simple_credit_card_input_layout.xml
public final class SimpleCreditCardInputLayoutBinding implements ViewBinding
{
    private final LinearLayout rootView;
    public final SimpleTopBar topBar;
    public final CreditCardView cardView;
    public final TextInputView cardNumberInput;
    public final TextInputView expiryInput;
    public final TextInputView securityInput;
    public final TextInputView cardholderInput;
    public final TextInputView addressInput;
    public final TextInputView postCodeInput;
    public final TextView saveButton;

    /**
     * The fields hold whatever findViewById returned at construction, so views added to the tree
     * later are never picked up, and absent ids give null.
     */
    private SimpleCreditCardInputLayoutBinding(LinearLayout rootView)
    {
        this.rootView=rootView;
        topBar=rootView.findViewById(R.id.topBar);
        cardView=rootView.findViewById(R.id.cardView);
        cardNumberInput=rootView.findViewById(R.id.cardNumberInput);
        expiryInput=rootView.findViewById(R.id.expiryInput);
        securityInput=rootView.findViewById(R.id.securityInput);
        cardholderInput=rootView.findViewById(R.id.cardholderInput);
        addressInput=rootView.findViewById(R.id.addressInput);
        postCodeInput=rootView.findViewById(R.id.postCodeInput);
        saveButton=rootView.findViewById(R.id.saveButton);
    }

    @Override
    public LinearLayout getRoot()
    {
        return rootView;
    }

    public static SimpleCreditCardInputLayoutBinding inflate(LayoutInflater inflater)
    {
        return inflate(inflater,null,false);
    }

    public static SimpleCreditCardInputLayoutBinding inflate(LayoutInflater inflater,ViewGroup parent,boolean attachToParent)
    {
        // The parent here only shapes the root's LayoutParams. The root is attached in the next
        // step when requested, which needs a non-null parent.
        View root=inflater.inflate(R.layout.simple_credit_card_input_layout,parent,false);
        if(attachToParent) parent.addView(root);
        return bind(root);
    }

    public static SimpleCreditCardInputLayoutBinding bind(View rootView)
    {
        // Casts the root to LinearLayout, so wrapping a view of any other class throws
        // ClassCastException.
        return new SimpleCreditCardInputLayoutBinding((LinearLayout)rootView);
    }
}
