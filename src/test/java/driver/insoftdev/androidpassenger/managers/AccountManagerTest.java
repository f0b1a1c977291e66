/*
 * Tests AccountManager and AppSettings against the stub server from its seed: e-mail and account
 * sign-in, the settings fetch, and logout. Each test starts with the server reset, settings
 * initialised on a fresh activity, and no client. Each request is awaited by polling for its
 * callback's result while the main looper advances.
 */
package driver.insoftdev.androidpassenger.managers;

import static org.junit.Assert.*;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.notification.NotificationObserver;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.serverQuery.base.LoginCredentials;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest
{
    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetServer();
        AppSettings.initSettings(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        // AccountManager is a singleton shared by every test in the JVM, so a client left by an
        // earlier test is cleared here.
        AccountManager.getInstance().client=null;
    }

    private String login(LoginCredentials credentials)
    {
        AtomicReference<String> result=new AtomicReference<>();
        // Only errorString is kept. The wait relies on it being non-null for both outcomes, since
        // success gives SQError.NoErr.
        AccountManager.getInstance().login(credentials,false,(client,errorString,serverError) -> result.set(errorString));
        TestSupport.await(() -> result.get()!=null);
        return result.get();
    }

    @Test
    public void loginFillsClientAndSavesCredentialsAndWrongPasswordGivesServerMessage()
    {
        // A wrong password comes back as the server's own message and leaves the app signed out
        // with nothing saved.
        assertEquals("Wrong e-mail or password",login(LoginCredentials.email("jane@example.com","wrong")));
        assertFalse(AccountManager.getInstance().isLogged());
        assertNull(DefaultsManager.getSavedCredentials());

        // A correct password fills client from the seed and saves the credentials that were used.
        assertEquals(SQError.NoErr,login(LoginCredentials.email("jane@example.com","secret1")));
        Client client=AccountManager.getInstance().client;
        assertEquals(Integer.valueOf(1),client.id_client);
        assertEquals("Jane Doe",client.name);
        assertEquals("jane@example.com",DefaultsManager.getSavedCredentials().email);
    }

    @Test
    public void accountDeepLinkSignsInTheAccountsClient()
    {
        // Account credentials sign in a client attached to account 1, as id_account shows.
        assertEquals(SQError.NoErr,login(LoginCredentials.account("new@acme.example","+443333","New Person",1)));
        assertEquals(Integer.valueOf(1),AccountManager.getInstance().client.id_account);
        // The second call reuses the seed client's e-mail and is refused with the server's
        // message.
        assertEquals("This e-mail belongs to another account",login(LoginCredentials.account("jane@example.com","+44","Jane",1)));
    }

    @Test
    public void settingsLandInAppSettings()
    {
        AtomicReference<String> result=new AtomicReference<>();
        // fetchSettings reports only an error string; its values are read from the singleton
        // afterwards.
        AppSettings.getInstance().fetchSettings(result::set);
        TestSupport.await(() -> result.get()!=null);
        assertEquals(SQError.NoErr,result.get());
        assertEquals("GBP",AppSettings.getInstance().CSLocalizationCurrencyCode);
        assertEquals(10.0,AppSettings.getInstance().CSWalletRechargeMinValue,0);
        assertTrue(AppSettings.getInstance().CSBookingCancelStatuses.contains("Allocated"));
    }

    @Test
    public void logoutClearsTheSessionAndPostsItsNotification()
    {
        login(LoginCredentials.email("jane@example.com","secret1"));
        boolean[] posted={false};
        // The callback returns null and only sets posted when the logout notification arrives.
        new NotificationObserver().registerNotification(NotificationCenter.CSNotificationAccountManagerLogout,() -> {
            posted[0]=true;
            return null;
        });
        AccountManager.getInstance().logout();
        // The notification arrives on the main looper, so it is awaited before the session state
        // is checked.
        TestSupport.await(() -> posted[0]);
        assertFalse(AccountManager.getInstance().isLogged());
        // Logout also removes the saved credentials.
        assertNull(DefaultsManager.getSavedCredentials());
    }
}
