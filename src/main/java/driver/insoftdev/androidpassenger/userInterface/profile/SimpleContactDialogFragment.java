/*
 * Inflates the contact layout and puts a back chevron in the top bar that closes the fragment. It
 * then sets up the phone and e-mail rows from AppSettings. setUp hides a row whose value is
 * missing; otherwise it labels and colours the row and wires a tap to its action. The phone row
 * calls through Utilities.callNumber, and the e-mail row opens a mail app with a mailto address.
 */
package driver.insoftdev.androidpassenger.userInterface.profile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleTopBar;

// the company's phone number and e-mail address from the settings: tapping one calls or writes to it
public class SimpleContactDialogFragment extends BaseDialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        View view=inflater.inflate(R.layout.simple_contact_layout,container,false);
        SimpleTopBar topBar=view.findViewById(R.id.top_bar);
        topBar.setTitle(Localization.capitalizeEachWord(R.string.contact));
        topBar.setLeftIcon(R.string.fa_chevron_left_solid,this::dismiss);

        // Read into a local variable so the lambda captures the value as it was when the view was
        // built.
        String phone=AppSettings.getInstance().CSCompanyPhoneNumber1;
        setUp(view.findViewById(R.id.phoneLabel),R.string.call,phone,() -> Utilities.callNumber(phone,requireActivity()));
        String email=AppSettings.getInstance().CSCompanyEmail;
        setUp(view.findViewById(R.id.emailLabel),R.string.email,email,() ->
        {
            try
            {
                // ACTION_SENDTO with a mailto URI targets apps that handle e-mail.
                startActivity(new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:"+email)));
            }
            catch(ActivityNotFoundException e)
            {
                // Reached when no app on the device handles mailto; the user gets a warning
                // instead of an unhandled exception.
                GlobalNotifier.displayWarningMessage(Localization.capitalizedSentence(R.string.install_email_client_notice));
            }
        });
        return view;
    }

    // a row shows only when the settings have its value
    private static void setUp(TextView label,int titleRes,String value,Runnable action)
    {
        if(value==null || value.isEmpty())
        {
            label.setVisibility(View.GONE);
            return;
        }
        // The row reads as the capitalized title text, a colon and a space, then the value from
        // the settings.
        label.setText(Localization.capitalizeEachWord(titleRes)+": "+value);
        label.setTextColor(ColorManager.themeColor);
        ColorManager.setSimpleViewColor(label,ColorManager.controlsColor);
        label.setOnClickListener(v -> action.run());
    }
}
