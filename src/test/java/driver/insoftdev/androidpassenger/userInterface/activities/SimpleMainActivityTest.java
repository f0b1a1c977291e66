/*
 * Launches SimpleMainActivity under Robolectric from a fresh process and checks where start-up
 * leads. It opens sign-in without credentials, and the main screen with saved credentials or a
 * Base64 login extra. It returns to sign-in after an invalid extra or a logout. The helpers run
 * the activity through its full lifecycle, recognise the main screen by its layout and booking
 * form, and read the next started activity once the current one finishes. Within a test,
 * AccountManager's client and the saved credentials are cleared between sign-ins, so the next
 * start decides afresh.
 */
package driver.insoftdev.androidpassenger.userInterface.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.tracking.TrackingManager;
import driver.insoftdev.androidpassenger.serverQuery.base.LoginCredentials;
import driver.insoftdev.androidpassenger.userInterface.MoboKeyDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.booking.history.HistoryDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.profile.ProfileDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.profile.SimpleContactDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.profile.SimpleReferralDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.profile.SimpleSettingsDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.wallet.AccountWalletDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimpleMainActivityTest
{
    @Before
    public void setUp() throws Exception
    {
        // Each test starts from a new process rather than a signed-in app, so what the first start
        // does depends only on the test's own credentials.
        TestSupport.newProcess();
    }

    public static SimpleMainActivity start(Intent intent)
    {
        // setup() drives the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(SimpleMainActivity.class,intent).setup().get();
    }

    public static boolean onMainScreen(SimpleMainActivity activity)
    {
        // Both checks are needed: the layout can exist before the booking form has been made.
        return activity.findViewById(R.id.main_layout)!=null && activity.usedBookingForm!=null;
    }

    private static Intent next(SimpleMainActivity activity)
    {
        // The started intent is read only after the activity finishes. It is null if nothing was
        // started.
        TestSupport.await(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent loginExtra(String json)
    {
        // The extra is the JSON's bytes in Base64. With DEFAULT the encoding ends with a newline.
        return new Intent().putExtra("login",Base64.encodeToString(json.getBytes(),Base64.DEFAULT));
    }

    @Test
    public void withoutCredentialsTheSignInOpensAndSigningInThereOpensTheMainScreen()
    {
        Intent login=next(start(new Intent()));
        assertEquals(LoginActivity.class.getName(),login.getComponent().getClassName());
        LoginActivity loginActivity=Robolectric.buildActivity(LoginActivity.class,login).setup().get();
        loginActivity.emailInput.setText("jane@example.com");
        loginActivity.passwordInput.setText("secret1");
        loginActivity.loginButton.performClick();
        TestSupport.await(loginActivity::isFinishing);
        SimpleMainActivity main=start(shadowOf(loginActivity).getNextStartedActivity());
        assertTrue(onMainScreen(main));
        // The menu list must have at least one item once signed in.
        assertTrue(((ListView)main.findViewById(R.id.listView)).getAdapter().getCount()>0);
        assertNotNull(main.findViewById(R.id.drawer));
    }

    @Test
    public void loginExtraSignsInAndAnInvalidOneFallsBackToSignIn()
    {
        SimpleMainActivity main=start(loginExtra("{\"email\":\"new@acme.example\",\"phone\":\"+443\",\"name\":\"New\",\"id_account\":1}"));
        TestSupport.await(() -> onMainScreen(main));
        // The signed-in client takes its id_account from the extra.
        assertEquals(Integer.valueOf(1),AccountManager.getInstance().client.id_account);

        // Clearing both the client and the credentials leaves the second start with no session to
        // fall back on.
        AccountManager.getInstance().client=null;
        DefaultsManager.saveCredentials(null);
        // The malformed e-mail and empty fields must not sign in; the activity finishes into
        // LoginActivity instead.
        Intent login=next(start(loginExtra("{\"email\":\"not an e-mail\",\"phone\":\"\",\"name\":\"\"}")));
        assertEquals(LoginActivity.class.getName(),login.getComponent().getClassName());
    }

    // the push socket follows a sign-in by the login extra: the dispatcher's move of John's new booking reaches the app
    @Test
    public void aSignInByTheLoginExtraGetsTheNewClientsPushes() throws Exception
    {
        TestSupport.startSignedIn();
        SimpleMainActivity john=start(loginExtra("{\"email\":\"john@acme.example\",\"phone\":\"+442\",\"name\":\"John\",\"id_account\":1}"));
        TestSupport.await(() -> onMainScreen(john));
        // The socket is connected after the sign-in by extra, so it carries the new client's
        // pushes.
        TestSupport.connectSocket();
        // The booking is posted for client 2. Booking 110 is then allocated by the dispatcher, and
        // tracking starting is the only sign that the push arrived.
        TestSupport.post("booking","{\"id_client\":2,\"bookings\":[{\"Booking\":{\"id_service\":1},\"RouteCheckpoints\":[{\"lat\":51.5,\"lng\":-0.1}]}]}");
        TestSupport.post("dispatcher/booking/110","{\"status\":\"Allocated\"}");
        TestSupport.await(() -> TrackingManager.getInstance().isTracking());
    }

    @Test
    public void theNextStartSignsInWithTheSavedCredentials()
    {
        // Saved credentials let the start sign in without showing LoginActivity.
        DefaultsManager.saveCredentials(LoginCredentials.email("jane@example.com","secret1"));
        SimpleMainActivity main=start(new Intent());
        TestSupport.await(() -> onMainScreen(main));
        assertEquals("Jane Doe",AccountManager.getInstance().client.name);
    }

    /**
     * Clicks each menu item in order and records the class of the fragment it shows.
     */
    private static List<Class<?>> menuScreens(SimpleMainActivity main)
    {
        ListView menu=main.findViewById(R.id.listView);
        List<Class<?>> screens=new ArrayList<>();
        for(int i=0;i<menu.getAdapter().getCount();i++)
        {
            shadowOf(menu).performItemClick(i);
            TestSupport.await(() -> !main.getSupportFragmentManager().getFragments().isEmpty());
            Fragment shown=main.getSupportFragmentManager().getFragments().get(0);
            screens.add(shown.getClass());
            // commitNow removes the fragment synchronously. The next click's wait then starts from
            // an empty list, and get(0) is the new screen.
            main.getSupportFragmentManager().beginTransaction().remove(shown).commitNow();
        }
        return screens;
    }

    @Test
    public void eachMenuItemOpensItsScreen()
    {
        DefaultsManager.saveCredentials(LoginCredentials.email("jane@example.com","secret1"));
        SimpleMainActivity main=start(new Intent());
        TestSupport.await(() -> onMainScreen(main));
        assertEquals(Arrays.asList(ProfileDialogFragment.class,AccountWalletDialogFragment.class,HistoryDialogFragment.class,
                SimpleReferralDialogFragment.class,SimpleContactDialogFragment.class,SimpleSettingsDialogFragment.class),menuScreens(main));

        // John has no referral code; company 248 has the MoboKey
        AccountManager.getInstance().client=null;
        // The company id is written before the credentials and the start, so the sign-in sees
        // company 248.
        DefaultsManager.writeStringToFile("248","CSCompanyID");
        DefaultsManager.saveCredentials(LoginCredentials.email("john@acme.example","secret2"));
        SimpleMainActivity john=start(new Intent());
        TestSupport.await(() -> onMainScreen(john));
        List<Class<?>> screens=menuScreens(john);
        assertFalse(screens.contains(SimpleReferralDialogFragment.class));
        // The MoboKey screen comes after every other menu item.
        assertEquals(MoboKeyDialogFragment.class,screens.get(screens.size()-1));
    }

    @Test
    public void lowBalancePromptShowsWhenTheWalletIsUnderTheMinimum()
    {
        // John's wallet (4.0) is under the minimum (10.0); the prompt comes when the signed-in app starts
        DefaultsManager.saveCredentials(LoginCredentials.email("john@acme.example","secret2"));
        // The first start is waited on until the sign-in completes. The second start then shows
        // the prompt at once, so the latest dialog is read with no wait.
        TestSupport.await(() -> onMainScreen(start(new Intent())));
        start(new Intent());
        AlertDialog prompt=ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Top up",prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void logoutFromTheProfileReturnsToTheSignIn()
    {
        DefaultsManager.saveCredentials(LoginCredentials.email("jane@example.com","secret1"));
        SimpleMainActivity main=start(new Intent());
        TestSupport.await(() -> onMainScreen(main));
        shadowOf((ListView)main.findViewById(R.id.listView)).performItemClick(0);
        TestSupport.await(() -> !main.getSupportFragmentManager().getFragments().isEmpty());
        android.view.ViewGroup topBar=main.getSupportFragmentManager().getFragments().get(0).requireView().findViewById(R.id.topBar);
        // The test expects the fourth child of the profile's top bar to log out.
        topBar.getChildAt(3).performClick();
        TestSupport.await(main::isFinishing);
        Intent started;
        // Skips started intents without a component until it reaches the explicit one for
        // LoginActivity.
        do started=shadowOf(main).getNextStartedActivity(); while(started.getComponent()==null);
        assertEquals(LoginActivity.class.getName(),started.getComponent().getClassName());
        // Logging out also removes the saved credentials, so a later start would not sign in
        // again.
        assertNull(DefaultsManager.getSavedCredentials());
    }
}
