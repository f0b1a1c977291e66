/*
 * showTracking builds a vertical panel in code (top bar, a driver line, a status line) and pins it
 * to the top of the given ConstraintLayout. It then registers one observer for each entry of
 * templates. Each push is parsed from the intent's message extra and applied only when its
 * id_booking matches the tracked booking, updating the status both in the booking and on screen.
 * The top bar buttons call callbacks supplied through the setters, and cleanUp unregisters the
 * observers and takes the panel off the layout.
 */
package driver.insoftdev.androidpassenger.userInterface.booking;

import android.app.Activity;
import android.view.View;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.notification.NotificationObserver;
import driver.insoftdev.androidpassenger.managers.tracking.TrackingManager;
import driver.insoftdev.androidpassenger.model.DriverProfile;
import driver.insoftdev.androidpassenger.model.NotificationTemplate;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleTopBar;

import org.json.JSONObject;

// tracking mode over the map: the tracked booking's driver and status, kept current by the booking's pushes;
// a finished or cancelled booking stops the tracking
public class SimpleDriverTrackingViewHandler
{
    /**
     * The pushes listened for while tracking; ScreenDone and SMSCancelled also end tracking in
     * pushed.
     */
    private static final String[] templates={NotificationTemplate.ScreenConfirm,NotificationTemplate.ScreenUpdate,
            NotificationTemplate.ScreenDOW,NotificationTemplate.ScreenDAP,NotificationTemplate.ScreenPOB,
            NotificationTemplate.ScreenDone,NotificationTemplate.SMSCancelled};
    private final NotificationObserver notificationObserver=new NotificationObserver();
    /**
     * The menu and close callbacks are read only when an icon is tapped, so they must be set
     * before that, not necessarily before showTracking.
     */
    private SQResult menuCallback;
    private SQResult bookingFormCallback;
    /**
     * Kept so cleanUp removes the panel from the same parent it was added to.
     */
    private ConstraintLayout mainView;
    private LinearLayout trackingView;
    private TextView statusLabel;

    public void setMenuCallback(SQResult callback)
    {
        menuCallback=callback;
    }

    public void setBookingFormCallback(SQResult callback)
    {
        bookingFormCallback=callback;
    }

    public void showTracking(Booking_Obj booking,DriverProfile driverProfile,ConstraintLayout mainView,Activity activity)
    {
        this.mainView=mainView;
        trackingView=new LinearLayout(activity);
        trackingView.setOrientation(LinearLayout.VERTICAL);
        trackingView.setBackgroundColor(ColorManager.controlsColor);
        SimpleTopBar topBar=new SimpleTopBar(activity);
        topBar.setTitle(Localization.capitalizeEachWord(R.string.tracking_your_booking));
        topBar.setLeftIcon(R.string.fa_bars_solid,() -> menuCallback.onComplete());
        topBar.setRightIcon(R.string.fa_times_solid,() -> bookingFormCallback.onComplete());
        trackingView.addView(topBar);
        addLabel(activity).setText(Localization.capitalizedSentence(R.string.driver)+": "+driverProfile.name+", "
                +driverProfile.car_model+" "+driverProfile.car_plate);
        statusLabel=addLabel(activity);
        // The first status comes from the booking; later pushes replace it.
        showStatus(booking.Booking.status);
        ConstraintLayout.LayoutParams params=new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // Only the top is constrained, so the panel sits at mainView's top edge at full width and
        // its own height.
        params.topToTop=ConstraintLayout.LayoutParams.PARENT_ID;
        // Gives the panel a generated id that does not clash with other view ids.
        trackingView.setId(View.generateViewId());
        mainView.addView(trackingView,params);

        for(String template:templates)
        {
            // Each lambda captures its own template, so pushed knows which kind of push came in.
            notificationObserver.registerNotification(template,(json,intent) ->
            {
                pushed(booking,template,intent);
                return null;
            });
        }
    }

    /**
     * A message extra that is missing or is not JSON makes the constructor throw, and the push is
     * ignored.
     */
    private void pushed(Booking_Obj booking,String template,Intent intent)
    {
        JSONObject push;
        try
        {
            push=new JSONObject(intent.getStringExtra("message"));
        }
        catch(Exception e)
        {
            return;
        }
        // optInt gives 0 when id_booking is absent; a push with id_booking 12 updates booking 12
        // and is ignored while tracking booking 15.
        if(push.optInt("id_booking")!=booking.Booking.id_booking) return;
        // A push without a status keeps the current one.
        booking.Booking.status=push.optString("status",booking.Booking.status);
        showStatus(booking.Booking.status);
        // The template, not the status text, decides when tracking stops.
        if(template.equals(NotificationTemplate.ScreenDone) || template.equals(NotificationTemplate.SMSCancelled))
        {
            TrackingManager.getInstance().stopTracking();
        }
    }

    /**
     * Appends a padded line to trackingView, so the panel must exist before this is called.
     */
    private TextView addLabel(Activity activity)
    {
        TextView label=new TextView(activity);
        int padding=Utilities.getDPFromPixels(10);
        label.setPadding(padding,padding,padding,0);
        label.setTextColor(ColorManager.textColor);
        trackingView.addView(label);
        return label;
    }

    private void showStatus(String status)
    {
        statusLabel.setText(Localization.capitalizedSentence(R.string.status)+": "+status);
    }

    /**
     * A second call finds trackingView null and only unregisters again.
     */
    public void cleanUp()
    {
        notificationObserver.unregisterNotifications();
        if(trackingView!=null) mainView.removeView(trackingView);
        trackingView=null;
    }
}
