/*
 * Checks the vouchers dialog's active, inactive and reward tabs against vouchers stored on the
 * device and on the server. open stores the given vouchers, parsed by the app's Gson from relaxed
 * JSON, before showing the dialog, because the dialog builds its lists from them. listed runs the
 * main looper and reads the codes through the list's adapter, choose opens a row's popup menu and
 * picks an option by index, and addCode fills the add prompt reached from the top bar.
 */
package driver.insoftdev.androidpassenger.userInterface.voucher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.model.voucher.Voucher;
import driver.insoftdev.androidpassenger.serverQuery.base.gsonUtils.CustomGson;

import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimpleVouchersDialogFragmentTest
{
    private SimpleVouchersDialogFragment fragment;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetServer();
        AppSettings.initSettings(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        TestSupport.signIn();
    }

    private void open(String vouchersJson)
    {
        DefaultsManager.saveVouchers(CustomGson.get().fromJson(vouchersJson,new TypeToken<ArrayList<Voucher>>(){}.getType()));
        fragment=new SimpleVouchersDialogFragment();
        fragment.show();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> listed()
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Items are read through the list's own adapter, which gives back Voucher objects in the
        // order shown.
        ListAdapter adapter=fragment.self.listView.getAdapter();
        List<String> codes=new ArrayList<>();
        for(int i=0;i<adapter.getCount();i++) codes.add(((Voucher)adapter.getItem(i)).code);
        return codes;
    }

    // a row's popup menu, then its option
    private void choose(int row,int option)
    {
        // A cell is built from the adapter for the row and passed to the item click, which opens
        // that row's popup menu; the menu's listener is then called directly with the chosen
        // option.
        View cell=fragment.self.listView.getAdapter().getView(row,null,fragment.self.listView);
        fragment.self.listView.performItemClick(cell,row,row);
        PopupMenu popup=ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(option));
    }

    private void addCode(String code)
    {
        // Child 3 of the top bar opens the prompt for a voucher code.
        fragment.self.topBar.getChildAt(3).performClick();
        AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
        ((EditText)((ViewGroup)shadowOf(dialog).getView()).getChildAt(0)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void activeTabListsValidVouchersAndInactiveTabTheRest()
    {
        // SAVE5 has a far-off expiry, OLD3 an expiry in the past and TENOFF active set to false,
        // so only SAVE5 counts as active; the inactive tab holds the other two in their stored
        // order.
        open("[{id_voucher:1,code:'SAVE5',type:'value',value:5,expiry_date:'2099-12-31'},"
                +"{id_voucher:3,code:'OLD3',type:'value',value:3,expiry_date:'2020-01-31'},"
                +"{id_voucher:2,code:'TENOFF',type:'percent',value:10,active:false}]");
        assertEquals(Arrays.asList("SAVE5"),listed());
        fragment.self.button2.performClick();
        assertEquals(Arrays.asList("OLD3","TENOFF"),listed());
        // closed with back, the dialog no longer follows the stored vouchers
        fragment.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        DefaultsManager.saveVouchers(new ArrayList<>());
        NotificationCenter.postNotification(NotificationCenter.CSVouchersUpdated);
        assertEquals(Arrays.asList("OLD3","TENOFF"),listed());
    }

    @Test
    public void removeSetActiveAndReactivateChangeTheListsAndTheBookingsVoucher()
    {
        open("[{id_voucher:1,code:'SAVE5',type:'value',value:5},{id_voucher:2,code:'TENOFF',type:'percent',value:10}]");
        // Row 1 is TENOFF, and option 1 makes it the active one: it moves to the top and the
        // booking takes its id, 2.
        choose(1,1);
        assertEquals(Arrays.asList("TENOFF","SAVE5"),listed());
        assertEquals(Integer.valueOf(2),BookingManager.getInstance().bookingObj.Booking.id_voucher);
        // Option 0 on the first row removes TENOFF, which leaves the active list, and the booking
        // falls back to SAVE5's id, 1.
        choose(0,0);
        assertEquals(Arrays.asList("SAVE5"),listed());
        assertEquals(Integer.valueOf(1),BookingManager.getInstance().bookingObj.Booking.id_voucher);
        fragment.self.button2.performClick();
        assertEquals(Arrays.asList("TENOFF"),listed());
        // On the inactive tab, option 0 reactivates TENOFF, which then heads the active list
        // again.
        choose(0,0);
        assertEquals(Arrays.asList(),listed());
        fragment.self.button1.performClick();
        assertEquals(Arrays.asList("TENOFF","SAVE5"),listed());
    }

    @Test
    public void addingAKnownCodeListsItAndAnUnknownCodeIsRefused()
    {
        open("[]");
        assertEquals(View.VISIBLE,fragment.self.noDataView.getVisibility());
        // The code is typed in lower case and is listed as SAVE5 once the server has answered.
        addCode("save5");
        TestSupport.await(() -> listed().equals(Arrays.asList("SAVE5")));
        assertEquals(View.GONE,fragment.self.noDataView.getVisibility());
        AlertDialog addDialog=ShadowAlertDialog.getLatestAlertDialog();
        addCode("NOPE");
        // Comparing against the add prompt makes sure the message is read from a new dialog and
        // not from the add prompt itself.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog()!=addDialog
                && "Unknown voucher code".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(Arrays.asList("SAVE5"),listed());
    }

    @Test
    public void rewardTabTurnsPointsIntoAVoucher()
    {
        open("[]");
        LoyaltyVoucherView loyalty=fragment.self.loyalityVoucherView;
        fragment.self.button3.performClick();
        // The reward view shows once the points arrive; generating turns 100 of the 150 points
        // into the REWARD4 voucher, 150 down to 50, and with 50 left the button is disabled.
        TestSupport.await(() -> loyalty.getVisibility()==View.VISIBLE);
        assertEquals("You have 150 reward points",loyalty.pointsLabel.getText().toString());
        loyalty.generateButton.performClick();
        TestSupport.await(() -> fragment.self.listView.getVisibility()==View.VISIBLE);
        assertEquals(Arrays.asList("REWARD4"),listed());
        fragment.self.button3.performClick();
        TestSupport.await(() -> loyalty.pointsLabel.getText().toString().equals("You have 50 reward points"));
        assertFalse(loyalty.generateButton.isEnabled());
    }
}
