/*
 * Holds a period, a repeat flag and an action for a TimerCountdown, which start creates with the
 * period as both of its durations. fire runs the action and is package-private, so only classes in
 * this package can trigger it.
 */
package driver.insoftdev.androidpassenger.managers;

// runs an action after a period, and again each period while repeates is set
public class Timer
{
    private final long period;
    private final Runnable action;
    public boolean repeates;
    TimerCountdown timer;

    public Timer(long periodMillis,boolean repeates,Runnable action)
    {
        this.period=periodMillis;
        this.repeates=repeates;
        this.action=action;
    }

    public void start()
    {
        // Each call replaces the field with a new TimerCountdown; the earlier one is not stopped
        // here.
        timer=new TimerCountdown(this,period,period);
        timer.start();
    }

    void fire()
    {
        action.run();
    }
}
