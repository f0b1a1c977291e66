/*
 * Callback that hands back one Boolean result when an asynchronous step finishes.
 */
package driver.insoftdev.androidpassenger.interfaces;

public interface BoolCallback
{
    void onComplete(Boolean value);
}
