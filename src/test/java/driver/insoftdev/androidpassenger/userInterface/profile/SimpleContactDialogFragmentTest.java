/*
 * Checks that the simple contact dialog turns taps on its phone and e-mail labels into a dial
 * intent and a send-to intent, addressed from the company values in AppSettings, which must be set
 * after initSettings and before the dialog is shown.
 */
package driver.insoftdev.androidpassenger.userInterface.profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleContactDialogFragmentTest
{
    @Test
    public void tappingThePhoneCallsAndTappingTheEmailWritesToTheCompany()
    {
        AppCompatActivity activity=Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppSettings.initSettings(activity);
        AppSettings.getInstance().CSCompanyPhoneNumber1="+441234567890";
        AppSettings.getInstance().CSCompanyEmail="support@citycabs.example";
        SimpleContactDialogFragment fragment=new SimpleContactDialogFragment();
        fragment.show();
        // Running the main looper lets the pending show finish, so getView returns the dialog's
        // view instead of null.
        shadowOf(Looper.getMainLooper()).idle();
        View view=fragment.getView();

        view.findViewById(R.id.phoneLabel).performClick();
        // getNextStartedActivity takes intents off in the order they were started, so each check
        // must follow its own click.
        Intent call=shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL,call.getAction());
        assertEquals("tel:+441234567890",call.getDataString());
        view.findViewById(R.id.emailLabel).performClick();
        Intent email=shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO,email.getAction());
        assertEquals("mailto:support@citycabs.example",email.getDataString());
    }
}
