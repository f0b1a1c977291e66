/*
 * create wraps a booking and a rule. show stores the window's start and stop times in
 * milliseconds, opens a non-cancelable dialog and starts a one-second CountDownTimer that rewrites
 * the message with the time left. The cancel button and the timer's end both go through finish,
 * which the listening flag lets through only once. close stops the timer and dialog without
 * calling back and blocks any later finish.
 */
package driver.insoftdev.androidpassenger.userInterface.booking.automaticdispatch;

import android.app.AlertDialog;
import android.os.CountDownTimer;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.BoolCallback;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.booking.ADRule;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

// counts the rule's search time down while automatic dispatch looks for a driver; the callback gets true when the
// passenger cancels, false when the time runs out. The search window is stored for the client, so that a new booking
// waits while one is still searching (BaseMainActivity.postBooking)
public class SimpleADTimedView
{
    private final Booking_Obj booking;
    private final ADRule adRule;
    private AlertDialog dialog;
    private CountDownTimer timer;
    private boolean listening;

    private SimpleADTimedView(Booking_Obj booking,ADRule adRule)
    {
        this.booking=booking;
        this.adRule=adRule;
    }

    public static SimpleADTimedView create(Booking_Obj booking,ADRule adRule)
    {
        return new SimpleADTimedView(booking,adRule);
    }

    public void show(BoolCallback callback)
    {
        long start=System.currentTimeMillis();
        // search_time is in seconds; the long literal keeps the product a long, so 120 gives
        // 120000 ms.
        long searchMillis=adRule.search_time*1000L;
        // Stored as millisecond strings: a start of 1000 with a search time of 120 s gives a stop
        // of 121000.
        DefaultsManager.writeUserStringToFile(String.valueOf(start),"CSAutomaticDispatchStartTime");
        DefaultsManager.writeUserStringToFile(String.valueOf(start+searchMillis),"CSAutomaticDispatchStopTime");
        // Set before the dialog and timer exist, so either path can finish from the first moment.
        listening=true;
        dialog=new AlertDialog.Builder(AppSettings.getDefaultActivity())
                .setTitle(Localization.capitalizedSentence(R.string.finding_your_driver))
                .setMessage(message(searchMillis))
                .setCancelable(false)
                .setNegativeButton(Localization.capitalizeEachWord(R.string.cancel_booking),(d,which) -> finish(callback,true))
                .show();
        // Ticks every second, and each tick replaces the dialog message.
        timer=new CountDownTimer(searchMillis,1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                dialog.setMessage(message(millisUntilFinished));
            }

            @Override
            public void onFinish()
            {
                finish(callback,false);
            }
        }.start();
    }

    private String message(long millisLeft)
    {
        // Rounded up to whole seconds, so 59001 ms shows as 60 seconds; the address is the first
        // route checkpoint's.
        return booking.RouteCheckpoints.get(0).address+"\n"+Utilities.getPrettyCalendaristicDurationFromSeconds(Math.ceil(millisLeft/1000.0));
    }

    private void finish(BoolCallback callback,boolean didCancel)
    {
        // Whichever of cancel or timeout comes first wins; the other is ignored, and so is either
        // one after close.
        if(!listening) return;
        close();
        callback.onComplete(didCancel);
    }

    public void close()
    {
        // Cleared first, so any finish after close does nothing.
        listening=false;
        if(timer!=null) timer.cancel();
        if(dialog!=null) dialog.dismiss();
    }

    public boolean isListening()
    {
        return listening;
    }
}
