/*
 * CountDownTimer whose finish calls the owner's fire, drops the owner's timer reference and
 * restarts the owner when repeates is set.
 */
package driver.insoftdev.androidpassenger.managers;

import android.os.CountDownTimer;

class TimerCountdown extends CountDownTimer {
    final Timer owner;

    TimerCountdown(final Timer ownerObj, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);

        owner = ownerObj;
    }

    @Override
    public void onTick(long l) {

    }

    @Override
    public void onFinish() {
        owner.fire();

        if (owner.timer != null) owner.timer.cancel();
        owner.timer = null;

        if (owner.repeates) {
            owner.start();
        }
    }
}
