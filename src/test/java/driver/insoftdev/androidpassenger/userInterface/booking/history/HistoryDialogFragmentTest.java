/*
 * Robolectric tests drive the booking history dialog against the running test server. Each test
 * opens the dialog on one status tab and waits for its request to finish. It then checks the
 * loaded bookings, the icons each row shows and the dialogs and server calls those icons start.
 * The activity and the dialog live in fields shared by every helper, so open must run before the
 * others, which all read history.binding and history.bookings. Server state is read two ways:
 * parsed, through TrackingManager's fetchBooking, and raw, straight from the server's booking
 * endpoint for fields the app never parses.
 */
package driver.insoftdev.androidpassenger.userInterface.booking.history;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.model.PaymentMethod;
import driver.insoftdev.androidpassenger.managers.payment.PaymentManager;
import driver.insoftdev.androidpassenger.managers.tracking.TrackingManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.userInterface.booking.SimpleJobDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.views.fontawesome.FAIcon;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HistoryDialogFragmentTest
{
    /**
     * Host activity from setUp; glyphs uses it to resolve the glyph strings and their resource
     * names.
     */
    private AppCompatActivity activity;
    /**
     * Dialog under test, replaced on every open call; the helpers below read its binding, bookings
     * and requestInProgress.
     */
    private HistoryDialogFragment history;

    /**
     * Signs in through the shared host, then registers a single pay-later method, so the pay-later
     * list is non-empty in every test.
     */
    @Before
    public void setUp() throws Exception
    {
        activity=TestSupport.signedInHost();
        PaymentMethod card=new PaymentMethod();
        card.name="Braintree";
        PaymentManager.setPayLaterMethods(List.of(card));
    }

    /**
     * The source is set before show, so the first request already targets the chosen tab. The wait
     * needs both conditions: a non-null binding alone could still have the first page loading.
     */
    private void open(int source)
    {
        history=new HistoryDialogFragment();
        history.currentSource=source;
        history.show();
        TestSupport.await(() -> history.binding!=null && !history.requestInProgress);
    }

    /**
     * Unlike a bare performClick, this returns only after the tab's reload has finished, so later
     * reads of history.bookings see that tab's list.
     */
    private void tap(View tab)
    {
        tab.performClick();
        TestSupport.await(() -> !history.requestInProgress);
    }

    /**
     * Joins the booking ids in list order through List.toString, e.g. "[102, 101]" for two rows
     * and "[]" for an empty tab; tests compare these strings directly.
     */
    private String ids()
    {
        List<Integer> ids=new ArrayList<>();
        for(Booking_Obj booking:history.bookings) ids.add(booking.Booking.id_booking);
        return ids.toString();
    }

    /**
     * Builds a fresh row view with no recycled view. The call is not free of side effects:
     * building the last loaded row starts the next page request, which
     * theLastRowLoadsTheNextPageUntilTheLastOne relies on.
     */
    private SimpleBookingListCell cell(int row)
    {
        return (SimpleBookingListCell)history.binding.listView.getAdapter().getView(row,null,history.binding.listView);
    }

    // the action icons of a row, as their R.string.fa_* glyphs
    private List<FAIcon> actions(int row)
    {
        List<FAIcon> icons=new ArrayList<>();
        collect(cell(row),icons);
        icons.remove(cell(row).moreDetailsIcon);
        return icons;
    }

    /**
     * Walks the view tree depth-first, parent before children, so icons come out in layout order.
     * An icon is kept only if its own visibility is VISIBLE.
     */
    private void collect(View view,List<FAIcon> icons)
    {
        if(view instanceof FAIcon && view.getVisibility()==View.VISIBLE) icons.add((FAIcon)view);
        if(view instanceof ViewGroup) for(int i=0;i<((ViewGroup)view).getChildCount();i++) collect(((ViewGroup)view).getChildAt(i),icons);
    }

    /**
     * Each visible action icon is matched against the six known glyph strings, and the names of
     * those that match are space-joined in row order. For example, a row showing the cancel and QR
     * icons gives "fa_times_solid fa_qrcode_solid". A row with no matching icon gives "". Icons
     * with other glyphs are silently skipped.
     */
    private String glyphs(int row)
    {
        StringBuilder names=new StringBuilder();
        for(FAIcon icon:actions(row))
        {
            for(int res:new int[]{R.string.fa_times_solid,R.string.fa_credit_card_solid,R.string.fa_map_marked_alt_solid,
                    R.string.fa_star_solid,R.string.fa_street_view_solid,R.string.fa_qrcode_solid})
            {
                if(icon.getText().toString().equals(activity.getString(res))) names.append(activity.getResources().getResourceEntryName(res)).append(' ');
            }
        }
        return names.toString().trim();
    }

    /**
     * Returns the first visible action icon drawn with the given glyph. Throwing AssertionError
     * makes a missing action fail the test, not crash it.
     */
    private FAIcon action(int row,int faRes)
    {
        for(FAIcon icon:actions(row)) if(icon.getText().toString().equals(activity.getString(faRes))) return icon;
        throw new AssertionError("no such action");
    }

    /**
     * Presses a button of the most recent alert dialog, then drains the main looper so work posted
     * by the click runs before the next assertion.
     */
    private void answer(int button)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * fetchBooking reports through a callback, so the result is captured in an AtomicReference and
     * the test waits until a booking has been delivered.
     */
    private Booking_Obj fetch(int id)
    {
        AtomicReference<Booking_Obj> result=new AtomicReference<>();
        TrackingManager.getInstance().fetchBooking(id,(booking,errorString) -> result.set(booking));
        TestSupport.await(() -> result.get()!=null);
        return result.get();
    }

    // the booking as the server stores it, fields the app doesn't parse included
    private static JSONObject stored(int id)
    {
        // Any I/O or JSON failure becomes an AssertionError, so a wait or assertion built on this
        // call fails the test.
        try(InputStream in=new URL("http://127.0.0.1:8642/booking/"+id).openStream())
        {
            return new JSONObject(new String(in.readAllBytes(),StandardCharsets.UTF_8)).getJSONObject("Booking");
        }
        catch(Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Seed data: the allocated tab lists 102 and 101, the status2 tab lists 103, and the status3
     * tab lists 109 down to 105 as its first page.
     */
    @Test
    public void eachTabListsItsStatusesAndAnEmptyTabSaysSo() throws Exception
    {
        open(HistoryDialogFragment.SOURCE_ALLOCATED);
        assertEquals("[102, 101]",ids());
        assertEquals(View.GONE,history.binding.noDataView.getVisibility());
        // a tab chosen while the previous tab's request runs lists its own bookings
        history.binding.status3.performClick();
        tap(history.binding.status2);
        assertEquals("[103]",ids());
        tap(history.binding.status3);
        assertEquals("[109, 108, 107, 106, 105]",ids());

        // Moving 103 to Allocated on the server takes it off the status2 tab, so reloading that
        // tab gives an empty list and the no-data view with the tab's own label.
        TestSupport.post("dispatcher/booking/103","{\"status\":\"Allocated\"}");
        tap(history.binding.status2);
        assertEquals("[]",ids());
        assertEquals(View.VISIBLE,history.binding.noDataView.getVisibility());
        assertEquals("Sorry, no Upcoming bookings yet",history.binding.noDataLabel.getText().toString());
    }

    /**
     * Pages hold five bookings. Building row 4 (the last) fetches page two, which brings only 104.
     * After that, building row 5 starts no request, because the short page marked the end.
     */
    @Test
    public void theLastRowLoadsTheNextPageUntilTheLastOne()
    {
        open(HistoryDialogFragment.SOURCE_DONE_CANCELED);
        assertEquals(5,history.bookings.size());
        cell(4);
        TestSupport.await(() -> !history.requestInProgress);
        assertEquals("[109, 108, 107, 106, 105, 104]",ids());
        cell(5);
        assertFalse(history.requestInProgress);
        assertEquals(6,history.bookings.size());
    }

    /**
     * Declining the confirmation leaves 102 Confirmed on the server. Accepting cancels it, reloads
     * the tab down to [101] and shows a toast.
     */
    @Test
    public void cancelAsksThenCancelsOnTheServerAndReloads()
    {
        open(HistoryDialogFragment.SOURCE_ALLOCATED);
        action(0,R.string.fa_times_solid).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Confirmed",fetch(102).Booking.status);

        action(0,R.string.fa_times_solid).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> "[101]".equals(ids()) && !history.requestInProgress);
        assertEquals("Cancelled",fetch(102).Booking.status);
        assertEquals("Booking cancelled",ShadowToast.getTextOfLatestToast());
    }

    /**
     * Settings and service ids are changed after loading. glyphs rebuilds the rows, so the new
     * values apply without a reload: turning tracking off drops the map icon, and the changed
     * automatic credit status drops the card icon from row 1.
     */
    @Test
    public void actionsFollowTheStatusTheServiceAndTheSettings()
    {
        open(HistoryDialogFragment.SOURCE_ALLOCATED);
        // 102 Confirmed with a QR code, 101 driver on the way
        assertEquals("fa_times_solid fa_credit_card_solid fa_qrcode_solid",glyphs(0));
        assertEquals("fa_credit_card_solid fa_map_marked_alt_solid fa_street_view_solid",glyphs(1));
        AppSettings.getInstance().CSTrackingEnabled=false;
        AppSettings.getInstance().CSPaymentAutomaticCreditStatus="DOW";
        assertEquals("fa_street_view_solid",glyphs(1));
        // a rental gets neither pickup nor QR
        history.bookings.get(0).Booking.id_service=2;
        history.bookings.get(1).Booking.id_service=2;
        assertEquals("fa_times_solid",glyphs(0));
        assertEquals("",glyphs(1));

        // In the finished tab, the cancelled booking shows no actions and the done booking shows
        // only rating.
        tap(history.binding.status3);
        // 109 Cancelled, 108 Done with a driver
        assertEquals("",glyphs(0));
        assertEquals("fa_star_solid",glyphs(1));
    }

    /**
     * QR opens a dialog whose custom view starts with an image. Street-view sets ready_for_pickup
     * on the server without a toast. The details icon opens the job dialog with the driver's
     * profile. The map icon closes history and makes 101 TrackingManager's current booking.
     */
    @Test
    public void theActionsOpenTheirDialogsAndCallTheServer()
    {
        open(HistoryDialogFragment.SOURCE_ALLOCATED);
        action(0,R.string.fa_qrcode_solid).performClick();
        assertTrue(((ViewGroup)ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0) instanceof ImageView);

        action(1,R.string.fa_street_view_solid).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> stored(101).optInt("ready_for_pickup")==1);
        assertNull(ShadowToast.getLatestToast());

        cell(1).moreDetailsIcon.performClick();
        TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("SimpleJobDialogFragment")!=null);
        SimpleJobDialogFragment details=(SimpleJobDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("SimpleJobDialogFragment");
        assertEquals("Tom Baker",details.driverProfile.name);
        details.dismiss();

        action(1,R.string.fa_map_marked_alt_solid).performClick();
        TestSupport.await(() -> history.isRemoving() || history.getDialog()==null);
        assertEquals(Integer.valueOf(101),TrackingManager.getInstance().booking.Booking.id_booking);
    }

    /**
     * Accepting the rating dialog without changing it stores a rating of 5 on the server and
     * thanks the user with a toast.
     */
    @Test
    public void ratingAFinishedBookingReachesTheServer()
    {
        open(HistoryDialogFragment.SOURCE_DONE_CANCELED);
        action(1,R.string.fa_star_solid).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> ShadowToast.getLatestToast()!=null);
        assertEquals("Thank you for your rating",ShadowToast.getTextOfLatestToast());
        assertEquals(5,stored(108).optInt("rating"));
    }

    /**
     * The socket is connected before opening, so a server push about 103 makes the tab reload by
     * itself, with no tab tap.
     */
    @Test
    public void aPushAboutABookingReloadsTheList() throws Exception
    {
        TestSupport.connectSocket();
        open(HistoryDialogFragment.SOURCE_ALLOCATED);
        TestSupport.post("dispatcher/booking/103","{\"status\":\"Allocated\"}");
        TestSupport.await(() -> "[103, 102, 101]".equals(ids()));
    }
}
