/*
 * show puts a centered five-star RatingBar in an AlertDialog on AppSettings' default activity. Ok
 * hands the whole-star rating to send, and cancel does nothing. send POSTs the rating as JSON to
 * the booking's rating path. When the query ends it shows a success or warning message and passes
 * the error string on.
 */
package driver.insoftdev.androidpassenger.userInterface.booking;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONException;
import org.json.JSONObject;

// 1 to 5 stars for the driver of a finished booking, sent to the server; the callback (may be null) gets the error string
public class SimpleRatingDialog
{
    public void show(Booking_Obj booking,StringCallback callback)
    {
        LinearLayout layout=new LinearLayout(AppSettings.getDefaultActivity());
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        RatingBar ratingBar=new RatingBar(AppSettings.getDefaultActivity());
        ratingBar.setNumStars(5);
        // A step of 1 and a start of 5 keep the value a whole number, so the int cast loses
        // nothing; four stars gives 4.
        ratingBar.setStepSize(1);
        ratingBar.setRating(5);
        layout.addView(ratingBar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(AppSettings.getDefaultActivity())
                .setTitle(Localization.capitalizedSentence(R.string.rate_your_driver))
                .setView(layout)
                .setPositiveButton(Localization.capitalizeEachWord(R.string.ok),(dialog,which) -> send(booking,(int)ratingBar.getRating(),callback))
                .setNegativeButton(Localization.capitalizeEachWord(R.string.cancel),null)
                .show();
    }

    private void send(Booking_Obj booking,int rating,StringCallback callback)
    {
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.POST);
        // For booking 42 the path is booking/42/rating.
        query.setPath("booking/"+booking.Booking.id_booking+"/rating");
        try
        {
            // The body is {"rating": n}; put is declared to throw JSONException, which is ignored
            // here.
            query.setPostJson(new JSONObject().put("rating",rating));
        }
        catch(JSONException ignored){}
        query.start(() ->
        {
            // NoErr means success; any other error string is shown itself as the warning.
            if(query.errorString.equals(SQError.NoErr))
            {
                GlobalNotifier.displaySuccessMessage(Localization.capitalizedSentence(R.string.thank_you_for_rating));
            }
            else
            {
                GlobalNotifier.displayWarningMessage(query.errorString);
            }
            // Runs after the message in both cases, with NoErr on success.
            if(callback!=null) callback.onComplete(query.errorString);
        });
    }
}
