/*
 * Checks the referral dialog: it shows the signed-in account's code and a description ending in
 * the friend's voucher amount, copies the code on tap, and sends an invite e-mail only for a valid
 * address. setUp resets the server, signs in and sets a value-type referral voucher of 5.0 before
 * any dialog is built. show builds a fresh dialog and runs the main looper so its view exists, and
 * invite drives the address prompt.
 */
package driver.insoftdev.androidpassenger.userInterface.profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.voucher.Voucher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SimpleReferralDialogFragmentTest
{
    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetServer();
        AppSettings.initSettings(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        TestSupport.signIn();
        AppSettings.getInstance().CSReferalVoucherType=Voucher.TYPE_VALUE;
        AppSettings.getInstance().CSReferalVoucherValue=5.0;
        AppSettings.getInstance().CSReferalVoucherForFriend=true;
    }

    private static View show()
    {
        SimpleReferralDialogFragment fragment=new SimpleReferralDialogFragment();
        fragment.show();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getView();
    }

    private static String text(View view,int id)
    {
        return ((TextView)view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsCodeAndVoucherValueAndCopiesTheCode()
    {
        View view=show();
        assertEquals("JANE5",text(view,R.id.codeLabel));
        assertTrue(text(view,R.id.descriptionLabel).endsWith(Utilities.formatPrice(5.0)));
        view.findViewById(R.id.codeContainer).performClick();
        ClipboardManager clipboard=(ClipboardManager)AppSettings.getDefaultContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("JANE5",clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Referral code copied",ShadowToast.getTextOfLatestToast());

        // The description is built when a dialog is shown, so a second dialog is needed to see the
        // new settings; a percent voucher of 10.0 ends in the raw number and a sign, 10.0%,
        // instead of a formatted price.
        AppSettings.getInstance().CSReferalVoucherType="percent";
        AppSettings.getInstance().CSReferalVoucherValue=10.0;
        assertTrue(text(show(),R.id.descriptionLabel).endsWith("10.0%"));
    }

    private static void invite(View view,String email)
    {
        // The bottom button opens a prompt whose layout holds the address field as its first
        // child.
        view.findViewById(R.id.bottomButton).performClick();
        AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
        ((EditText)((LinearLayout)shadowOf(dialog).getView()).getChildAt(0)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void invitingAValidEmailSendsTheReferralTemplateAndAnInvalidOneOnlyWarns() throws Exception
    {
        View view=show();
        invite(view,"not-an-email");
        assertEquals("The e-mail address is invalid",ShadowToast.getTextOfLatestToast());

        invite(view,"friend@example.com");
        // The sent invite is confirmed by a dialog titled Done, and the recorded e-mails at
        // test/emails are read only after it appears.
        TestSupport.await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals("Done"));
        JSONArray emails=new JSONArray(TestSupport.get("test/emails"));
        // Exactly one e-mail shows that the invalid address earlier sent nothing.
        assertEquals(1,emails.length());
        JSONObject email=emails.getJSONObject(0);
        assertEquals("EmailReferralInvite",email.getString("template_name"));
        assertEquals(1,email.getInt("id"));
        assertEquals("friend@example.com",email.getJSONArray("to").getString(0));
    }
}
