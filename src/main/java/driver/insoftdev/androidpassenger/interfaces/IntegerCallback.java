/*
 * Callback that delivers a single Integer result once an operation completes.
 */
package driver.insoftdev.androidpassenger.interfaces;

public interface IntegerCallback
{
    void onComplete(Integer value);
}
