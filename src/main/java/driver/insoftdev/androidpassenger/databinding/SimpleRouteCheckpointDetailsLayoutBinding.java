/*
 * Inflates the route checkpoint details form and binds its text fields, phone entry with country
 * code picker, payment area, custom charge and booking field containers, and save text view, each
 * found once by id. Only the three-argument inflate creates it. The private constructor does all
 * the lookups, and the class keeps no other state.
 */
package driver.insoftdev.androidpassenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;

import com.hbb20.CountryCodePicker;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.userInterface.views.IconEditText;

// binding of res/layout/simple_route_checkpoint_details_layout.xml
public final class SimpleRouteCheckpointDetailsLayoutBinding implements ViewBinding
{
    private final LinearLayout rootView;
    public final TextView leftTextView;
    public final TextView rightTextView;
    public final TextView routePointDetailsLabel;
    /**
     * seccondaryPassengerNumber and addressDetailsField are IconEditText views, while the name,
     * phone and observations fields are plain AppCompatEditText, and these types decide which
     * methods screen code can call on each.
     */
    public final IconEditText seccondaryPassengerNumber;
    public final AppCompatEditText nameEditText;
    public final LinearLayout phoneContainer;
    /**
     * The picker class comes from the imported country code picker library, and a different class
     * under that id throws ClassCastException on assignment.
     */
    public final CountryCodePicker countryCodePicker;
    public final AppCompatEditText phoneEditText;
    public final IconEditText addressDetailsField;
    public final AppCompatEditText observationsEditText;
    /**
     * Both custom containers are bound only as LinearLayouts, and nothing here adds children to
     * them or to the payment area.
     */
    public final LinearLayout customChargesContainer;
    public final LinearLayout paymentLayout;
    public final TextView paymentLabel;
    public final LinearLayout paymentValueContainer;
    public final TextView paymentValueLabel;
    public final ProgressBar paymentLoadingIndicator;
    public final TextView promoLabel;
    public final LinearLayout paymentButton;
    public final ImageView currentPaymentIcon;
    public final TextView currentPaymentLabel;
    public final TextView customBookingFieldsLabel;
    public final LinearLayout customBookingFieldsContainer;
    public final TextView saveTextView;

    private SimpleRouteCheckpointDetailsLayoutBinding(LinearLayout rootView)
    {
        // The lookups do not depend on one another, and an id absent from the layout simply leaves
        // its field null.
        this.rootView=rootView;
        leftTextView=rootView.findViewById(R.id.leftTextView);
        rightTextView=rootView.findViewById(R.id.rightTextView);
        routePointDetailsLabel=rootView.findViewById(R.id.routePointDetailsLabel);
        seccondaryPassengerNumber=rootView.findViewById(R.id.seccondaryPassengerNumber);
        nameEditText=rootView.findViewById(R.id.nameEditText);
        phoneContainer=rootView.findViewById(R.id.phoneContainer);
        countryCodePicker=rootView.findViewById(R.id.countryCodePicker);
        phoneEditText=rootView.findViewById(R.id.phoneEditText);
        addressDetailsField=rootView.findViewById(R.id.addressDetailsField);
        observationsEditText=rootView.findViewById(R.id.observationsEditText);
        customChargesContainer=rootView.findViewById(R.id.customChargesContainer);
        paymentLayout=rootView.findViewById(R.id.paymentLayout);
        paymentLabel=rootView.findViewById(R.id.paymentLabel);
        paymentValueContainer=rootView.findViewById(R.id.paymentValueContainer);
        paymentValueLabel=rootView.findViewById(R.id.paymentValueLabel);
        paymentLoadingIndicator=rootView.findViewById(R.id.paymentLoadingIndicator);
        promoLabel=rootView.findViewById(R.id.promoLabel);
        paymentButton=rootView.findViewById(R.id.paymentButton);
        currentPaymentIcon=rootView.findViewById(R.id.currentPaymentIcon);
        currentPaymentLabel=rootView.findViewById(R.id.currentPaymentLabel);
        customBookingFieldsLabel=rootView.findViewById(R.id.customBookingFieldsLabel);
        customBookingFieldsContainer=rootView.findViewById(R.id.customBookingFieldsContainer);
        saveTextView=rootView.findViewById(R.id.saveTextView);
    }

    @Override
    public LinearLayout getRoot()
    {
        return rootView;
    }

    public static SimpleRouteCheckpointDetailsLayoutBinding inflate(LayoutInflater inflater,ViewGroup parent,boolean attachToParent)
    {
        // parent supplies LayoutParams from the root's layout_ attributes without attaching the
        // root. The root joins parent on the next line only when attachToParent is true, which
        // needs a non-null parent. The cast throws unless the root is a LinearLayout.
        View root=inflater.inflate(R.layout.simple_route_checkpoint_details_layout,parent,false);
        if(attachToParent) parent.addView(root);
        return new SimpleRouteCheckpointDetailsLayoutBinding((LinearLayout)root);
    }
}
