/*
 * Checks the wallet dialog's balance and top-up flow on a signed-in host activity. setUp clears
 * the client's cached wallet before showing the dialog, so the balance shown must come from a
 * fresh load. topup types an amount into the top-up prompt and confirms it.
 */
package driver.insoftdev.androidpassenger.userInterface.wallet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountWalletDialogFragmentTest
{
    private FragmentActivity activity;
    private AccountWalletDialogFragment wallet;

    @Before
    public void setUp() throws Exception
    {
        activity=TestSupport.signedInHost();
        AccountManager.getInstance().client.wallet=null;
        wallet=new AccountWalletDialogFragment();
        wallet.show();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void topup(String amount)
    {
        wallet.topupButton.performClick();
        AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
        ((EditText)((ViewGroup)shadowOf(dialog).getView()).getChildAt(0)).setText(amount);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void walletShowsTheBalance()
    {
        // £25.00 is the balance the signed-in account starts with.
        TestSupport.await(() -> wallet.balanceLabel.getText().toString().equals("£25.00"));
    }

    @Test
    public void topupIsDeclinedUnlessApprovedThenRaisesTheBalanceAndShowsInTheHistory() throws Exception
    {
        topup("10");
        TestSupport.await(() -> "Transaction declined".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The declined payment leaves the balance at 25, which is now also held in the client's
        // cached wallet.
        assertEquals(25.0,AccountManager.getInstance().client.wallet,0);

        // After this call the same top-up of 10 goes through, taking the balance from 25 to 35.
        TestSupport.post("test/approve_payments","{}");
        topup("10");
        TestSupport.await(() -> wallet.balanceLabel.getText().toString().equals("£35.00"));
        wallet.historyButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The history opens as a fragment on the host activity, with its class name as the tag.
        AccountBalanceHistoryFragment history=(AccountBalanceHistoryFragment)activity.getSupportFragmentManager()
                .findFragmentByTag("AccountBalanceHistoryFragment");
        TestSupport.await(() -> history.movements.size()==3);
        // The first movement is this top-up: its amount, then in brackets the balance after it.
        assertTrue(history.movements.get(0).contains("Top up\n£10.00  (£35.00)"));
    }
}
