/*
 * Tests of the credit card entry dialog and the card list dialog, run against a test server that
 * is reset and signed into before each test. Entry is typed one character at a time, so the
 * dialog's live formatting and limits see each keystroke. Saving is checked for its validation
 * errors and for the card it hands back. The list is checked through fresh row views: which row
 * shows the active label, and what selecting or deleting a row does to AccountManager's cards.
 */
package driver.insoftdev.androidpassenger.userInterface.creditCard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.payment.CardDetails;
import driver.insoftdev.androidpassenger.userInterface.views.TextInputView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

// seed: Jane has card 1 (active) and card 2
@RunWith(RobolectricTestRunner.class)
public class CreditCardTest
{
    /**
     * App settings are initialised with a throwaway activity, then the session is opened, so every
     * test starts from the seeded cards.
     */
    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetServer();
        AppSettings.initSettings(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        TestSupport.signIn();
    }

    /**
     * Appends one character at a time rather than setting the whole text, as typing would, so
     * formatting and length limits act on each keystroke.
     */
    private static void type(TextInputView input,String text)
    {
        for(char c:text.toCharArray()) input.editText.append(String.valueOf(c));
    }

    /**
     * The one-element array receives the card the dialog hands back on a successful save.
     */
    private CreditCardInputDialog openInput(CardDetails[] result)
    {
        CreditCardInputDialog dialog=new CreditCardInputDialog();
        dialog.show(card -> result[0]=card);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Shows the list dialog and drains the looper so its list view exists and is filled before
     * use.
     */
    private ListView openList()
    {
        CreditCardListDialogFragment list=new CreditCardListDialogFragment();
        list.show();
        shadowOf(Looper.getMainLooper()).idle();
        return list.getSelf().paymentsListView;
    }

    private static CreditCardListCell cell(ListView list,int position)
    {
        return (CreditCardListCell)list.getAdapter().getView(position,null,list);
    }

    /**
     * Reads the active-card label of a freshly built row, so it reflects the adapter's current
     * data.
     */
    private static boolean shownActive(ListView list,int position)
    {
        return cell(list,position).getSelf().activeCardLabel.getVisibility()==View.VISIBLE;
    }

    /**
     * Seventeen digits are cut to sixteen and grouped in fours, "1230" gains a slash as "12/30",
     * and the fifth security digit is refused.
     */
    @Test
    public void typingFormatsNumberAndExpiryAndStopsSecurityAtFourDigits()
    {
        CreditCardInputDialog dialog=openInput(new CardDetails[1]);
        type(dialog.self.cardNumberInput,"41111111111111112");
        type(dialog.self.expiryInput,"1230");
        type(dialog.self.securityInput,"12345");
        assertEquals("4111 1111 1111 1111",dialog.self.cardNumberInput.getText());
        assertEquals("12/30",dialog.self.expiryInput.getText());
        assertEquals("1234",dialog.self.securityInput.getText());
    }

    /**
     * An empty save flags all six fields. Then a four-digit number, month 13 and a two-digit
     * security code each get their own message, a filled name gets none, and the dialog stays
     * open.
     */
    @Test
    public void savingMarksEveryEmptyOrWrongField()
    {
        CreditCardInputDialog dialog=openInput(new CardDetails[1]);
        dialog.self.saveButton.performClick();
        for(TextInputView input:new TextInputView[]{dialog.self.cardNumberInput,dialog.self.expiryInput,dialog.self.securityInput,
                dialog.self.cardholderInput,dialog.self.addressInput,dialog.self.postCodeInput})
            assertNotNull(input.editText.getError());

        type(dialog.self.cardNumberInput,"1234");
        type(dialog.self.expiryInput,"1320");
        type(dialog.self.securityInput,"12");
        type(dialog.self.cardholderInput,"Jane Doe");
        dialog.self.saveButton.performClick();
        assertEquals("Invalid value",String.valueOf(dialog.self.cardNumberInput.editText.getError()));
        assertEquals("Invalid date",String.valueOf(dialog.self.expiryInput.editText.getError()));
        assertEquals("Invalid value",String.valueOf(dialog.self.securityInput.editText.getError()));
        assertNull(dialog.self.cardholderInput.editText.getError());
        assertTrue(dialog.isAdded());
        // a card is valid through its expiry month
        dialog.self.expiryInput.editText.setText("");
        // The current month typed as MMyy must pass; that is the boundary case.
        type(dialog.self.expiryInput,new SimpleDateFormat("MMyy").format(new Date()));
        dialog.self.saveButton.performClick();
        assertNull(dialog.self.expiryInput.editText.getError());
    }

    /**
     * Expiry "0940" comes back with expiry_year "2040". The dialog closes, the new card becomes
     * the active one, and in the list it is the third row with the label, while the first row
     * loses it.
     */
    @Test
    public void validCardIsSavedHandedBackAndListedAsTheActiveOne()
    {
        CardDetails[] result=new CardDetails[1];
        CreditCardInputDialog dialog=openInput(result);
        type(dialog.self.cardNumberInput,"5105105105105100");
        type(dialog.self.expiryInput,"0940");
        type(dialog.self.securityInput,"321");
        type(dialog.self.cardholderInput,"Jane Doe");
        type(dialog.self.addressInput,"1 High Street");
        type(dialog.self.postCodeInput,"N1 1AA");
        dialog.self.saveButton.performClick();
        TestSupport.await(() -> result[0]!=null);
        assertEquals("5105105105105100",result[0].card_number);
        assertEquals("2040",result[0].expiry_year);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
        assertEquals(result[0].id_card,AccountManager.getInstance().getActiveCreditCard().id_card);

        ListView list=openList();
        assertEquals(3,list.getAdapter().getCount());
        assertFalse(shownActive(list,0));
        assertTrue(shownActive(list,2));
    }

    @Test
    public void choosingAnotherCardMakesItActive()
    {
        ListView list=openList();
        // a card the server refuses to make active is not taken
        CardDetails second=(CardDetails)list.getAdapter().getItem(1);
        second.id_card=99;
        list.performItemClick(cell(list,1),1,0);
        TestSupport.await(() -> ShadowToast.getLatestToast()!=null);
        assertEquals("Credit card not found",ShadowToast.getTextOfLatestToast());
        second.id_card=2;
        list.performItemClick(cell(list,1),1,0);
        TestSupport.await(() -> shownActive(list,1));
        assertFalse(shownActive(list,0));
        assertEquals(Integer.valueOf(2),AccountManager.getInstance().getActiveCreditCard().id_card);
    }

    /**
     * Deleting the first, active card leaves only card 2 in the list, and no card is active.
     */
    @Test
    public void deletingRemovesTheCard()
    {
        ListView list=openList();
        cell(list,0).getSelf().deleteIcon.performClick();
        TestSupport.await(() -> list.getAdapter().getCount()==1);
        assertEquals(Integer.valueOf(2),AccountManager.getInstance().creditCards.get(0).id_card);
        assertNull(AccountManager.getInstance().getActiveCreditCard());
    }
}
