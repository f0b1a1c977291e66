/*
 * Drives MoboKeyDialogFragment through its views by position: scan, pick the one key found,
 * connect, then two key actions. After each step the code label must read "Key code" followed by
 * the code the manager reported.
 */
package driver.insoftdev.androidpassenger.userInterface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MoboKeyDialogFragmentTest
{
    @Test
    public void scanPickConnectAndLockShowTheKeysCodes()
    {
        AppSettings.initSettings(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        MoboKeyDialogFragment fragment=new MoboKeyDialogFragment();
        fragment.show();
        shadowOf(Looper.getMainLooper()).idle();
        // Views are looked up by index inside the fragment's first child: 1 is the code label, 2
        // scans, 3 connects, and 4 and 5 are actions; reordering the layout breaks these lookups.
        ViewGroup layout=(ViewGroup)((ViewGroup)fragment.getView()).getChildAt(0);
        TextView codeLabel=(TextView)layout.getChildAt(1);
        // Connect stays disabled until a key has been picked from a scan.
        assertFalse(layout.getChildAt(3).isEnabled());
        layout.getChildAt(2).performClick();
        // Two seconds of idling let the scan finish and its list dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView keys=(ListView)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(1,keys.getCount());
        keys.performItemClick(null,0,0);
        layout.getChildAt(3).performClick();
        // Each await waits for the label text to change to the code the step produces.
        TestSupport.await(() -> codeLabel.getText().toString().equals("Key code -1"));
        layout.getChildAt(5).performClick();
        TestSupport.await(() -> codeLabel.getText().toString().equals("Key code 10"));
        layout.getChildAt(4).performClick();
        TestSupport.await(() -> codeLabel.getText().toString().equals("Key code -2"));
        fragment.dismiss();
    }
}
