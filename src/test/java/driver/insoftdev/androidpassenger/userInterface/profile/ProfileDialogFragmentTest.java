/*
 * Tests of the profile dialog against a test server reset before each test: saving personal
 * fields, changing the password, custom fields, the cost center picker for an account client, and
 * logout. Each test signs in itself, so setUp only resets the server and initialises settings. The
 * static helpers login, open and answer are package-visible and are shared with FavoritesTest.
 * Stored changes are checked by signing in again and reading AccountManager's client.
 */
package driver.insoftdev.androidpassenger.userInterface.profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.Account;
import driver.insoftdev.androidpassenger.serverQuery.base.LoginCredentials;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.userInterface.views.TextInputView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ProfileDialogFragmentTest
{
    private View view;

    /**
     * No sign-in here: one test signs in as a different user and loads an account first.
     */
    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetServer();
        AppSettings.initSettings(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
    }

    /**
     * Returns the error the login callback reports: SQError.NoErr on success, another value on
     * failure. It waits until the callback has given a non-null value.
     */
    static String login(String email,String password)
    {
        AtomicReference<String> result=new AtomicReference<>();
        AccountManager.getInstance().login(LoginCredentials.email(email,password),false,(client,error,serverError) -> result.set(error));
        TestSupport.await(() -> result.get()!=null);
        return result.get();
    }

    // the profile as the main menu opens it
    static View open(Account account)
    {
        // The client is taken from AccountManager, so the caller must already be signed in. A null
        // account opens the profile without one.
        ProfileDialogFragment fragment=new ProfileDialogFragment();
        fragment.client=AccountManager.getInstance().client;
        fragment.account=account;
        fragment.show();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getView();
    }

    private TextInputView input(int id)
    {
        return view.findViewById(id);
    }

    /**
     * With an expected toast text, waits until that toast shows. With none, returns right after
     * the click, which tests use when the save must be refused before any request.
     */
    private void save(String... success)
    {
        view.findViewById(R.id.saveButton).performClick();
        if(success.length>0) TestSupport.await(() -> success[0].equals(ShadowToast.getTextOfLatestToast()));
    }

    // the latest simple dialog: its fields get the texts, then its first button is pressed
    static void answer(String... texts)
    {
        // The dialog's fields get the texts in child order, and the looper is drained after the
        // positive button so its handler finishes.
        AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields=(ViewGroup)shadowOf(dialog).getView();
        for(int i=0;i<texts.length;i++) ((EditText)fields.getChildAt(i)).setText(texts[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Emptying the email blocks the save with "Required", and no toast appears. After a successful
     * save, signing in again shows the new name and phone stored on the server.
     */
    @Test
    public void savingNameAndPhoneStoresThemAndAnEmptyRequiredFieldStopsTheSave()
    {
        TestSupport.signIn();
        view=open(null);
        input(R.id.emailInput).editText.setText("");
        save();
        assertEquals("Required",input(R.id.emailInput).editText.getError());
        assertNull(ShadowToast.getLatestToast());

        input(R.id.emailInput).editText.setText("jane@example.com");
        input(R.id.nameInput).editText.setText("Jane Roe");
        input(R.id.phoneInput).editText.setText("+449999");
        save("Changes successfully made");
        assertNull(input(R.id.emailInput).editText.getError());
        assertEquals(SQError.NoErr,login("jane@example.com","secret1"));
        assertEquals("Jane Roe",AccountManager.getInstance().client.name);
        assertEquals("+449999",AccountManager.getInstance().client.mobile_number);
    }

    /**
     * A three-letter password is refused with a message dialog. "newsecret" is saved, after which
     * the old password no longer signs in and the new one does.
     */
    @Test
    public void shortPasswordIsRefusedAndLongerOneIsSentAndKeptForTheNextSignIn()
    {
        TestSupport.signIn();
        view=open(null);
        input(R.id.passwordInput).innerTextView.performClick();
        answer("abc");
        assertEquals("The password is too short",shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        input(R.id.passwordInput).innerTextView.performClick();
        answer("newsecret");
        TestSupport.await(() -> "Changes successfully made".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(SQError.NoErr,login("jane@example.com","secret1"));
        assertEquals(SQError.NoErr,login("jane@example.com","newsecret"));
    }

    /**
     * The signed-in user has exactly one custom field; its value is saved and comes back as the
     * client's pin.
     */
    @Test
    public void customFieldEditIsSavedWithTheClient()
    {
        TestSupport.signIn();
        view=open(null);
        ViewGroup extras=view.findViewById(R.id.extrasStackView);
        assertEquals(1,extras.getChildCount());
        ((TextInputView)extras.getChildAt(0)).setText("4321");
        save("Changes successfully made");
        login("jane@example.com","secret1");
        assertEquals("4321",AccountManager.getInstance().client.pin);
    }

    /**
     * The account client's profile shows its cost center, "Sales". Choosing row 1 of the picker
     * shows "Engineering" and stores it lowercase as account_client_type. Asking for confirmation
     * hides the button and shows a toast.
     */
    @Test
    public void costCenterPickerSetsAccountClientTypeAndConfirmationIsSent()
    {
        login("john@acme.example","secret2");
        AtomicReference<Account> account=new AtomicReference<>();
        AccountManager.getInstance().getAccount(1,(found,error) -> account.set(found));
        TestSupport.await(() -> account.get()!=null);
        view=open(account.get());
        assertEquals("Sales",input(R.id.costCenterInput).getText());
        input(R.id.costCenterInput).editText.performClick();
        ListView picker=(ListView)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        shadowOf(picker).performItemClick(1);
        assertEquals("Engineering",input(R.id.costCenterInput).getText());
        save("Changes successfully made");
        assertEquals("engineering",AccountManager.getInstance().client.account_client_type);

        view.findViewById(R.id.confirmAccountButton).performClick();
        TestSupport.await(() -> view.findViewById(R.id.confirmAccountButton).getVisibility()==View.GONE);
        assertEquals("The confirmation was sent",ShadowToast.getTextOfLatestToast());
    }

    /**
     * Top bar child 3 is logout. It ends the session before performClick returns, with no looper
     * drain.
     */
    @Test
    public void logoutFromTheTopBarEndsTheSession()
    {
        TestSupport.signIn();
        view=open(null);
        ViewGroup topBar=view.findViewById(R.id.topBar);
        topBar.getChildAt(3).performClick();
        assertFalse(AccountManager.getInstance().isLogged());
    }
}
