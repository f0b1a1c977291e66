package driver.insoftdev.androidpassenger.userInterface.booking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.tracking.TrackingManager;
import driver.insoftdev.androidpassenger.model.DriverProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleDriverTrackingViewHandlerTest
{
    @Test
    public void trackingShowsTheDriverFollowsPushesAndStopsWhenDone() throws Exception
    {
        TestSupport.resetServer();
        AppCompatActivity activity=Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppSettings.initSettings(activity);
        TestSupport.signIn();
        TestSupport.connectSocket();
        TrackingManager tracking=TrackingManager.getInstance();
        String[] tracked={null};
        tracking.trackBookingWithId(101,errorString -> tracked[0]=errorString);
        DriverProfile[] driver={null};
        tracking.fetchDriverProfile(7,(profile,errorString) -> driver[0]=profile);
        TestSupport.await(() -> tracked[0]!=null && driver[0]!=null);

        ConstraintLayout mainView=new ConstraintLayout(activity);
        activity.setContentView(mainView);
        SimpleDriverTrackingViewHandler handler=new SimpleDriverTrackingViewHandler();
        int[] calls={0,0};
        handler.setMenuCallback(() -> calls[0]++);
        handler.setBookingFormCallback(() -> calls[1]++);
        handler.showTracking(tracking.booking,driver[0],mainView,activity);
        ViewGroup view=(ViewGroup)mainView.getChildAt(0);
        assertTrue(((TextView)view.getChildAt(1)).getText().toString().contains("Tom Baker, Toyota Prius LB12 TAX"));
        TextView status=(TextView)view.getChildAt(2);
        assertEquals("Status: DOW",status.getText().toString());
        ViewGroup topBar=(ViewGroup)view.getChildAt(0);
        topBar.getChildAt(0).performClick();
        topBar.getChildAt(2).performClick();
        assertArrayEquals(new int[]{1,1},calls);

        TestSupport.post("dispatcher/booking/101","{\"status\":\"POB\"}");
        TestSupport.await(() -> status.getText().toString().equals("Status: POB"));
        TestSupport.post("dispatcher/booking/101","{\"status\":\"Done\"}");
        TestSupport.await(() -> !tracking.isTracking());
        handler.cleanUp();
        assertEquals(0,mainView.getChildCount());
        AccountManager.getInstance().logout();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
