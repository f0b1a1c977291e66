/*
 * Tests of favorite addresses, added and managed from the profile dialog and picked from the
 * address selector. A Robolectric shadow replaces Geocoder, so searches give one predictable place
 * and never reach a real service. Favorites are read back from FavoritesManager's server list. The
 * profile test's static helpers open the profile, answer its dialogs and sign in again.
 */
package driver.insoftdev.androidpassenger.userInterface.profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.FavoritesManager;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.model.mapData.FavoriteAddress;
import driver.insoftdev.androidpassenger.userInterface.address.SimpleAddressSelectorDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.views.TextInputView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows=FavoritesTest.SearchGeocoder.class)
public class FavoritesTest
{
    // the host's geocoder: one place named after the text searched
    @Implements(Geocoder.class)
    public static class SearchGeocoder
    {
        @Implementation
        protected List<Address> getFromLocationName(String text,int maxResults)
        {
            Address found=new Address(Locale.UK);
            found.setAddressLine(0,text+", London");
            found.setLatitude(51.5);
            found.setLongitude(-0.1);
            return Collections.singletonList(found);
        }
    }

    /**
     * Signed-in host from setUp, used to find the dialogs by their fragment tags.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception
    {
        activity=TestSupport.signedInHost();
    }

    /**
     * Finds the address selector by tag. Its children are read by position: 1 is the search input,
     * 3 the results list and 0 the top bar.
     */
    private ViewGroup selector()
    {
        return (ViewGroup)activity.getSupportFragmentManager().findFragmentByTag("SimpleAddressSelectorDialogFragment").getView();
    }

    /**
     * Aliases of FavoritesManager's server list, in stored order.
     */
    private List<String> aliases()
    {
        return FavoritesManager.getInstance().favoriteAddressesServer.stream().map(f -> f.alias).collect(java.util.stream.Collectors.toList());
    }

    // a row's swipe-menu item (0 edit, 1 delete)
    private static View menuItem(ListView list,int position,int index)
    {
        // Child 1 of a built row holds the swipe menu, whose children are its items.
        ViewGroup row=(ViewGroup)list.getAdapter().getView(position,null,list);
        return ((ViewGroup)row.getChildAt(1)).getChildAt(index);
    }

    /**
     * Before adding, row 1 of the profile list opens the selector. A search picks the shadow
     * geocoder's single result, which is named "Station" and ends up second, so the list grows
     * from two rows to three. Row 1 is then renamed "Trains", row 0 is deleted, and the list still
     * holds only "Trains" after signing in again.
     */
    @Test
    public void profileFavoritesAddThroughTheSelectorRenameAndDelete()
    {
        View profile=ProfileDialogFragmentTest.open(null);
        ListView list=profile.findViewById(R.id.favoritesListView);
        list.getAdapter().getView(1,null,list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextInputView)selector().getChildAt(1)).setText("King's Cross");
        ListView places=(ListView)selector().getChildAt(3);
        TestSupport.await(() -> places.getCount()==1);
        shadowOf(places).performItemClick(0);
        ProfileDialogFragmentTest.answer("Station");
        TestSupport.await(() -> aliases().size()==2);
        assertEquals(3,list.getAdapter().getCount());
        FavoriteAddress added=FavoritesManager.getInstance().favoriteAddressesServer.get(1);
        assertEquals("King's Cross, London",added.address);
        assertEquals("Station",((TextView)list.getAdapter().getView(1,null,list).findViewById(R.id.subtitleLabel)).getText().toString());

        menuItem(list,1,0).performClick();
        ProfileDialogFragmentTest.answer("Trains");
        menuItem(list,0,1).performClick();
        TestSupport.await(() -> aliases().equals(Collections.singletonList("Trains")));
        ProfileDialogFragmentTest.login("jane@example.com","secret1");
        assertEquals(Collections.singletonList("Trains"),aliases());
    }

    /**
     * Before any search, the selector lists the saved favorite as "alias\naddress". Top bar child
     * 3 opens favorites management. Picking the favorite returns its stored coordinates (51.5416),
     * not the shadow geocoder's 51.5.
     */
    @Test
    public void selectorListsFavoritesToPickAndOpensTheirManagement()
    {
        SimpleAddressSelectorDialogFragment frag=new SimpleAddressSelectorDialogFragment();
        RouteCheckpoint[] picked={null};
        frag.addressSelected=(addressData,error) -> picked[0]=addressData;
        frag.show();
        shadowOf(Looper.getMainLooper()).idle();
        ListView places=(ListView)selector().getChildAt(3);
        assertEquals("Home\n1 High Street, London",places.getAdapter().getItem(0));

        ViewGroup topBar=(ViewGroup)selector().getChildAt(0);
        topBar.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView favorites=activity.getSupportFragmentManager().findFragmentByTag("FavoritesDialogFragment").getView().findViewById(R.id.listView);
        assertEquals("Home",((TextView)favorites.getAdapter().getView(0,null,favorites).findViewById(R.id.subtitleLabel)).getText().toString());

        shadowOf(places).performItemClick(0);
        assertEquals("1 High Street, London",picked[0].address);
        assertEquals(51.5416,picked[0].lat,1e-6);
    }
}
