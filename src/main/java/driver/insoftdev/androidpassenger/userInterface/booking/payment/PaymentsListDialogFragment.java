/*
 * Shows the payment methods by their friendly names in a list under a top bar with a close icon. A
 * tap stores the method and dismisses; any dismissal, by tap, close icon or otherwise, ends in
 * onDismiss, which is the only place the callback runs. The list and callback must be set before
 * the view is created, since onCreateView reads the list once.
 */
package driver.insoftdev.androidpassenger.userInterface.booking.payment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.PaymentMethodCallback;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.model.PaymentMethod;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleTopBar;

import java.util.ArrayList;
import java.util.List;

// picks one of the payment methods; closing it answers CanceledError
public class PaymentsListDialogFragment extends BaseDialogFragment
{
    /**
     * Starts empty, so with no methods set the list is empty and the only way out is to close,
     * which answers CanceledError.
     */
    private List<PaymentMethod> paymentMethods=new ArrayList<>();
    private PaymentMethodCallback onPaymentSelected;
    /**
     * Stays null unless a row was tapped, and that null is what onDismiss reads as a cancel.
     */
    private PaymentMethod selected;

    public void setPaymentMethods(List<PaymentMethod> paymentMethods)
    {
        this.paymentMethods=paymentMethods;
    }

    public void setOnPaymentSelected(PaymentMethodCallback onPaymentSelected)
    {
        this.onPaymentSelected=onPaymentSelected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        LinearLayout layout=new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ColorManager.controlsColor);
        SimpleTopBar topBar=new SimpleTopBar(getContext());
        topBar.setTitle(Localization.capitalizeEachWord(R.string.select_payment_method));
        topBar.setLeftIcon(R.string.fa_times_solid,this::dismiss);
        List<String> names=new ArrayList<>();
        for(PaymentMethod method:paymentMethods) names.add(method.friendlyName);
        ListView listView=new ListView(getContext());
        listView.setAdapter(new ArrayAdapter<>(getContext(),android.R.layout.simple_list_item_1,names));
        listView.setOnItemClickListener((parent,view,position,id) ->
        {
            // The position indexes paymentMethods directly, because names was built from it in the
            // same order.
            selected=paymentMethods.get(position);
            dismiss();
        });
        layout.addView(topBar);
        layout.addView(listView);
        return layout;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // The callback runs once per dismissal: the tapped method with NoErr, or null with
        // CanceledError.
        if(onPaymentSelected!=null) onPaymentSelected.onComplete(selected,selected!=null?SQError.NoErr:SQError.CanceledError);
    }
}
