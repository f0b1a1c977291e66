/*
 * Checks LoginActivity's sign-in form against a freshly reset test server. An empty field is
 * marked on the form itself, and a wrong password shows the server's message in a dialog. Either
 * way the activity stays open.
 */
package driver.insoftdev.androidpassenger.userInterface.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    LoginActivity activity;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetServer();
        // Clearing the client makes the login screen start signed out.
        AccountManager.getInstance().client=null;
        activity=Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void signIn(String email,String password)
    {
        activity.emailInput.setText(email);
        activity.passwordInput.setText(password);
        activity.loginButton.performClick();
    }

    @Test
    public void emptyFieldIsMarkedAndWrongPasswordShowsTheServersMessage()
    {
        // An empty password marks only the password field with "Required" and leaves the email
        // field without an error.
        signIn("jane@example.com","");
        assertNull(activity.emailInput.editText.getError());
        assertEquals("Required",activity.passwordInput.editText.getError().toString());

        signIn("jane@example.com","wrong");
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog()!=null);
        AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong e-mail or password",((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
        // A failed sign-in keeps the login screen open rather than finishing it.
        assertFalse(activity.isFinishing());
    }
}
