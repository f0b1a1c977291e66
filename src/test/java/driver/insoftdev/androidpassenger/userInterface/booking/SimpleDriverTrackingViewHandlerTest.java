/*
 * Checks SimpleMainActivity's tracking mode. Once a booking is tracked, a three-child LinearLayout
 * is put on top of the main ConstraintLayout, showing the driver and the booking's status. The
 * dispatcher's pushes update it until a finishing status removes it and leaves the booking form on
 * top again. Tracking can start from an explicit trackBookingWithId call or from an allocation
 * push alone.
 */
package driver.insoftdev.androidpassenger.userInterface.booking;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.TestSupport;
import driver.insoftdev.androidpassenger.managers.tracking.TrackingManager;
import driver.insoftdev.androidpassenger.userInterface.activities.SimpleMainActivity;
import driver.insoftdev.androidpassenger.userInterface.booking.form.SimpleBookingForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleDriverTrackingViewHandlerTest
{
    // the driver's view once it shows over the map
    private static ViewGroup trackingView(ConstraintLayout mainView)
    {
        // The last child must be a LinearLayout with exactly three children. SimpleBookingForm is
        // excluded explicitly so the form is never taken for the tracking view.
        TestSupport.await(() -> mainView.getChildAt(mainView.getChildCount()-1) instanceof LinearLayout
                && !(mainView.getChildAt(mainView.getChildCount()-1) instanceof SimpleBookingForm)
                && ((ViewGroup)mainView.getChildAt(mainView.getChildCount()-1)).getChildCount()==3);
        return (ViewGroup)mainView.getChildAt(mainView.getChildCount()-1);
    }

    // SimpleMainActivity's tracking mode: the form gives way to the driver's view, which follows the pushes
    @Test
    public void trackingABookingSwitchesToTrackingModeAndItsEndResetsTheForm() throws Exception
    {
        SimpleMainActivity main=TestSupport.startSignedIn().get();
        ConstraintLayout mainView=main.findViewById(R.id.main_layout);
        // A one-element array lets the lambda report back. Any non-null string, even an empty one,
        // ends the wait.
        String[] tracked={null};
        TrackingManager.getInstance().trackBookingWithId(101,errorString -> tracked[0]=errorString);
        TestSupport.await(() -> tracked[0]!=null);
        ViewGroup view=trackingView(mainView);
        // Child 1 holds the driver and car, and child 2 the status line.
        assertTrue(((TextView)view.getChildAt(1)).getText().toString().contains("Tom Baker, Toyota Prius LB12 TAX"));
        TextView status=(TextView)view.getChildAt(2);
        assertEquals("Status: DOW",status.getText().toString());

        TestSupport.post("dispatcher/booking/101","{\"status\":\"POB\"}");
        TestSupport.await(() -> status.getText().toString().equals("Status: POB"));
        TestSupport.post("dispatcher/booking/101","{\"status\":\"Done\"}");
        // Tracking must have ended and the form must be the top child again.
        TestSupport.await(() -> !TrackingManager.getInstance().isTracking() && mainView.getChildAt(mainView.getChildCount()-1) instanceof SimpleBookingForm);
        // The tracking view is detached from the layout, not just hidden.
        assertNull(view.getParent());
    }

    // automatic tracking: the dispatcher gives one of the client's bookings a driver and the app follows it
    @Test
    public void aBookingThatGetsADriverIsTrackedByItself() throws Exception
    {
        SimpleMainActivity main=TestSupport.startSignedIn().get();
        // Nothing calls trackBookingWithId here: the allocation push for booking 103 starts
        // tracking by itself.
        TestSupport.post("dispatcher/booking/103","{\"status\":\"Allocated\",\"id_driver_to_car\":8}");
        ViewGroup view=trackingView(main.findViewById(R.id.main_layout));
        assertEquals(103,(int)TrackingManager.getInstance().booking.Booking.id_booking);
        assertTrue(((TextView)view.getChildAt(1)).getText().toString().contains("Ann Lee"));
    }
}
