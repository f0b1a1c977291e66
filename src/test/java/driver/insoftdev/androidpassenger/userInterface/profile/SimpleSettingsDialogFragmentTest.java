/*
 * Checks the settings dialog's language picker, tracking switch, version label and two account
 * switches. setUp signs in with tracking enabled, and show returns the binding of a freshly shown
 * dialog after running the main looper. The language and tracking choices are stored on the device
 * at once, while the invoice and notification switches change the signed-in client only after the
 * server has stored the change.
 */
package driver.insoftdev.androidpassenger.userInterface.profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.databinding.SimpleSettingsLayoutBinding;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.booking.Client;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SimpleSettingsDialogFragmentTest
{
    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetServer();
        AppSettings.initSettings(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        TestSupport.signIn();
        AppSettings.getInstance().CSTrackingEnabled=true;
    }

    private static SimpleSettingsLayoutBinding show()
    {
        SimpleSettingsDialogFragment fragment=new SimpleSettingsDialogFragment();
        fragment.show();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.binding;
    }

    @Test
    public void chosenLanguageIsStoredAndAppliesAfterSigningInAgain()
    {
        SimpleSettingsLayoutBinding binding=show();
        assertEquals("System Default",binding.languageLabel.getText().toString());
        binding.languageLabel.performClick();
        ListView list=(ListView)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Position 1 picks English, stored with code en and shown as its name followed by the
        // code.
        list.performItemClick(null,1,1);
        assertEquals("en",DefaultsManager.getLanguage().code);
        assertEquals("English (en)",binding.languageLabel.getText().toString());
        AlertDialog message=ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Changes will be applied after you log in again",shadowOf(message).getMessage().toString());
    }

    @Test
    public void trackingIsStoredLocallyAndVersionShowsThePackageVersion()
    {
        SimpleSettingsLayoutBinding binding=show();
        assertEquals("1.0",binding.versionLabel.getText().toString());
        assertTrue(binding.trackingCheckbox.isChecked());
        binding.trackingCheckbox.performClick();
        // The stored value is read with true as the fallback, so the check passes only if a false
        // was actually written.
        assertFalse(DefaultsManager.readBoolFromFile("CSAutoTracking",true));

        // With tracking disabled in the settings, a new dialog hides the whole row instead of
        // showing the switch off.
        AppSettings.getInstance().CSTrackingEnabled=false;
        assertEquals(View.GONE,show().trackingCell.getVisibility());
    }

    @Test
    public void invoiceAndNotificationBoxesUpdateTheServerFirst() throws Exception
    {
        SimpleSettingsLayoutBinding binding=show();
        Client client=AccountManager.getInstance().client;
        assertTrue(binding.automaticInvoicesCheckbox.isChecked());
        assertTrue(binding.liveNotificationsCheckbox.isChecked());

        binding.automaticInvoicesCheckbox.performClick();
        binding.liveNotificationsCheckbox.performClick();
        // Right after the clicks the client still holds the old values, auto_email 1 and
        // disable_notifications 0; the notification switch is on while disable_notifications is 0,
        // so clicking it turns the value to 1.
        assertEquals(1,client.auto_email);
        assertEquals(Integer.valueOf(0),client.disable_notifications);
        TestSupport.await(() -> client.auto_email==0 && client.disable_notifications==1);
        // The server's record at client/1 holds the new values too.
        JSONObject stored=new JSONObject(TestSupport.get("client/1"));
        assertEquals(0,stored.getInt("auto_email"));
        assertEquals(1,stored.getInt("disable_notifications"));
    }
}
