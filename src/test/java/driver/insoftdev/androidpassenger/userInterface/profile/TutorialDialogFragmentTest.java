/*
 * Checks that the tutorial pages loaded with the settings can be paged through and that finishing
 * them stores an identifier of the page set, so a changed set counts as unseen. Settings are
 * fetched first, and the test goes on once the callback has given a non-null value.
 */
package driver.insoftdev.androidpassenger.userInterface.profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.TutorialPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TutorialDialogFragmentTest
{
    @Test
    public void pagesFromTheSettingsAreSeenOncePerVersion() throws Exception
    {
        TestSupport.resetServer();
        AppSettings.initSettings(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        String[] fetched={null};
        AppSettings.getInstance().fetchSettings(errorString -> fetched[0]=errorString);
        TestSupport.await(() -> fetched[0]!=null);
        List<TutorialPage> pages=AppSettings.getInstance().CSTutorialPages;
        assertEquals(2,pages.size());

        TutorialDialogFragment tutorial=new TutorialDialogFragment();
        tutorial.show(pages);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup layout=(ViewGroup)tutorial.getView();
        // Child 0 of the layout shows the current page's text, and child 2 moves on to the next
        // page.
        assertEquals("Book a ride",((TextView)layout.getChildAt(0)).getText().toString());
        layout.getChildAt(2).performClick();
        assertEquals("Track your driver",((TextView)layout.getChildAt(0)).getText().toString());
        // Moving between pages stores nothing; only the click on the last page writes the key,
        // after the main looper runs.
        assertNull(DefaultsManager.readStringFromFile("CSTutorialKey"));
        layout.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String seen=TutorialPage.getUniqueIdentifier(pages);
        assertEquals(seen,DefaultsManager.readStringFromFile("CSTutorialKey"));
        // a new version of the pages is not seen yet
        pages.get(1).text="Chat with your driver.";
        assertNotEquals(seen,TutorialPage.getUniqueIdentifier(pages));
    }
}
